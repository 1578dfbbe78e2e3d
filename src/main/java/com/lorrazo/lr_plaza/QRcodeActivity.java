package com.lorrazo.lr_plaza;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.lorrazo.account.R;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtWebImageLoader;

/**
 * An organisation's QR code (the qrcodeActivityName of OrgInfoActivity and OrgMemberListActivity,
 * opened with ?orgId=), shown as MyQRCodeActivity shows the user's: the code image the server draws
 * from the organisation's id, on the same layout.
 */
public class QRcodeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_qrcode);
		CtActEnvHelper.createCtTagUI(this, null, null);
		CtActEnvHelper.setViewValue(this, "middle_title", "组织二维码");
		String url = UserApp.getServerUrl() + "ct/utf8cv.nx?dataType=json&cvId=11628&itemId=1&orgId=" + getIntent().getStringExtra("orgId");
		CtWebImageLoader.loadImageUrlToView(this, (ImageView) findViewById(R.id.qr_image), url);
	}
}
