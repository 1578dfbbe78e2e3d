/*
 * Shows one answer option of a live quiz question: a description, a vote count and an
 * AnswerProgressBar. setAnswer binds an option and resets the bar to an empty yellow state, and
 * chooseThis fills the bar to mark the option as picked. showResult later finds the bound option
 * by answerId inside a QuestionInfo and redraws the bar as that option's share of all users. A
 * correct option is drawn in yellow and a wrong one in gray.
 */
package com.aliyun.vodplayer.demo.activity.advance.liveanswer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aliyun.vodplayer.demo.R;
import com.aliyun.vodplayer.demo.activity.advance.liveanswer.bean.OptionInfo;
import com.aliyun.vodplayer.demo.activity.advance.liveanswer.bean.QuestionInfo;

public class AnswerItemView extends RelativeLayout {
    private TextView mAnswerNum;
    private AnswerProgressBar mIndicator;
    private TextView mAnswerMsg;
    /**
     * Bound by setAnswer, and showResult reads its answerId, so setAnswer must run before
     * showResult.
     */
    private OptionInfo mAnswerInfo;
    private boolean mChooseThis;

    public AnswerItemView(Context context) {
        super(context);
        mChooseThis = false;
        init();
    }

    public AnswerItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mChooseThis = false;
        init();
    }

    public AnswerItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mChooseThis = false;
        init();
    }

    private void init() {
        // Inflates with attach set to true, so the three children found below sit inside this
        // view.
        LayoutInflater.from(getContext()).inflate(R.layout.view_answer_item, this, true);
        mIndicator = findViewById(R.id.answer_indcator);
        mAnswerMsg = findViewById(R.id.answer_msg);
        mAnswerNum = findViewById(R.id.answer_num);
    }

    public void setAnswer(OptionInfo answerInfo) {
        mChooseThis = false;
        this.mAnswerInfo = answerInfo;
        // With max 1, progress 0 draws an empty bar and progress 1 (as in chooseThis) draws a full
        // one.
        mIndicator.setMax(1);
        mIndicator.setProgress(0);
        mAnswerMsg.setText(answerInfo.answerDesc);
        mIndicator.setType(AnswerProgressBar.Type.Yellow);
    }

    public void chooseThis() {
        mChooseThis = true;
        mIndicator.setMax(1);
        mIndicator.setProgress(1);
        mIndicator.setType(AnswerProgressBar.Type.Yellow);
    }

    /**
     * Returns without any change when info or its options are null. The loop keeps the last option
     * whose answerId equals the bound one and passes that option's counts on.
     */
    public void showResult(QuestionInfo info) {
        if (info == null) {
            return;
        }
        OptionInfo[] options = info.options;
        if (options == null) {
            return;
        }
        OptionInfo optionInfo = null;
        for (OptionInfo option : options) {
            if (option.answerId.equals(mAnswerInfo.answerId)) {
                optionInfo = option;
            }
        }
        showResult(info.totalUserNumber, optionInfo.userNumber, optionInfo.isCorrect, mChooseThis);
    }

    /**
     * @param totalUserNumber 总人数
     * @param userNumber      此答案人数
     * @param correct         是否为正确答案
     */
    private void showResult(int totalUserNumber, int userNumber, boolean correct, boolean chooseThis) {
        // Shows the raw vote count followed by the person-count suffix.
        mAnswerNum.setText(userNumber + "人");
        // A total of 0 becomes max 1 to keep the bar's division valid. An option with 0 votes is
        // drawn empty. Example: 200 total and 50 votes fill a quarter.
        int max = totalUserNumber == 0 ? 1 : totalUserNumber;
        mIndicator.setMax(max);
        mIndicator.setProgress(userNumber);
        if (correct) {
            mIndicator.setType(AnswerProgressBar.Type.Yellow);
        } else {
            mIndicator.setType(AnswerProgressBar.Type.Gray);
        }
    }

    public OptionInfo getAnswer() {
        return mAnswerInfo;
    }
}
