package com.lorrazo.article;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_daren.R;

public class EditTextActivity extends Activity {
    private EditText editText;
    private int textType = 0; // 文字类型 0:文字 1:标题

    /**
     * Routes commands from views built by CtActEnvHelper to handleUrl; returning true marks a
     * command as handled here.
     */
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {

        @Override
        public boolean doExecUrl(Activity acts, View v, String cmd) {
            return EditTextActivity.this.handleUrl(v, cmd);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_edittext);
        // 确定当前Activity中UI的创建方式
        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
        // Must run before initView, because initView reads textType to choose the hint, the title
        // and the length limit.
        loadTextType();
        initView();
    }

    /**
     * 获取类型
     */
    private void loadTextType() {
        if (getIntent().hasExtra("textType")) {
            // Without the extra, textType stays 0, which is text mode.
            textType = getIntent().getIntExtra("textType", 0);
        }
    }

    private void initView() {
        editText = (EditText) findViewById(R.id.et_content);
        if (textType == 1) {
            CtActEnvHelper.setViewValue(this, "middle_title", "编辑标题");
            editText.setHint("不能超过50字");
            // 限制字数
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        } else {
            CtActEnvHelper.setViewValue(this, "middle_title", "编辑文字");
            editText.setHint("不能超过1200字");
            // 限制字数
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1200)});
        }
        if(getIntent().hasExtra("content")){  // 有最初的文本内容
            editText.setText(getIntent().getStringExtra("content"));
            // Moves the cursor to the end of the pre-filled text.
            editText.setSelection(editText.getText().length()); // 定位光标
        }

        // 回车保存事件
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveAndFinish();
                }
                // Returning false lets the default Done handling run as well.
                return false;
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (textType == 1) {
                    // The LengthFilter stops input at the limit, so this warning appears when the
                    // text reaches exactly 50 characters; a 51st character is rejected.
                    if (s.length() >= 50) {
                        UserApp.showShortToast("不能超过50字");
                    }
                } else {
                    if (s.length() >= 1200) {
                        UserApp.showShortToast("不能超过1200字");
                    }
                }
            }
        });
        editText.performClick();
    }


    private boolean handleUrl(View v, String cmd) {
        if (cmd.startsWith("cmd://return/")) {
            // Trimming makes whitespace-only text count as empty. Returning false leaves the
            // command unhandled.
            if (!TextUtils.isEmpty(editText.getText().toString().trim())) {
                confirmExit();
                return true;
            }
            return false;
        }
        if (cmd.startsWith("cmd://finish/")) {
            saveAndFinish();
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        Log.i("EditTextActivity", "onBackPressed: ");
        // Back with empty or whitespace-only text closes at once with no result set.
        if (!TextUtils.isEmpty(editText.getText().toString().trim())) {
            confirmExit();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 确认退出
     */
    private void confirmExit() {
        UserApp.showDialog(UserApp.getInstance().buildAlertBuilder(this)
                .setTitle("提示").setMessage("内容还未保存,确定要退出？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // Finishes without setResult, so the caller receives RESULT_CANCELED and
                        // none of the edits.
                        finish();
                    }
                }).setNegativeButton("取消",
                        null).create());
    }

    /**
     * 保存内容并退出
     */
    private void saveAndFinish() {
        // The saved text is trimmed, so leading and trailing whitespace is not returned to the
        // caller.
        String text = editText.getText().toString().trim();
        Intent intent = new Intent();
        intent.putExtra("content", text);
        setResult(RESULT_OK, intent);
        finish();
    }
}
