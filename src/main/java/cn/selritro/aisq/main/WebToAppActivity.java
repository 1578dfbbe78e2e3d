/*
 * Reads the URL this activity was opened with and pulls an embedded click URL out of it. It first
 * tries the app_click_url query parameter and, failing that, takes the raw text after an
 * _APP_CLICK_URL= marker. Any URL it finds is opened through UserApp, and the activity then closes
 * without showing a screen of its own.
 */
package cn.selritro.aisq.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;

public class WebToAppActivity extends Activity {
	CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new WebUrlExecEvent(this);

	protected void onCreate(Bundle savedInstanceState) { 
		 super.onCreate(savedInstanceState);
		 
		 Intent it = this.getIntent();
		 String sUrl = it.getDataString();
		 // the embedded click URL is handed over to UserApp
		 String sAuUrl = NetUtil.getUrlParam(sUrl, "app_click_url");
		 if (sAuUrl == null || sAuUrl.length() == 0) {
			 int p = sUrl.indexOf("_APP_CLICK_URL=");
			 if (p>0)
				 sAuUrl = sUrl.substring(p+"_APP_CLICK_URL=".length());
		 }
		 if (sAuUrl != null && sAuUrl.length()>0) {
			 UserApp.gotoUrlWithContext(WebToAppActivity.this, sAuUrl);
		 }
		 // Finishes in every case, so nothing is shown even when no URL is found.
		 WebToAppActivity.this.finish();
	 }
}
