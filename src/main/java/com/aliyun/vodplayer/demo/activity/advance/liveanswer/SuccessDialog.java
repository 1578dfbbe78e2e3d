/*
 * Wraps a non-cancelable dialog that shows the final result layout. It is sized to 80% of the
 * screen width and closes by itself five seconds after it is shown.
 */
package com.aliyun.vodplayer.demo.activity.advance.liveanswer;

import android.app.Activity;
import android.app.Dialog;
import android.view.Display;
import android.view.WindowManager;

import com.aliyun.vodplayer.demo.R;

/**
 * 最终结果的 弹出 对话框
 */
public class SuccessDialog {
    private Dialog dialog = null;

    public SuccessDialog(Activity activity) {
        dialog = new Dialog(activity, R.style.dialog);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.alivc_dialog_success);
        findAllViews();
    }

    public void show() {
        // The width is recomputed from the default display on each show; for a 1080-pixel-wide
        // display it becomes 864.
        WindowManager m = dialog.getWindow().getWindowManager();
        Display d = m.getDefaultDisplay();  //为获取屏幕宽、高
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();  //获取对话框当前的参数值
        p.width = (int) (d.getWidth() * 0.8F);    //宽度设置为屏幕的0.8
        dialog.getWindow().setAttributes(p);     //设置生效

        // Any exception from showing or scheduling is swallowed, and in that case no auto-dismiss
        // is posted.
        try {
            dialog.show();
            dialog.getWindow().getDecorView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, 5000);
        } catch (Exception e) {
        }
    }

    public void dismiss() {
        dialog.dismiss();
    }

    private void findAllViews() {
    }
}
