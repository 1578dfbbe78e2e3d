/*
 * Draws a circular countdown ring: a filled disc with a yellow arc that grows clockwise from the
 * top. setDuration builds a linear animator from 0 to 360 degrees. On each frame, a weakly held
 * update listener sets the angle, requests a redraw and reports the angle to the
 * OnAngleChangeListener, and the animator's end triggers onAngleEnd. setDuration must come before
 * start, because start runs the animator that setDuration built. showCircle jumps straight to a
 * full ring with a given disc color.
 */
package com.aliyun.vodplayer.demo.activity.advance.liveanswer;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.aliyun.vodplayer.demo.R;

import java.lang.ref.WeakReference;

public class CircleBar extends View {
    float strokeWidth;
    private Paint arcPaint;
    private Paint solidPaint;
    private OnAngleChangeListener onAngleChangeListener;

    /**
     * onAngleChanged receives degrees from 0 to 360, and onAngleEnd is called when the animator
     * ends.
     */
    public interface OnAngleChangeListener {
        void onAngleChanged(float angle);

        void onAngleEnd();
    }

    /**
     * Holds the bar only through a WeakReference, so a running animator does not keep the view
     * reachable. Once the view is collected, updates no longer reach it.
     */
    private static class MyAnimUpdateListener implements ValueAnimator.AnimatorUpdateListener {

        private WeakReference<CircleBar> circleBarWeakReference;

        private MyAnimUpdateListener(CircleBar circleBar) {
            this.circleBarWeakReference = new WeakReference<CircleBar>(circleBar);
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float percent = (float) animation.getAnimatedValue();
            CircleBar circleBar = circleBarWeakReference.get();
            if (circleBar != null) {
                circleBar.updateAngle(percent);
            }
        }
    }

    /**
     * Created by setDuration and run by start. Each call to setDuration replaces it with a new
     * animator.
     */
    ValueAnimator angleAnim = null;
    float mAngle = 0;

    public CircleBar(Context context) {
        super(context);
        init();
    }

    public CircleBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        strokeWidth = getResources().getDimension(R.dimen.circle_stroke_width);
        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setColor(Contants.COLOR_YELLOW);
        arcPaint.setStrokeWidth(strokeWidth);
        arcPaint.setStyle(Paint.Style.STROKE);

        solidPaint = new Paint();
        solidPaint.setAntiAlias(true);
        solidPaint.setStrokeWidth(strokeWidth);
        solidPaint.setStyle(Paint.Style.FILL);
    }

    public void setDuration(int duration) {
        // The value is the angle in degrees, and the LinearInterpolator makes it grow at a
        // constant rate over the duration.
        angleAnim = ValueAnimator.ofFloat(0, 360);
        angleAnim.setDuration(duration);
        angleAnim.setInterpolator(new LinearInterpolator());
        angleAnim.addUpdateListener(new CircleBar.MyAnimUpdateListener(this));
        angleAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (onAngleChangeListener != null) {
                    onAngleChangeListener.onAngleEnd();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    private void updateAngle(float angle) {
        mAngle = angle;
        // postInvalidate queues the redraw through the view's message loop rather than requiring
        // the UI thread.
        postInvalidate();

        if (onAngleChangeListener != null) {
            onAngleChangeListener.onAngleChanged(mAngle);
        }
    }

    public void start() {
        // Resets the disc to white, undoing any color set by showCircle.
        mSolidColor = Contants.COLOR_WHITE;
        angleAnim.start();
    }

    private RectF rectf = null;
    private int mSolidColor = Contants.COLOR_WHITE;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The oval is built once, on the first draw with a nonzero width, and is inset by the
        // stroke so the ring fits inside the padding. Later size changes keep this first oval.
        if (rectf == null && getWidth() > 0) {
            rectf = new RectF(getPaddingLeft() + strokeWidth, getPaddingTop() + strokeWidth,
                    getWidth() - getPaddingRight() - strokeWidth, getHeight() - getPaddingBottom() - strokeWidth);
        }
        if (rectf != null) {
            // Rotating by -90 moves angle 0 from three o'clock to twelve, so the arc starts at the
            // top. The matching rotate afterwards restores the canvas.
            canvas.rotate(-90, getWidth() / 2, getHeight() / 2);
            solidPaint.setColor(mSolidColor);
            // A full 360-degree sweep with the fill paint draws the solid disc under the arc.
            canvas.drawArc(rectf, 0, 360, false, solidPaint);
            canvas.drawArc(rectf, 0, mAngle, false, arcPaint);
            canvas.rotate(90, getWidth() / 2, getHeight() / 2);
        }
    }

    public void setOnAngleChangeListener(OnAngleChangeListener onAngleChangeListener) {
        this.onAngleChangeListener = onAngleChangeListener;
    }

    public void showCircle(int solidColor) {
        // Sets a full ring at once without using the animator and without notifying the listener.
        mAngle = 360;
        mSolidColor = solidColor;
        postInvalidate();
    }
}
