/*
 * Resolves a media data source named by the "uri" request parameter and answers with a redirect, a
 * live byte stream or an error; without the parameter it returns the whole data source table as
 * JSON. Asset paths redirect unchanged, local copies redirect to their local URI, and sources
 * still downloading are streamed from the growing file. Otherwise local peers are searched, and
 * the request falls back to a web redirect or a 404. The streaming helper polls the file every 500
 * ms at end of data, then finishes from the completed file once the growing file is gone; main
 * runs a two-thread demo of this.
 */
package net.brinovan.stacks.core.servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.brinovan.stacks.core.Configuration;
import net.brinovan.stacks.core.Server;
import net.brinovan.stacks.core.shared.dto.DataSource;

/**
 * Enables passing of media whether they are available locally or remotely.
 * If the media is remote, it returns an URL link to it.
 * If local and downloading, it streams the data.
 * If local and downloaded, it returns an URL link to the file.
 */

public class P2PServlet extends HttpServlet {
	
	/**
	 * Pause in milliseconds before reading again when the file being written has no new bytes yet
	 * but still exists.
	 */
	private static final long DOWNLOADING_WAIT_PERIOD = 500;
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(P2PServlet.class.getName());
	private Configuration config;
	
	@Deprecated
	public P2PServlet() {
		// Takes the configuration from the main server instance.
		this(Server.getMain().getConfig());
	}
	
	public P2PServlet(Configuration config) {
		this.config = config;
	}

	@Override
	public void doGet(HttpServletRequest httpReq, HttpServletResponse httpRes) throws IOException, ServletException {
		// A missing parameter means "list everything" rather than "resolve one source".
		String uri = httpReq.getParameter("uri");
		if (uri==null) {
			sendDataSourceList(httpRes);
		} else {
			// Runs before the asset check, so even "/assets/" paths are looked up or registered as
			// data sources.
			DataSource ds = config.getDataAccess().getDataSourceDao().getOrAddDataSource(uri);
			
			if (uri.startsWith("/assets/")) {
				httpRes.sendRedirect(uri);
			} else if (config.getDataAccess().getDataSourceDao().isLocal(ds)) {
				// Local and downloaded ->
				log.finer("Redirecting to "+ds.localUri);
				httpRes.sendRedirect(ds.localUri);
			} else if (config.getDataAccess().getDataSourceDao().isDownloading(ds)) { 
				// Local and downloading ->
				streamFromDataSource(ds, httpRes);
			} else {
				// The peer search only runs when no local URI is known; the next check reads
				// ds.localUri again, so a value set during the search leads to a redirect.
				if (ds.localUri == null) {
					config.getP2PMediaFinder().searchLocalPeers(ds);
				}
				if (ds.localUri != null) {
					// Local and downloaded ->
					log.finer("Redirecting to "+ds.localUri);
					httpRes.sendRedirect(ds.localUri);
				} else if (ds.uri.contains("://")) {
					// Non-local, web URI ->
					log.finer("Redirecting to "+ds.uri);
					httpRes.sendRedirect(ds.uri);
				} else {
					// Non-local, non-web-URI ->
					log.finer("Datasource not found");
					httpRes.sendError(404);
				}
			}
		}
	}

	private void sendDataSourceList(HttpServletResponse httpRes) throws IOException {
		// The length comes from the serialised byte array, so the client gets an exact
		// Content-Length for the JSON.
		byte[] data = config.getPlainSerialiser().toBytes(config.getDataAccess().getDataSourceDao().copy());
		httpRes.setContentType("application/json; charset=UTF-8");
		httpRes.setContentLength(data.length);
		httpRes.getOutputStream().write(data);
		
	}
	private void streamFromDataSource(DataSource ds, HttpServletResponse httpRes) throws IOException {
		// Looks for the active file with the flag false, then retries with true if nothing exists
		// at the first path.
		File activeFile = config.getDataSourceManager().getActiveFile(ds.uri, false);
		if (!activeFile.exists()) {
			activeFile = config.getDataSourceManager().getActiveFile(ds.uri, true);
		}
		if (activeFile.exists()) {
			httpRes.setContentType(ds.contentType);
			log.finer("Attaching to active download");
			// completeFile is null here, so when the active file goes away the helper falls back
			// to ds.localFilePath.
			streamActiveFile(activeFile, null, ds, httpRes.getOutputStream());
		} else {
			log.finer("Active download not available");
			httpRes.sendError(404);
		}
	}

