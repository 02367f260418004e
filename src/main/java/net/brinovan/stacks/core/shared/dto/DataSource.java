/*
 * Records a URI with its response code, content type, length, local copy location, lifecycle state
 * and download progress. Unknown JSON properties are ignored when it is read. copy() yields a
 * field-by-field duplicate, and the progress helpers derive a ratio from progress and length.
 */
package net.brinovan.stacks.core.shared.dto;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class DataSource implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Values meant for the state field; state itself is a free string, and nothing here checks it
	 * against these.
	 */
	public final static String STATE_INCOMPLETE = "incomplete";
	public final static String STATE_DOWNLOADING = "downloading";
	public final static String STATE_UPDATING = "updating";
	public final static String STATE_READY = "ready";
	public final static String STATE_ERROR = "error";
	public final static String STATE_REMOTE = "remote";

	public String uri;
	public int code;
	public String contentType;
	public long length;

	public String state;
	public String localUri;
	public String localFilePath;
	public Long modified;
	public String importSource;
	public Long expiry;

	// progress
	public long progress;

	public String mediaId;

	public String error;

	public DataSource() {
	}

	public DataSource copy() {
		return copyTo(new DataSource());
	}

	protected DataSource copyTo(DataSource clone) {
		clone.uri = uri;
		clone.code = code;
		clone.contentType = contentType;
		clone.length = length;
		clone.state = state;
		clone.localUri = localUri;
		clone.localFilePath = localFilePath;
		clone.modified = modified;
		clone.expiry = expiry;
		clone.importSource = importSource;
		clone.progress = progress;
		clone.mediaId = mediaId;
		clone.error = error;
		return clone;
	}

	/**
	 * A length of zero or less means the total size is unknown.
	 */
	public boolean unknownProgress() {
		return length <= 0;
	}

	/**
	 * Returns the raw progress count when it already exceeds length, null when length is 0, and
	 * otherwise the fraction done. Example: 250 of 1000 gives 0.25, and progress 500 with length 0
	 * gives 500.0.
	 */
	public Float getProgress() {
		return progress > length ? Float.valueOf(progress) : length == 0 ? null : Float.valueOf(progress/(float)length);
	}

}
