package net.brinovan.stacks.core.servlet;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.brinovan.stacks.core.Configuration;
import net.brinovan.stacks.core.Server;
import net.brinovan.stacks.core.io.Base64;
import net.brinovan.stacks.core.io.ImportExport;
import net.brinovan.stacks.core.io.MonitoredInputStream;
import net.brinovan.stacks.core.io.ReadMonitor;
import net.brinovan.stacks.core.security.DigestTool;
import net.brinovan.stacks.core.shared.dto.DataSource;
import net.brinovan.stacks.core.shared.dto.Media;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;

/**
 * Basic data upload servlet, checking a signature of the media id and version
 */
public class UploadServlet extends HttpServlet {
  
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(UploadServlet.class.getName());
	private Configuration config;
	
	@Deprecated
	public UploadServlet() {
		// Takes the configuration from the main server instance.
		this(Server.getMain().getConfig());
	}
	
	public UploadServlet(Configuration config) {
		this.config = config;
	}
	
    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		String signature = null;
		Media media = null;
		DataSource activeDataSource = null;
    	// Without a file item factory this is the streaming API: each part must be read before
    	// moving to the next, so field order in the form matters.
    	ServletFileUpload upload = new ServletFileUpload();
		String address = req.getRemoteAddr();
    	try {
	    	FileItemIterator iter = upload.getItemIterator(req);
	    	// The three declared sizes only set the preliminary length of the matching inline data
	    	// source, so a size field must come before its data field to have effect.
	    	int thumbSize = 0;
	    	int imageSize = 0;
	    	int dataSize = 0;
	    	// 10 MiB default when Content-Length is absent or not a number. The header counts the
	    	// whole request, so it is only an estimate, replaced by the real byte count after
	    	// saving.
	    	long totalLength = 1024*1024*10;
	    	try {
	    		totalLength = Long.parseLong(req.getHeader("Content-Length"));
	    	} catch (Exception e) {
	    		
	    	}
	        while (iter.hasNext()) {
	            FileItemStream item = iter.next();
	            String name = item.getFieldName();
	            if (item.isFormField()) {
	            	if (name.equals("signature")) {
	            		// Stored for the id field's check, which happens at once.
	            		signature = Streams.asString(item.openStream());
	            	} else if (name.equals("id")) {
	            		String value = Streams.asString(item.openStream());
	            		// An unknown id aborts the upload with FileNotFoundException, wrapped
	            		// below into a ServletException.
	            		media = config.getDataAccess().getMediaDao().get(value);
	            		if (media==null) {
	            			throw new FileNotFoundException(value);
	            		}
	            		// Signed text is id and version joined by "|", e.g. id "m1" at version 3
	            		// gives "m1|3".
	            		String plain = media.id+"|"+media.version;
	            		config.getKeyManager().checkSignature(plain, signature);
	            	} else if (name.equals("dataContentType")) {
	            		String value = Streams.asString(item.openStream());
	            		media.dataContentType = value;
	            	} else if (name.equals("dataUrl")) {
	            		String value = Streams.asString(item.openStream());
	            		media.dataUrl = value;
	            		// Each URL field saves the media at once, and the reference is replaced by
	            		// what set returns.
	            		media = config.getDataAccess().getMediaDao().set(media);
	            	} else if (name.equals("imageUrl")) {
	            		String value = Streams.asString(item.openStream());
	            		media.imageUrl = value;
	            		media = config.getDataAccess().getMediaDao().set(media);
	            	} else if (name.equals("thumbUrl")) {
	            		String value = Streams.asString(item.openStream());
	            		media.thumbUrl = value;
	            		media = config.getDataAccess().getMediaDao().set(media);
	            	} else if (name.equals("thumbSize")) {
	            		thumbSize = Integer.parseInt(Streams.asString(item.openStream()));
	            		media = config.getDataAccess().getMediaDao().set(media);
	            	} else if (name.equals("thumbData")) {
	            		// Inline thumbnail: registered as downloading before its content is read,
	            		// so the entry exists while data arrives.
	            		final DataSource ds = new DataSource();
	            		ds.mediaId = media.id;
	            		ds.uri = "upload://"+address+"/"+UUID.randomUUID();
	            		// Points back at the /p2p servlet with the encoded upload URI, so the
	            		// source can be requested while its state is "downloading".
	            		ds.localUri = "/p2p?uri="+URLEncoder.encode(ds.uri, "utf8");
	            		ds.state = "downloading";
	            		ds.length = thumbSize;
	            		config.getDataAccess().getDataSourceDao().add(ds);
	            		activeDataSource = ds;
	            		media.source = ds.uri;
	            		media.thumbUrl = media.source;
	            		media = config.getDataAccess().getMediaDao().set(media);
	                    // Each read adds to ds.progress; ds is final so the anonymous monitor can
	                    // capture it.
	                    MonitoredInputStream in = new MonitoredInputStream(item.openStream());
	                    in.setReadMonitor(
	                    	new ReadMonitor(){
								@Override
								public void bytesRead(int count) {
									ds.progress += count;
								}
	                    	}
	                    );
	                    // The whole field is read into memory; saveData expects a
	                    // "data:<type>;base64,<payload>" URL.
	                    String value = Streams.asString(in);
	    				File tempFile = config.getDataSourceManager().getActiveFile(ds.uri, false);
	    				DataSource finalDataSource = saveData(value, tempFile);
	            		media.thumbUrl = finalDataSource.localUri;
	            		ds.localUri = finalDataSource.localUri;
	            		ds.localFilePath = finalDataSource.localFilePath;
	            		ds.length = finalDataSource.length;
	            		ds.state = "ready";
	            	} else if (name.equals("imageSize")) {
	            		imageSize = Integer.parseInt(Streams.asString(item.openStream()));
	            		media = config.getDataAccess().getMediaDao().set(media);
	            	} else if (name.equals("imageData")) {
	            		// Same steps as for the thumbnail, but the result goes to imageUrl and the
	            		// length starts at imageSize.
	            		final DataSource ds = new DataSource();
	            		ds.mediaId = media.id;
	            		ds.uri = "upload://"+address+"/"+UUID.randomUUID();
	            		ds.localUri = "/p2p?uri="+URLEncoder.encode(ds.uri, "utf8");
	            		ds.state = "downloading";
	            		ds.length = imageSize;
	            		config.getDataAccess().getDataSourceDao().add(ds);
	            		activeDataSource = ds;
	            		media.source = ds.uri;
	            		media.imageUrl = media.source;
	            		media = config.getDataAccess().getMediaDao().set(media);
	                    MonitoredInputStream in = new MonitoredInputStream(item.openStream());
	                    in.setReadMonitor(
	                    	new ReadMonitor(){
								@Override
								public void bytesRead(int count) {
									ds.progress += count;
								}
	                    	}
	                    );
	                    String value = Streams.asString(in);
	    				File tempFile = config.getDataSourceManager().getActiveFile(ds.uri, false);
	    				DataSource finalDataSource = saveData(value, tempFile);
	            		media.imageUrl = finalDataSource.localUri;
	            		ds.localUri = finalDataSource.localUri;
	            		ds.localFilePath = finalDataSource.localFilePath;
	            		ds.length = finalDataSource.length;
	            		ds.state = "ready";
	            	} else if (name.equals("dataSize")) {
	            		dataSize = Integer.parseInt(Streams.asString(item.openStream()));
	            		media = config.getDataAccess().getMediaDao().set(media);
	            	} else if (name.equals("data")) {
	            		// Same steps again for the main data, which also takes its content type
	            		// from the data URL.
	            		final DataSource ds = new DataSource();
	            		ds.mediaId = media.id;
	            		ds.uri = "upload://"+address+"/"+UUID.randomUUID();
	            		ds.localUri = "/p2p?uri="+URLEncoder.encode(ds.uri, "utf8");
	            		ds.state = "downloading";
	            		ds.length = dataSize;
	            		config.getDataAccess().getDataSourceDao().add(ds);
	            		activeDataSource = ds;
	            		media.source = ds.uri;
	            		media.dataUrl = media.source;
	            		media = config.getDataAccess().getMediaDao().set(media);
	                    MonitoredInputStream in = new MonitoredInputStream(item.openStream());
	                    in.setReadMonitor(
	                    	new ReadMonitor(){
								@Override
								public void bytesRead(int count) {
									ds.progress += count;
								}
	                    	}
	                    );
	                    String value = Streams.asString(in);
	    				File tempFile = config.getDataSourceManager().getActiveFile(ds.uri, false);
	    				DataSource finalDataSource = saveData(value, tempFile);
	            		media.dataUrl = finalDataSource.localUri;
	            		// The type comes from the data URL prefix, e.g. "image/png" from
	            		// "data:image/png;base64,...".
	            		media.dataContentType = finalDataSource.contentType;
	            		ds.localUri = finalDataSource.localUri;
	            		ds.localFilePath = finalDataSource.localFilePath;
	            		ds.length = finalDataSource.length;
	            		ds.state = "ready";
	            	}
	            } else {
	            	// Becomes true only when a zip holding data.json was imported.
	            	boolean dataImported = false;
	            	// Assume it is for data
	        		final DataSource ds = new DataSource();
	        		ds.mediaId = media.id;
	        		ds.uri = "upload://"+address+"/"+UUID.randomUUID();
	        		ds.localUri = "/p2p?uri="+URLEncoder.encode(ds.uri, "utf8");
	        		// The content type is taken as sent by the client for this part.
	        		ds.contentType = item.getContentType();
	        		ds.state = "downloading";
	        		ds.length = totalLength;
	        		config.getDataAccess().getDataSourceDao().add(ds);
	        		activeDataSource = ds;
	        		media.source = ds.uri;
	        		// The part name decides which media URL points at the in-progress upload; any
	        		// name other than thumb or image counts as main data.
	        		if (name.equals("thumb")) {
	        			media.thumbUrl = ds.uri;
	        		} else if (name.equals("image")) {
	        			media.imageUrl = ds.uri;
	        		} else {
	        			media.dataContentType = ds.contentType;
	        			media.dataUrl = ds.uri;
	        		}
	        		media = config.getDataAccess().getMediaDao().set(media);
	                MonitoredInputStream in = new MonitoredInputStream(item.openStream());
	                in.setReadMonitor(
	                	new ReadMonitor(){
							@Override
							public void bytesRead(int count) {
								ds.progress += count;
							}
	                	}
	                );
    				File tempFile = config.getDataSourceManager().getActiveFile(ds.uri, false);
    				// The length passed in is replaced inside saveData by the count of bytes
    				// actually read from the stream.
    				DataSource finalDataSource = saveData(in, null, totalLength, item.getContentType(), tempFile);
    				// Exact string comparison against the part's declared content type.
    				if (this.isZip(finalDataSource.contentType)) {
    					// Zip check
    					boolean containsShellScript = false;
    					boolean containsExport = false;
    					ZipFile zipFile = null;
    					try {
	    					zipFile = new ZipFile(finalDataSource.localFilePath);
							Enumeration<?> enumeration = zipFile.entries();
							// Stops at the first entry named update.sh or data.json. A zip holding
							// both is imported only if data.json is listed first.
							while (enumeration.hasMoreElements()) {
								ZipEntry zipEntry = (ZipEntry) enumeration.nextElement();
								if (zipEntry.getName().equals("update.sh")) {
									containsShellScript = true;
									break;
								} else if (zipEntry.getName().equals("data.json")) {
									containsExport = true;
									break;
								}
							}
    					} finally {
    						// zipFile is null when opening failed; the empty catch absorbs the
    						// resulting exception.
    						try {zipFile.close();} catch (Exception e) {}
    					}
    					// A zip with only update.sh passes without import and is stored like any
    					// other data below.
    					if (!containsShellScript && !containsExport) {
    						throw new IOException("Zip does not contain update.sh or data.json");
    					} else if (containsExport) {
							ImportExport porter = new ImportExport(config);
							porter.doImport(new File(finalDataSource.localFilePath));
							dataImported = true;
    					}
    				}
    				ds.localUri = finalDataSource.localUri;
    				ds.localFilePath = finalDataSource.localFilePath;
    				ds.length = finalDataSource.length;
    				ds.state = "ready";
    				// Only exact JPEG or PNG types count; e.g. "image/gif" is treated as an image
    				// only when the part is named thumb or image.
    				boolean isImage =
    						finalDataSource.contentType.equals("image/jpeg") ||
    						finalDataSource.contentType.equals("image/png");
    				// In the image branch, any part not named "thumb" sets imageUrl, including a
    				// JPEG sent under another name.
    				if (isImage || name.equals("thumb") || name.equals("image")) {
    					// Is image
    					if (name.equals("thumb")) {
    						media.thumbUrl = finalDataSource.localUri;
		        		} else {
		        			media.imageUrl = finalDataSource.localUri;
		        		}
	        		} else {
	        			media.dataContentType = finalDataSource.contentType;
	        			media.dataUrl = finalDataSource.localUri;
	        		}
    				// Falls back to the uploaded file name only when the media has no label.
    				if (media.label == null) {
    					media.label = item.getName();
    				}
    				// After an import the media record is removed and "OK" is sent at once,
    				// skipping any remaining parts and the final save.
    				if (dataImported) {
    					config.getDataAccess().getMediaDao().remove(media.id);
    					res.getWriter().write("OK");
    					return;
    				}
	            }
	        }
	        // Final save once all parts are processed.
	        config.getDataAccess().getMediaDao().set(media);
    	} catch (Exception ex) {
    		if (activeDataSource != null) {
    			// The error is stored on the most recently created data source, so anyone reading
    			// that entry can see why it failed.
    			activeDataSource.error = formatException(ex);
    		}
    		throw new ServletException(ex);
    	}
    	res.getWriter().write("OK");
    }

	/**
	 * Example: an IOException with message "disk full" gives "(IOException) - disk full"; with no
	 * message, just "IOException".
	 */
	private String formatException(Exception e) {
		return e.getMessage() != null ? 
    			"("+e.getClass().getSimpleName()+") - "+e.getMessage() : 
    				e.getClass().getSimpleName();
	}

	private boolean isZip(String type) {
		return type.equals("application/zip") ||
				type.equals("application/x-compressed") ||
				type.equals("application/x-zip-compressed");
			
	}
	/**
	 * Type is the text between "data:" and the first ";", encoding runs to the next ",", payload
	 * follows. For "data:image/png;base64,AAAA" the type is image/png and the payload is decoded.
	 * Input without the "data:" prefix, or with another encoding, returns null.
	 */
	private DataSource saveData(String value, File tempFile) throws IOException {
		DataSource source = null;
		if (value.startsWith("data:")) {
			int typeEnd = value.indexOf(";");
			String contentType = value.substring(5, typeEnd);
			int encodingEnd = value.indexOf(",", typeEnd+1);
			String encoding = value.substring(typeEnd+1, encodingEnd);
			String s = value.substring(encodingEnd+1);
			if (encoding.equals("base64")) {
				byte[] data = Base64.decode(s);
				source = saveData(null, data, data.length, contentType, tempFile);
				return source;
			}
		}
		return source;
	}
	/**
	 * Writes either the stream or the byte array to the temp file while feeding DigestTool's
	 * digest. The final file is named from the hex digest and type, so identical content maps to
	 * one file and a duplicate temp file is deleted. Registers and returns a new ready data source
	 * whose uri and localUri are the file's HTTP path, and tells the P2P media finder it is
	 * available.
	 */
	private DataSource saveData(InputStream stream, byte[] data, long length, String type, File tempFile) throws IOException {
		MessageDigest sha1Digest = DigestTool.getDigest();
		DigestOutputStream out = null;
		try {
			out = new DigestOutputStream(new FileOutputStream(tempFile), sha1Digest);
			if (stream != null) {
		        byte[] buffer = new byte[65536];
		        // With a stream, the length is recounted from the bytes actually read, overriding
		        // the argument.
		        length = 0;
		        int r = stream.read(buffer);
		        while(r>0) {
		        	out.write(buffer, 0, r);
		        	length += r;
		        	r = stream.read(buffer);
		        }
			}
			if (data != null) {
				out.write(data);
			}
		} catch (IOException e) {
			log.log(Level.WARNING, "Failed to stream uploaded data to "+tempFile, e);
			// Closed before deleting the partial temp file, then the original exception is
			// rethrown.
			try {out.close();} catch (Exception e2) {}
			tempFile.delete();
			throw e;
		} finally {
			try {out.close();} catch (Exception e) {}
		}
		// The digest is taken only after the output stream is closed, so it covers every byte
		// written.
		String sha1 = DigestTool.bytesToHexString(sha1Digest.digest());
		File finalFile = config.getDataSourceManager().getFinalFile(sha1, type, false);
		// Identical content already stored: the existing file is reused.
		if (finalFile.exists()) {
			log.info("File with same binary data exists!");
			tempFile.delete();
		} else {
			tempFile.renameTo(finalFile);
		}
		String httpPath = config.getDataSourceManager().getHttpPathForFile(finalFile, false);
		DataSource ds = new DataSource();
		ds.uri = httpPath;
		ds.code = 200;
		ds.contentType = type;
		ds.length = length;
		ds.localFilePath = finalFile.getPath();
		ds.localUri = httpPath;
		ds.state = "ready";
		config.getDataAccess().getDataSourceDao().add(ds);
		config.getP2PMediaFinder().notifyMediaAvailable(ds);
	    return ds;
	}
}
