/*
 * Draws a row of outlined circles, one per item, and moves a single filled-dot child across them
 * to mark the current page. setScrollPosition stores a page index and a fractional offset and asks
 * for layout; onLayout places the dot from them, so the dot slides during swipes.
 */
package com.lorrazo.sq_life.ad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.lorrazo.ba.app.DataUtils;

public class ViewPagerIndicator extends LinearLayout {
    private Paint paint;
    private int position = 0;

    private int itemCount = 5;
    private int spacing = 5;
    private int radius = 3;
    /**
     * Distance between neighbouring circle centres: one diameter plus one gap.
     */
    private int dotStep = radius * 2 + spacing;
    private View dot;
    private float offset;
    private Context context;

    /**
     * A filled white circle one diameter square, drawn with the outer view's current radius.
     */
    private class IndicatorDot extends View {
        private Paint paint = new Paint();

        public IndicatorDot(Context context) {
            super(context);
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(255, 255, 255, 255));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(radius * 2, radius * 2);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            canvas.drawCircle(radius, radius, radius, paint);
        }
    }

    public ViewPagerIndicator(Context context) {
        this(context, null);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;

        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        spacing = DataUtils.dpToPx(context, 5.0F);
        // Spacing and radius are converted from dp here, and dotStep is recomputed from the
        // converted values.
        radius = DataUtils.dpToPx(context, 3.0F);
        dotStep = radius * 2 + spacing;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(Color.argb(255, 255, 255, 255));

        dot = new IndicatorDot(context);
        addView(dot);
    }

    public void setItemCount(int count) {
        itemCount = count;
        requestLayout();
    }

    public void setRadius(int radius) {
        this.radius = radius;
        dotStep = this.radius * 2 + spacing;
        requestLayout();
    }

    /**
     * Sets the gap between circles, not the View padding; this overload takes one int.
     */
    public void setPadding(int spacing) {
        this.spacing = spacing;
        dotStep = radius * 2 + this.spacing;
        requestLayout();
    }

    public void setScrollPosition(int position, float offset) {
        this.position = position;
        this.offset = offset;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Width is a leading gap plus one diameter and one gap per item; height is one diameter
        // with a gap above and below. With radius 3, spacing 5 and three items, that is 5 + 3 * 11
        // = 38 wide and 16 high.
        setMeasuredDimension(spacing + (itemCount * radius * 2 + itemCount * spacing), radius * 2 + spacing * 2);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // The dot spans one diameter from spacing + dotStep * (position + offset). With dotStep
        // 11, position 1 and offset 0.5, it covers 21 to 27, between the second and third circles.
        dot.layout((int) (spacing + dotStep * (position + offset)), spacing, (int) (dotStep * (position + 1 + offset)), spacing + radius * 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (int i = 0; i < itemCount; i++) {
            // Circle i is centred at radius + spacing + i * dotStep across and radius + spacing
            // down, which matches the dot's place at offset zero.
            canvas.drawCircle(radius + spacing + radius * 2 * i + spacing * i, radius + spacing, radius, paint);
        }
    }
}
