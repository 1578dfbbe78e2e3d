/*
 * Sizes the view to the width it is offered and derives the height from the drawable's intrinsic
 * proportions. Without a drawable of known width it measures like a plain ImageView.
 */
package com.lorrazo.sq_common.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An ImageView whose height adapts to its width and its picture's aspect ratio. */
public class SelfAdaptHeightImageView extends ImageView {
    public SelfAdaptHeightImageView(Context context) {
        super(context);
    }

    public SelfAdaptHeightImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        // Guards the division below: a drawable without a positive intrinsic width has no ratio to
        // follow.
        if (d == null || d.getIntrinsicWidth() <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int w = MeasureSpec.getSize(widthMeasureSpec);
        // A 720 width with a 400x300 image gives 720*300/400 = 540. The spec's size is used
        // whatever its mode.
        setMeasuredDimension(w, w * d.getIntrinsicHeight() / d.getIntrinsicWidth());
    }
}
