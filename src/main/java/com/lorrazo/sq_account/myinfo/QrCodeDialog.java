/*
 * Shows the current user's QR code image, loaded from the server, in a centered dialog sized from
 * the screen width; the context must be an Activity, because onCreate casts it.
 */
package com.lorrazo.sq_account.myinfo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.wisq_account.R;

public class QrCodeDialog extends Dialog{
    private Context context;
    private int screenWidth;
    public QrCodeDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The width is read once at construction and used later in onCreate.
        screenWidth = wm.getDefaultDisplay().getWidth();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dlg_myqrcode, null);
        this.setContentView(view);
        CtActEnvHelper.createCtTagUIEx((Activity) context,view,null,null);
        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // The dialog is 200 px narrower than the screen and as tall as the screen is wide, so a
        // 1080 px screen gives 880 by 1080.
        lp.width = screenWidth-200;
        lp.height = screenWidth;
        window.setGravity(Gravity.CENTER);
        window.setAttributes(lp);
        ImageView ewm =(ImageView) findViewById(R.id.ewm);
        // The image URL fixes itemId at 1 and adds the current user id.
        String imgUrl = UserApp.getCurrentBaseUrl()+"ct/utf8cv.nx?dataType=json&cvId=11627&itemId="+1+"&userId="+UserApp.getInstance().getUserId();
        CtWebImageLoader.loadImageUrlToView(context,ewm,imgUrl);
    }
}
