/*
 * Shows a tip message with a single button text in a dialog at 80% of screen width. The dialog is
 * either locked open or closable with back and an outside touch. Its two text views are looked up
 * once, after the content is set. The button does nothing until the caller supplies a listener.
 */
package com.aliyun.vodplayer.demo.activity.advance.liveanswer;

import android.app.Activity;
import android.app.Dialog;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.aliyun.vodplayer.demo.R;

public class TipDialog {

    private Dialog dialog = null;
    private TextView tipTxtView;
    private TextView iknowBtn;

    public TipDialog(Activity activity) {
        dialog = new Dialog(activity, R.style.dialog);
        dialog.setContentView(R.layout.alivc_dialog_tip);

        findAllViews();
    }

    private void findAllViews() {
        // The lookups go through the decor view after setContentView, so the ids resolve within
        // the inflated layout.
        View decorView = dialog.getWindow().getDecorView();
        tipTxtView = (TextView) decorView.findViewById(R.id.tip_txt);
        iknowBtn = (TextView) decorView.findViewById(R.id.i_know);
    }

    /**
     * Neither back nor an outside touch closes this mode, so the dialog closes only through
     * dismiss.
     */
    public void showMode(String tip, String btnText) {
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        showActural(tip, btnText);
    }

    public void showCanceled(String tip, String btnText) {
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        showActural(tip, btnText);
    }

    private void showActural(String tip, String btnText) {
        tipTxtView.setText(tip);
        iknowBtn.setText(btnText);

        WindowManager m = dialog.getWindow().getWindowManager();
        Display d = m.getDefaultDisplay();  //为获取屏幕宽、高
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();  //获取对话框当前的参数值
        p.width = (int) (d.getWidth() * 0.8F);    //宽度设置为屏幕的0.8
        dialog.getWindow().setAttributes(p);     //设置生效

        // An exception from show is swallowed, leaving the dialog unshown.
        try {
            dialog.show();
        } catch (Exception e) {
        }
    }

    public void setOnBtnClickListener(View.OnClickListener listener) {
        iknowBtn.setOnClickListener(listener);
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
