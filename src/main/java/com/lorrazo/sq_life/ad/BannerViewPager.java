/*
 * A FrameLayout banner that stacks a full-size ViewPager and a bottom-centred dot indicator, and
 * advances pages on a Handler timer. setBuilder has to run first, because setAdapter, the page
 * callbacks and startAutoRolling all read the builder or the adapter. The page callbacks keep
 * currentPosition and scrollState, which the Handler reads to decide whether and where to advance.
 * Visibility changes and window attach and detach start and stop the timer.
 */
package com.lorrazo.sq_life.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lorrazo.ba.app.DataUtils;

public class BannerViewPager extends FrameLayout implements ViewPager.OnPageChangeListener {

    private ViewPagerIndicator indicator;
    public ViewPager viewPager;

    private BannerPagerAdapter adapter;
    private BannerViewBuilder builder;
    private boolean autoRolling = true;
    private int autoRollingTime = 4000;
    private boolean adapterSet = false;
    /**
     * Message 0x1002 is the timer tick and 0x1001 the actual advance. A tick only advances while
     * the pager is idle, and then it re-arms itself; a tick during a drag is skipped, and the idle
     * callback restarts rolling.
     */
    private Handler autoRollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0x1001:
                    if (currentPosition == adapter.getCount() - 1) {
                        viewPager.setCurrentItem(0, true);
                    } else {
                        viewPager.setCurrentItem(currentPosition + 1, true);
                    }

                    break;
                case 0x1002:
                    if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                        autoRollHandler.sendEmptyMessage(0x1001);
                        startAutoRolling();
                    }
                    break;
            }
        }
    };

    public BannerViewPager(Context context) {
        this(context, null);
    }

    public BannerViewPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BannerViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;
        initViews();
    }

    private Context context;

    /**
     * Children are added only once. The pager fills the frame, and the indicator starts with zero
     * dots, 13dp above the bottom.
     */
    private void initViews() {
        if (viewPager == null) {
            viewPager = new ViewPager(context);
            ViewPager.LayoutParams params = new ViewPager.LayoutParams();
            params.width = ViewPager.LayoutParams.MATCH_PARENT;
            params.height = ViewPager.LayoutParams.MATCH_PARENT;
            viewPager.setLayoutParams(params);

            addView(viewPager);
        }

        if (indicator == null) {
            indicator = new ViewPagerIndicator(context);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            params.bottomMargin = DataUtils.dpToPx(context, 13.0F);
            indicator.setLayoutParams(params);
            indicator.setItemCount(0);

            addView(indicator);
        }
    }

    public void setAutoRolling(boolean autoRolling) {
        this.autoRolling = autoRolling;
    }

    public void setAutoRollingTime(int autoRollingTime) {
        this.autoRollingTime = autoRollingTime;
    }

    public void setBuilder(BannerViewBuilder builder, final OnBannerItemClickListener listener) {
        this.builder = builder;
        adapter = new BannerPagerAdapter(builder, listener);
        this.setAdapter(adapter);
    }

    /**
     * Needs builder already set, since the dot count and the mode come from it. In wrap-around
     * mode the pager starts at index 1, the first real page, instead of the leading copy.
     */
    public void setAdapter(BannerPagerAdapter adapter) {
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(this);
        this.adapter = adapter;
        this.indicator.setItemCount(builder.getRealCount());

        if (builder.buildMode == BannerViewBuilder.BuildMode.ADD_CHILD_VIEW && builder.getRealCount() > 1) {
            viewPager.setCurrentItem(1, false);
        }

        adapterSet = true;
        if (autoRolling) startAutoRolling();

        this.invalidate();
    }

    private void updateIndicator(int position, float offset) {
        indicator.setScrollPosition(position, offset);
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // In wrap-around mode pager index 1 is real page 0, so the indicator receives position - 1
        // with the same fractional offset.
        updateIndicator(builder.buildMode == BannerViewBuilder.BuildMode.ADD_CHILD_VIEW && adapter.getRealCount() > 1 ? position - 1 : position, positionOffset);
    }

    private int currentPosition;

    @Override
    public void onPageSelected(int position) {
        currentPosition = position;
    }

    private int scrollState;

    @Override
    public void onPageScrollStateChanged(int state) {
        // A drag cancels the pending tick; reaching idle re-arms it if autoRolling is on.
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            scrollState = ViewPager.SCROLL_STATE_DRAGGING;
            stopAutoRolling();
        } else if (state == ViewPager.SCROLL_STATE_IDLE) {
            scrollState = ViewPager.SCROLL_STATE_IDLE;
            // With [C', A, B, C, A'] (count 5, real 3), settling on 0 jumps to 3 and lights dot 2,
            // and settling on 4 jumps to 1 and lights dot 0. The jump has no animation, so the
            // swap is not seen.
            if (builder.buildMode == BannerViewBuilder.BuildMode.ADD_CHILD_VIEW && adapter.getRealCount() > 1) {
                if (currentPosition == 0) {
                    viewPager.setCurrentItem(adapter.getCount() - 2, false);
                    updateIndicator(adapter.getRealCount() - 1, 0);
                } else if (currentPosition == adapter.getCount() - 1) {
                    viewPager.setCurrentItem(1, false);
                    updateIndicator(0, 0);
                }
            }
            if (autoRolling) startAutoRolling();
        }
    }

    /**
     * The pending tick is removed first, so at most one tick is ever queued and repeated calls
     * restart the delay. A single real page never rolls.
     */
    public void startAutoRolling() {
        stopAutoRolling();

        if (adapter.getRealCount() > 1) {
            autoRollHandler.sendEmptyMessageDelayed(0x1002, autoRollingTime);
        }
    }

    public void stopAutoRolling() {
        autoRollHandler.removeMessages(0x1002);
    }

    float downX = 0;
    float moveX = 0;
    float downY = 0;
    float moveY = 0;
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            moveX = ev.getX();
            moveY = ev.getY();
            // The parent is told not to intercept once five times the horizontal travel exceeds
            // the vertical travel; for example, dx 10 and dy 40 give 50 > 40.
            if (Math.abs(moveX - downX) * 5 > Math.abs(moveY - downY)) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The measured height is written back into the layout params so later layouts keep it; a
        // zero height is left alone.
        int height = getMeasuredHeight();
        if (height > 0) {
            ViewGroup.LayoutParams params = getLayoutParams();
            if (params != null) {
                params.height = height;
                setLayoutParams(params);
            }
            setMeasuredDimension(getMeasuredWidth(), height);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // Only after an adapter is set, because startAutoRolling reads the adapter.
        if (autoRolling && adapterSet) {
            if (visibility == View.VISIBLE) {
                startAutoRolling();
            } else if (visibility == View.GONE || visibility == View.INVISIBLE) {
                stopAutoRolling();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoRolling && adapterSet) startAutoRolling();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAutoRolling();
        // Both the tick and any queued advance are dropped, so no message runs against a detached
        // pager.
        autoRollHandler.removeMessages(0x1001);
    }
}
