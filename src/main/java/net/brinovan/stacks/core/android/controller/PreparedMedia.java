/*
 * Display bundle: media, decoded bitmap, optional video, audio or web source, and a touchable
 * flag.
 */
package net.brinovan.stacks.core.android.controller;

import android.graphics.Bitmap;

import net.brinovan.stacks.core.shared.dto.Media;

public class PreparedMedia {

	public Media media;
	public Bitmap bitmap;
	public String videoStream;
	public String audioStream;
	public String webPageUrl;
	public boolean touchable;
}
