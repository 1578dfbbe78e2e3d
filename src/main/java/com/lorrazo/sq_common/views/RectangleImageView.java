/*
 * Clips the image's drawing to a rounded rectangle the size of the view. The radius is set in
 * pixels, and a radius of zero or less draws the plain image.
 */
package com.lorrazo.sq_common.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/** ImageView drawn with rounded corners of setCorner(px) radius. */
public class RectangleImageView extends ImageView {
	/**
	 * Radius in pixels, used for both x and y. It stays 0 until setCorner is called, and 0 leaves
	 * drawing unclipped.
	 */
	private int corner;
	/**
	 * Reset and refilled on each draw rather than allocated per frame.
	 */
	private final Path path = new Path();

	public RectangleImageView(Context context) {
		super(context);
	}

	public RectangleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCorner(int corner) {
		this.corner = corner;
		// Redraws so that the new radius shows at once.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (corner > 0) {
			path.reset();
			path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), corner, corner, Path.Direction.CW);
			canvas.clipPath(path);
		}
		super.onDraw(canvas);
	}
}
