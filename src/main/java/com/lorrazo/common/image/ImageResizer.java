package com.lorrazo.common.image;

import android.graphics.Bitmap;

/** Scales bitmaps. */
public class ImageResizer {

	/** bm scaled to width x height (filtered). */
	public static Bitmap resize(Bitmap bm, int width, int height) {
		return Bitmap.createScaledBitmap(bm, width, height, true);
	}
}
