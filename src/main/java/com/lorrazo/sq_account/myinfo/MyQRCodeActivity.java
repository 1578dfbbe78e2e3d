/*
 * Shows the user's QR code image. After the shared helper builds the screen and its title, it
 * builds an image URL carrying the current user ID. It hands that URL to the web image loader for
 * the qr_image view.
 */
package com.lorrazo.sq_account.myinfo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.lorrazo.account.R;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtWebImageLoader;

public class MyQRCodeActivity extends Activity {
	
	private ImageView qrImage;
	
	CtActEnvHelper.OnCtViewUrlExecEvent viewUrlEvent = new QRCodeUrlExecEvent(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_qrcode);
		CtActEnvHelper.createCtTagUI(this, null, viewUrlEvent);
		CtActEnvHelper.setViewValue(this, "middle_title", "我的二维码");
		qrImage = (ImageView)findViewById(R.id.qr_image);
		String url = UserApp.getBaseUrl() + "/ct/utf8cv.nx?dataType=json&cvId=11627&itemId=1&userId=" + UserApp.getInstance().getUserId();
		CtWebImageLoader.loadImageUrlToView(this, qrImage, url);
	}
}
