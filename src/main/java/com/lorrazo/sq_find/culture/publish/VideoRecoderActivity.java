package com.lorrazo.sq_find.culture.publish;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.lorrazo.sq_find.R;

/**
 * Stand-in for the camera video recorder (a device this build has no access to): a plain screen
 * that records nothing and goes back with RESULT_CANCELED, so the publish screen reports that no
 * video was got.
 */
public class VideoRecoderActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_video_recorder);
		setResult(RESULT_CANCELED);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
