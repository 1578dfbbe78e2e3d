/*
 * Shows one live quiz question as an animated overlay, lets the player tap one option, then shows
 * the result and reports timing events to a listener. A caller drives it with setQuestion, which
 * rebuilds the option list and starts the title countdown, and then with setResult, which marks
 * each option with the outcome and schedules resultEnd five seconds later through a weakly linked
 * Handler. The flags mCanAnswer, hasLose, countEnd and mMyAnswer are shared by those calls and by
 * the option click handlers, and together they decide whether a tap counts. Visibility is handled
 * by show and hide together with the pop-out animation listener.
 */
package com.aliyun.vodplayer.demo.activity.advance.liveanswer;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aliyun.vodplayer.demo.R;
import com.aliyun.vodplayer.demo.activity.advance.liveanswer.bean.AnswerRequestInfo;
import com.aliyun.vodplayer.demo.activity.advance.liveanswer.bean.OptionInfo;
import com.aliyun.vodplayer.demo.activity.advance.liveanswer.bean.QuestionInfo;

import java.lang.ref.WeakReference;

/**
 * 直播答题视图
 */
public class LiveAnswerView extends RelativeLayout {
    private DecountTitleView decountTitleView;
    private TextView mQuestionView;
    private LinearLayout mAnswerList;
    private QuestionInfo mQuestionInfo = null; // 当前问题
    private OptionInfo mMyAnswer = null; // 玩家响应的答案
    private Animation popInAnim; // 入场动画
    private Animation popOutAnim; // 出场动画
    /**
     * Starts true, so the first question bound never marks the player as out. After that it holds
     * the eligibility passed in by setQuestion, setResult or setServivor.
     */
    private boolean mCanAnswer = true; // 能否答题
    /**
     * Set in bindQuestionToView from mCanAnswer as it stood before the new question. The click
     * guard reads it, and setResult uses it to choose Lose over Wrong.
     */
    private boolean hasLose = false; // 是否已经答错了
    private boolean countEnd = false; // 倒计时已经结束

    /**
     * Created in init on the constructing thread, so its delayed message is delivered on that
     * thread's Looper.
     */
    private DecountTimer decountTimer;
    int WHAT_RESULT_DECOUNT = 1; // 结果展示 5s 之后通知结束

    /**
     * 答题结果状态
     */
    public enum ResultStatus {
        None, // 没有结果
        Right, // 答案对
        Wrong, // 本题答错
        Lose // 直接出局
    }
    private OnTimeRemainListener onTimeRemainListener;

    public LiveAnswerView(Context context) {
        super(context);
        init();
    }

    public LiveAnswerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LiveAnswerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * All three constructors call this, so the animations, inflated children and countdown
     * callback exist before any public method runs.
     */
    private void init() {
        decountTimer = new DecountTimer(this);

        // 加载动画
        popInAnim = AnimationUtils.loadAnimation(getContext().getApplicationContext(), R.anim.pop_in);
        popOutAnim = AnimationUtils.loadAnimation(getContext().getApplicationContext(), R.anim.pop_out);
        // 出场动画结束时隐藏当前视图自身，而不必让使用者来处理.
        popOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Attaching to this RelativeLayout makes the inflated children its own, which is why the
        // findViewById calls below find them.
        LayoutInflater.from(getContext()).inflate(R.layout.view_live_answer, this, true);
        decountTitleView = (DecountTitleView) findViewById(R.id.decount_view);
        mQuestionView = (TextView) findViewById(R.id.question);
        mAnswerList = (LinearLayout) findViewById(R.id.answer_list);
        // Starts hidden; show makes it visible and the pop-out listener hides it again.
        setVisibility(INVISIBLE);
        setKeepScreenOn(true);

        decountTitleView.setDuration(11000);
        decountTitleView.setOnDecountListener(new DecountTitleView.OnDecountListener() {
            @Override
            public void onDecount(int strRemain) {

            }

            @Override
            public void onDecountEnd() {
                // Once the countdown ends, the click guard ignores taps on options.
                countEnd = true;
                if (onTimeRemainListener != null) {
                    onTimeRemainListener.decountEnd();
                }

            }
        });
    }

    /**
     * Visibility is set before the pop-in starts; hiding, by contrast, is left to the pop-out
     * listener.
     */
    public void show() {
        setVisibility(VISIBLE);
        startAnimation(popInAnim);
    }

    public void hide() {
        // The view stays visible until the pop-out animation ends, when the listener in init sets
        // INVISIBLE.
        startAnimation(popOutAnim);
    }

    /**
     * 设定问题
     *
     * @param enable       玩家 能否答题
     */
    public void setQuestion(QuestionInfo questionInfo, boolean enable) {
        // A null question is ignored, leaving the previous question, answer and countdown as they
        // were.
        if (questionInfo == null) {
            return;
        }

        // Clearing these two opens the option clicks again for the new question.
        countEnd = false;
        mMyAnswer = null;
        bindQuestionToView(questionInfo, enable);
        // Runs after bindQuestionToView because that call recomputes hasLose, which picks the
        // title mode here.
        decountTitleView.setQuestionMode(hasLose ?  DecountTitleView.TextMode.Lose :  DecountTitleView.TextMode.Normal);
        decountTitleView.start();
    }

    /**
     * @param enable       能否能够回答问题 true：能回答
     */
    private void bindQuestionToView(QuestionInfo questionInfo, boolean enable) {
        // hasLose takes the eligibility from before this question. For example, setResult(q,
        // false, n) leaves mCanAnswer false, so a following setQuestion(next, true) gives hasLose
        // true.
        if (mCanAnswer)  {
            hasLose = false;
        } else {
            hasLose = true;
        }
        // The new eligibility is stored only now, so it governs taps on this question and the next
        // question's hasLose.
        mCanAnswer = enable;
        mQuestionInfo = questionInfo;
        mQuestionView.setText(mQuestionInfo.questionTitle);
        addAllAnswerItems(mQuestionInfo.options);
    }

