/*
 * Draws the progress bar as usual, then centres its current text on top in dark grey at 14 dp.
 */
package com.lorrazo.common.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Horizontal progress bar with a text drawn in its middle: setText(int) shows the percentage,
 * setText(String) any text.
 */
public class TextProgressBar extends ProgressBar {
    private String text = "";
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TextProgressBar(Context context) {
        super(context);
        init();
    }

    public TextProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        paint.setColor(0xFF333333);
        paint.setTextSize(14 * getResources().getDisplayMetrics().density);
    }

    /**
     * A value of 42 shows "42%"; the number is not clamped.
     */
    public synchronized void setText(int percent) {
        setText(percent + "%");
    }

    public synchronized void setText(String text) {
        // Null becomes an empty string so that onDraw can always measure it.
        this.text = text == null ? "" : text;
        invalidate();
    }

    public String getText() {
        return text;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect r = new Rect();
        paint.getTextBounds(text, 0, text.length(), r);
        // Subtracting the bounds' centre centres the glyphs themselves: text bounds centred at
        // (30, -5) in a 200x20 bar are drawn from (70, 15). setText and onDraw share one lock.
        canvas.drawText(text, getWidth() / 2f - r.centerX(), getHeight() / 2f - r.centerY(), paint);
    }
}