	/**
	 * A read of one byte or more is sent on. A read of zero or end-of-stream either waits, if the
	 * active file still exists, or finishes: the complete file (ds.localFilePath when set, else
	 * the argument) is opened, the bytes already served are skipped and the rest copied. If
	 * neither file exists, an IOException is thrown. An interrupt during the wait ends streaming
	 * quietly. Both streams are closed in finally, including the caller's output stream.
	 */
	private static void streamActiveFile(File activeFile, File completeFile, DataSource ds, OutputStream out) throws IOException {
		int r;
		byte[] buffer = new byte[128*1024];
		FileInputStream in = null;
		long bytesServed = 0;
		try {
			in = new FileInputStream(activeFile);
			r = in.read(buffer);
			// FileInputStream keeps its position, so after end-of-stream a later read returns
			// bytes appended since.
			while(true) {
				if (r>=1) {
					out.write(buffer, 0, r);
					bytesServed += r;
				} else {
					if (!activeFile.exists()) {
						if (ds != null && ds.localFilePath != null) {
							completeFile = new File(ds.localFilePath);
						}
						if (completeFile != null && completeFile.exists()) {
							// Example: complete file 1,048,576 bytes, 1,000,000 already served, so
							// 48,576 bytes remain and are copied from the complete file.
							int missingBytes = (int) (completeFile.length() - bytesServed);
							if (missingBytes>0) {
								in.close();
								in = new FileInputStream(completeFile);
								// Skips what was already sent from the active file so output
								// continues at the same offset.
								in.skip(bytesServed);
								for (r = in.read(buffer); r > 0; r = in.read(buffer)) {
									out.write(buffer, 0, r);
								}
							}
							// Ends the loop even when the complete file held nothing beyond what
							// was served.
							break;
						} else {
							throw new IOException("Downloading file no longer available");
						}
					} else {
						// The file still exists, so its writer may append more.
						Thread.sleep(DOWNLOADING_WAIT_PERIOD);
					}
				}
				r = in.read(buffer);
			}
		} catch (InterruptedException e) {
			
		}  finally {
			try {out.close();} catch (Exception e) {}
			try {in.close();} catch (Exception e) {}
		}
	}

	/**
	 * Demo: the writer thread writes 1024 blocks of 1024 zero bytes (1 MiB) with 1 ms pauses, then
	 * renames the ".downloading" file to the complete name. The cloner copies it at the same time
	 * through streamActiveFile with a null data source, so the completeFile argument is the
	 * fallback.
	 */
	public static void main(String[] args) {
		
		final File activeFile = new File("slow-write.dat.downloading");
		final File completeFile = new File("slow-write.dat");
		// Cleared first, so the fallback can only pick up the file renamed by this run's writer.
		completeFile.delete();
		
		Runnable writer = new Runnable() {
			@Override
			public void run() {
				try {
					byte[] buffer = new byte[1024];
					FileOutputStream out = new FileOutputStream(activeFile);
					for (int i=0;i<1024;i++) {
						out.write(buffer);
						Thread.sleep(1);
					}
					out.close();
					activeFile.renameTo(completeFile);
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			}
		};
		new Thread(writer).start();
		
		final File clonedActiveFile = new File("cloned-slow-write.dat.downloading");
		final File clonedCompleteFile = new File("cloned-slow-write.dat");
		clonedCompleteFile.delete();
		
		Runnable cloner = new Runnable() {
			@Override
			public void run() {
				try {
					FileOutputStream out = new FileOutputStream(clonedActiveFile);
					streamActiveFile(activeFile, completeFile, null, out);
					// Renamed only after streamActiveFile returns, by which point it has closed
					// out.
					clonedActiveFile.renameTo(clonedCompleteFile);
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			}
		};
		new Thread(cloner).start();
		
	}

}
