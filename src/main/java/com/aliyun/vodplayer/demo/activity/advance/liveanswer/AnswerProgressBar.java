/*
 * Draws a horizontal pill-shaped bar that fills from the left in proportion to progress over max.
 * Each setter stores its value and calls invalidate. onDraw then paints a white rounded background
 * with a dark gray outline, and after that the fill in the color chosen by type. A full bar is
 * drawn as one rounded rectangle. A partial bar is a left half-circle joined to a plain rectangle,
 * with the outline drawn again on top.
 */
package com.aliyun.vodplayer.demo.activity.advance.liveanswer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.aliyun.vodplayer.demo.R;

public class AnswerProgressBar extends View {
    /**
     * Set to 100 in each constructor. drawProgress skips the fill when max or progress is zero or
     * below.
     */
    private int mMax;
    private int mProgress;
    private Type mType = Type.Gray;
    private Paint bkgPaint;
    private Paint progressPaint;
    /**
     * Inset applied on every side so the outline stroke stays inside the view bounds.
     */
    private float strokeWidth;

    public enum Type {
        Gray,
        Red,
        Yellow
    }

    public AnswerProgressBar(Context context) {
        super(context);
        mMax = 100;
        mProgress = 0;
        init();
    }

    public AnswerProgressBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mMax = 100;
        mProgress = 0;
        init();
    }

    public AnswerProgressBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mMax = 100;
        mProgress = 0;
        init();
    }

    private void init() {
        strokeWidth = getResources().getDimension(R.dimen.answer_progressbar_stroke_width);
        bkgPaint = new Paint();
        bkgPaint.setAntiAlias(true);
        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);

    }

    public void setMax(int max) {
        this.mMax = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.mProgress = progress;
        invalidate();

    }

    public void setType(Type type) {
        this.mType = type;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBkg(canvas);
        drawProgress(canvas);
    }

    private void drawBkg(Canvas canvas) {
        bkgPaint.setStyle(Paint.Style.FILL);
        bkgPaint.setColor(Contants.COLOR_WHITE);
        RectF rect = new RectF(getPaddingLeft() + strokeWidth, getPaddingTop() + strokeWidth,
                getWidth() - getPaddingRight() - strokeWidth, getHeight() - getPaddingBottom() - strokeWidth);
        // A corner radius of half the height rounds both ends into semicircles.
        canvas.drawRoundRect(rect, getHeight() / 2, getHeight() / 2, bkgPaint);
        bkgPaint.setStyle(Paint.Style.STROKE);
        bkgPaint.setColor(Contants.COLOR_DARK_GRAY);
        // The stroke width is set again before the outline because the same paint has just drawn
        // the fill.
        bkgPaint.setStrokeWidth(getResources().getDimension(R.dimen.answer_progressbar_stroke_width));
        canvas.drawRoundRect(rect, getHeight() / 2, getHeight() / 2, bkgPaint);
    }

    private void drawProgress(Canvas canvas) {
        // There is nothing to fill, and a max of zero would divide by zero further down.
        if (mProgress <= 0 || mMax <= 0) {
            return;
        }
        progressPaint.setStyle(Paint.Style.FILL);
        if (mType == Type.Yellow) {
            progressPaint.setColor(Contants.COLOR_YELLOW);
        } else if (mType == Type.Red) {
            progressPaint.setColor(Contants.COLOR_RED);
        } else {
            progressPaint.setColor(Contants.COLOR_GRAY);
        }

        // Exactly full: one rounded rectangle with the same radius as the background.
        if (mProgress == mMax) {
            RectF rect = new RectF(getPaddingLeft() + strokeWidth, getPaddingTop() + strokeWidth,
                    getWidth() - strokeWidth, getHeight() - getPaddingBottom() - strokeWidth);
            canvas.drawRoundRect(rect, getHeight() / 2, getHeight() / 2, progressPaint);
        } else {
            RectF rectLeft = new RectF(getPaddingLeft() + strokeWidth, getPaddingTop() + strokeWidth, getHeight(),
                    getHeight() - getPaddingBottom() - strokeWidth);
            // Left cap: sweeping 180 degrees from 90 covers the left half of the oval, filled to
            // its center.
            canvas.drawArc(rectLeft, 90, 180, true, progressPaint);

            // The part beyond the caps scales with progress over max across the width minus the
            // height, and the height is added back for the caps. Example: width 300, height 40 and
            // progress 1 of 4 give 65 + 40 = 105.
            int progressWidth = (int) (mProgress * (getWidth() - getHeight()) * 1.0f / mMax) + getHeight();
            // Starts at the cap's center so the rectangle joins the half-circle with no gap. It
            // ends half a height before progressWidth.
            RectF rectCenter = new RectF(getPaddingLeft() + getHeight() / 2, getPaddingTop() + strokeWidth,
                    progressWidth + getPaddingLeft() - strokeWidth - getHeight() / 2, getHeight() - getPaddingBottom() - strokeWidth);
            canvas.drawRect(rectCenter, progressPaint);

            RectF rect = new RectF(getPaddingLeft() + strokeWidth, getPaddingTop() + strokeWidth,
                    getWidth() - getPaddingRight() - strokeWidth, getHeight() - getPaddingBottom() - strokeWidth);
            // Draws the outline again so it stays on top of the fill.
            bkgPaint.setStyle(Paint.Style.STROKE);
            bkgPaint.setColor(Contants.COLOR_DARK_GRAY);
            bkgPaint.setStrokeWidth(getResources().getDimension(R.dimen.answer_progressbar_stroke_width));
            canvas.drawRoundRect(rect, getHeight() / 2, getHeight() / 2, bkgPaint);
        }
    }
}
