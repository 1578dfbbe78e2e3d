package com.lorrazo.sq_life.zyservice;

import android.os.Bundle;

import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_life.microaction.SqMicroActionListActivity;

/**
 * "微心愿": the micro-action list (pageType 0: all, with likes and the add button) under the
 * title the route passes.
 */
public class HumbleWishListActivity extends SqMicroActionListActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = getIntent().getStringExtra("title");
		CtActEnvHelper.setViewValue(this, "middle_title", title == null || title.length() == 0 ? "微心愿" : title);
	}
}
