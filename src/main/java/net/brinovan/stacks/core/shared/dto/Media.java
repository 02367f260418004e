/*
 * A Storable describing media: its source, data and image URLs, content type and duration. copyTo
 * runs the superclass copy before copying every Media field. fingerPrint adds the content type,
 * URLs and duration after the superclass part; source and remoteImport are not passed to it.
 */
package net.brinovan.stacks.core.shared.dto;

public class Media extends Storable implements HasFingerPrint {

	/**
	 * Ten seconds, in milliseconds.
	 */
	public static final int DEFAULT_DURATION = 10 * 1000;

	private static final long serialVersionUID = 1L;

	public String source;
	public String remoteImport;

	public String dataUrl;
	public String dataContentType;

	public String thumbUrl;
	public String imageUrl;
	public Integer duration;

	public Media() {
	}

	@Override
	public Media copy() {
		Media mediaClone = new Media();
		return copyTo(mediaClone);
	}

	protected Media copyTo(Media clone) {
		super.copyTo(clone);
		clone.source = source;
		clone.remoteImport = remoteImport;
		clone.dataContentType = dataContentType;
		clone.dataUrl = dataUrl;
		clone.thumbUrl = thumbUrl;
		clone.imageUrl = imageUrl;
		clone.duration = duration;
		return clone;
	}

	@Override
	public void fingerPrint(StringBuilder sb) {
		super.fingerPrint(sb);
		simpleFingerPrint(sb, dataContentType, dataUrl, thumbUrl, imageUrl, duration);
	}

}
