package com.lorrazo.wisq_door;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.dortador.sdk.Consts;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows the door's temporary password that RamdonPasswordReceiver hands on, and until when it holds
 * (nothing when no deadline came).
 */
public class RamdonPasswordActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_random_password);
		String password = getIntent().getStringExtra(Consts.DORTADOR_RANDOM_PASSWORD);
		long deadline = getIntent().getLongExtra(Consts.DORTADOR_RANDOM_PASSWORD_DEADLINE, 0);
		((TextView) findViewById(R.id.tv_random_password)).setText(password);
		((TextView) findViewById(R.id.tv_password_deadline)).setText(deadline > 0
				? new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(deadline)) : "");
	}
}
