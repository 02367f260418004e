package net.brinovan.stacks.core.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes image files at a reduced sample size so that images much larger than the view they are
 * shown in do not use more memory than the view needs.
 */
public class BitmapTool {

	/**
	 * The sample size is the largest power of two that keeps both sides at least as large as
	 * requested. A width or height of 0 (a view not yet laid out) decodes the full image. Returns
	 * null when the file can't be decoded.
	 */
	public static Bitmap decodeSampledBitmapFromImagePath(String path, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		int inSampleSize = 1;
		if (reqWidth > 0 && reqHeight > 0) {
			while (options.outWidth / (inSampleSize * 2) >= reqWidth
					&& options.outHeight / (inSampleSize * 2) >= reqHeight) {
				inSampleSize *= 2;
			}
		}

		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
