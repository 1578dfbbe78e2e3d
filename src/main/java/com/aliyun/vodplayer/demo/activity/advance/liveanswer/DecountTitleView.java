/*
 * Combines a CircleBar and a text label into a countdown header for each question. setDuration
 * converts milliseconds into whole seconds and degrees per second and passes the duration to the
 * bar, and start runs the bar's animation. On each angle change, the elapsed seconds are derived
 * from the angle. The label then shows the spectator text, a red number for the last seconds, or a
 * clock image, and the remaining seconds are passed to the OnDecountListener. setResultMode and
 * setQuestionMode restyle the label, and a result also fills the ring in yellow, red or gray.
 */
package com.aliyun.vodplayer.demo.activity.advance.liveanswer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aliyun.vodplayer.demo.R;

public class DecountTitleView extends RelativeLayout {
    /**
     * Sizes are in sp: HANZI_SP is used for word labels and SHUZI_SP for the countdown digits and
     * the clock state.
     */
    private static int HANZI_SP = 18;
    private static int SHUZI_SP = 24;
    private CircleBar mCircleBar;
    private TextView mCountText;
    private int totalSecond = 0;//秒
    private float anglePerSec = 0;//每秒增加的角度

    private DecountTitleView.OnDecountListener onDecountListener;

    public interface OnDecountListener {
        void onDecount(int remainSecond);

        void onDecountEnd();
    }

    public void setOnDecountListener(DecountTitleView.OnDecountListener onDecountListener) {
        this.onDecountListener = onDecountListener;
    }

    public enum TextMode {
        Normal,
        Right,
        Wrong,
        Lose
    }

    private TextMode resultMode;
    /**
     * Read on every angle change. Lose keeps the label on the spectator text instead of the
     * countdown.
     */
    private TextMode questionMode;

    public DecountTitleView(Context context) {
        super(context);
        init();
    }

    public DecountTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DecountTitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_decount_title, this, true);
        mCircleBar = findViewById(R.id.circle_bar);
        mCountText = findViewById(R.id.count_txt);
        mCircleBar.setOnAngleChangeListener(new CircleBar.OnAngleChangeListener() {
            @Override
            public void onAngleChanged(float angle) {
                // Elapsed seconds are truncated to whole seconds. Example: a 10000 ms duration
                // gives 36 degrees per second, so an angle of 100 gives 2 elapsed seconds and 8
                // remaining.
                int haveSecond = (int) (angle / anglePerSec);
                int restSecond = totalSecond - haveSecond;
                if (questionMode == TextMode.Lose) {
                    mCountText.setText("观战");
                    mCountText.setTextSize(TypedValue.COMPLEX_UNIT_SP, HANZI_SP);
                    mCountText.setBackgroundColor(Color.TRANSPARENT);
                    mCountText.setTextColor(Contants.COLOR_YELLOW);
                } else if (restSecond <= 3) {
                    mCountText.setText(restSecond + "");
                    mCountText.setTextSize(TypedValue.COMPLEX_UNIT_SP, SHUZI_SP);
                    mCountText.setBackgroundColor(Color.TRANSPARENT);
                    mCountText.setTextColor(Contants.COLOR_RED);
                } else {
                    mCountText.setText("");
                    mCountText.setTextSize(TypedValue.COMPLEX_UNIT_SP, SHUZI_SP);
                    mCountText.setBackgroundResource(R.drawable.clock);
                    mCountText.setTextColor(Contants.COLOR_YELLOW);
                }
                // Called on every animation frame, so the same remaining second is reported many
                // times in a row.
                if (onDecountListener != null) {
                    onDecountListener.onDecount(restSecond);
                }
            }

            @Override
            public void onAngleEnd() {
                if (onDecountListener != null) {
                    onDecountListener.onDecountEnd();
                }
            }
        });
    }

    public void setDuration(int duration) {
        // Integer division drops any partial second, so 10500 ms gives 10 seconds. anglePerSec is
        // 360 degrees divided by the duration in seconds, written as 360000 over milliseconds:
        // 10000 ms gives 36.
        totalSecond = duration / 1000;
        anglePerSec = 360000f / duration;
        mCircleBar.setDuration(duration);
    }

    public void start() {
        mCountText.setText("");
        // Resets the label to the clock image before the ring restarts.
        mCountText.setBackgroundResource(R.drawable.clock);

        mCircleBar.start();
    }

    /**
     * Right, Wrong and Lose each pair a word label with a full ring drawn by showCircle. Normal or
     * null leaves the label and the ring unchanged.
     */
    public void setResultMode(TextMode resultMode) {
        this.resultMode = resultMode;
        if (TextMode.Right == resultMode) {
            mCountText.setText(R.string.live_answer_right);
            mCountText.setTextSize(TypedValue.COMPLEX_UNIT_SP, HANZI_SP);
            mCountText.setBackgroundColor(Color.TRANSPARENT);
            mCircleBar.showCircle(Contants.COLOR_YELLOW);
            mCountText.setTextColor(Contants.COLOR_WHITE);
        } else if (TextMode.Wrong == resultMode) {
            mCountText.setText(R.string.live_answer_wrong);
            mCountText.setTextSize(TypedValue.COMPLEX_UNIT_SP, HANZI_SP);
            mCountText.setBackgroundColor(Color.TRANSPARENT);
            mCircleBar.showCircle(Contants.COLOR_RED);
            mCountText.setTextColor(Contants.COLOR_WHITE);
        } else if (TextMode.Lose == resultMode) {
            mCountText.setText(R.string.live_answer_watch);
            mCountText.setTextSize(TypedValue.COMPLEX_UNIT_SP, HANZI_SP);
            mCountText.setBackgroundColor(Color.TRANSPARENT);
            mCircleBar.showCircle(Contants.COLOR_GRAY);
            mCountText.setTextColor(Contants.COLOR_WHITE);
        }
    }

    /**
     * Lose shows the spectator text in yellow. Every other mode resets the label to the empty
     * clock state used during the countdown.
     */
    public void setQuestionMode(TextMode qNormal) {
        this.questionMode = qNormal;
        if (TextMode.Lose == qNormal) {
            mCountText.setText(R.string.live_answer_watch);
            mCountText.setTextSize(TypedValue.COMPLEX_UNIT_SP, HANZI_SP);
            mCountText.setBackgroundColor(Color.TRANSPARENT);
            mCountText.setTextColor(Contants.COLOR_YELLOW);
        } else {
            mCountText.setText("");
            mCountText.setTextSize(TypedValue.COMPLEX_UNIT_SP, SHUZI_SP);
            mCountText.setBackgroundResource(R.drawable.clock);
            mCountText.setTextColor(Contants.COLOR_YELLOW);
        }
    }
}
