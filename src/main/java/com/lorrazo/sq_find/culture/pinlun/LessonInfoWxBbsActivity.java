package com.lorrazo.sq_find.culture.pinlun;

import android.app.Activity;
import android.os.Bundle;

import com.lorrazo.ba.app.UserApp;

/**
 * Comments of a lesson: a lesson's comments are the replies of its board post (extra "WXID"),
 * shown on that post's page (route viewwx).
 */
public class LessonInfoWxBbsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UserApp.gotoUrlWithContext(this, "act://viewwx/?itemId=" + getIntent().getStringExtra("WXID"));
		finish();
	}
}