    /**
     * 幸存者
     */
    public void setServivor(boolean isSurvior) {
        mCanAnswer = isSurvior;
    }

    /**
     * Called by DecountTimer; only the result-display message is acted on.
     */
    private void handleMessage(Message msg) {
        if (WHAT_RESULT_DECOUNT == msg.what) {
            if (onTimeRemainListener != null) {
                onTimeRemainListener.resultEnd();
            }
        }
    }

    /**
     * 添加所有的答案列表项
     */
    private void addAllAnswerItems(OptionInfo[] options) {
        // Old items are cleared first, so a null options array leaves an empty list.
        mAnswerList.removeAllViews();

        if (options == null) {
            return;
        }

        for (int i = 0, optionsLength = options.length; i < optionsLength; i++) {
            final OptionInfo option = options[i];
            final AnswerItemView itemView = new AnswerItemView(getContext());
            // Ids run consecutively from custom_id_min, one per option index.
            itemView.setId(R.id.custom_id_min + i);
            itemView.setAnswer(option);
            itemView.setOnClickListener((View v) -> {
                // A tap counts at most once per question. It counts only before the countdown or a
                // result closes answering, and only while hasLose is false and mCanAnswer is true.
                // Any other tap does nothing.
                if (mMyAnswer == null && !countEnd && !hasLose && mCanAnswer) {
                    itemView.chooseThis();
                    // Stored before the callback so that getMyAnswer can build the request from
                    // it.
                    mMyAnswer = itemView.getAnswer();
                    if (onTimeRemainListener != null) {
                        AnswerRequestInfo answerRequestInfo = getMyAnswer();
                        onTimeRemainListener.onChoose(answerRequestInfo);
                    }
                }
            });
            mAnswerList.addView(itemView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
    }

    public ResultStatus setResult(QuestionInfo questionInfo, boolean shouldEnable, int totalSeconds) {
        // Set before the null check, so even a null result blocks further taps.
        countEnd = true;
        if (questionInfo == null) {
            return ResultStatus.None;
        }

        mCanAnswer = shouldEnable; // 是否可以继续参加后续的题目
        mQuestionInfo = questionInfo;
        mQuestionView.setText(mQuestionInfo.questionTitle);

        // Builds the items only when none exist, as when a result arrives without a prior
        // setQuestion. Otherwise the existing items are kept and only marked.
        if (mAnswerList.getChildCount() == 0) {
            addAllAnswerItems(questionInfo.options);
        }

        for (int i = 0, count = mAnswerList.getChildCount(); i < count; i++) {
            ((AnswerItemView) mAnswerList.getChildAt(i)).showResult(questionInfo);
        }

        // Calls resultEnd on the listener 5000 ms later through DecountTimer.
        decountTimer.sendEmptyMessageDelayed(WHAT_RESULT_DECOUNT, 5000L);

        // shouldEnable true gives Right. Otherwise hasLose, fixed when the question was bound,
        // separates Lose from Wrong. For example, a player eligible before the question with
        // shouldEnable false gets Wrong. The returned status follows the same mapping.
        DecountTitleView.TextMode textMode = shouldEnable ? DecountTitleView.TextMode.Right :
                (hasLose ? DecountTitleView.TextMode.Lose : DecountTitleView.TextMode.Wrong);
        decountTitleView.setResultMode(textMode);

        ResultStatus resultStatus = ResultStatus.None;
        return shouldEnable ? ResultStatus.Right : (hasLose ? ResultStatus.Lose : ResultStatus.Wrong);
    }

    /**
     * 获取我的回答
     */
    public AnswerRequestInfo getMyAnswer() {
        // Stays null until an option is chosen for a bound question. Once one is, it pairs the
        // chosen answerId with the current questionId.
        AnswerRequestInfo answerRequestInfo = null;

        if (mMyAnswer != null) {
            if (mQuestionInfo!= null) {
                answerRequestInfo = new AnswerRequestInfo();
                answerRequestInfo.answerId = mMyAnswer.answerId;
                answerRequestInfo.questionId = mQuestionInfo.questionId;
            }

        }

        return answerRequestInfo;
    }


    public void setOnTimeRemainListener(OnTimeRemainListener onTimeRemainListener) {
        this.onTimeRemainListener = onTimeRemainListener;
    }

    /**
     * decountEnd fires when the title countdown finishes, resultEnd fires five seconds after
     * setResult, and onChoose fires on the single counted tap.
     */
    public interface OnTimeRemainListener {

        /**
         * 选择结果 回调
         */
        void onChoose(AnswerRequestInfo answerRequestInfo);

        void decountEnd();

        void resultEnd();
    }

    /**
     * Holds the view only weakly, so a pending delayed message does not keep the view alive. If
     * the view has been collected, the message is dropped.
     */
    private static class DecountTimer extends Handler {
        private WeakReference<LiveAnswerView> liveAnswerViewWeakReference;

        public DecountTimer(LiveAnswerView liveAnswerView) {
            this.liveAnswerViewWeakReference = new WeakReference<LiveAnswerView>(liveAnswerView);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LiveAnswerView liveAnswerView = liveAnswerViewWeakReference.get();
            if (liveAnswerView != null) {
                liveAnswerView.handleMessage(msg);
            }
        }
    }
}
