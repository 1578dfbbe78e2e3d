package com.lorrazo.sq_find.culture.publish;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.lorrazo.sq_find.R;

/**
 * Stand-in for the camera video recorder (a device this build has no access to): it hands the
 * recording to the device's camera app (MediaStore.ACTION_VIDEO_CAPTURE), as the picture forms ask
 * the camera for a photo, and returns what that answers to the publish screen: RESULT_OK with the
 * video's Uri, or the cancel, which the publish screen reports as no video got.
 */
public class VideoRecoderActivity extends Activity {

	private static final int REQUEST_VIDEO_CAPTURE = 1;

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
		if (savedInstanceState == null) startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), REQUEST_VIDEO_CAPTURE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		setResult(resultCode, data);
		finish();
	}
}
