package com.lorrazo.weixun.photo;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

/**
 * Lets the user pick one picture from the gallery; the picked picture's Uri goes to pickListener.
 * The owner passes its successful activity results to handleResult.
 */
public class PhotoPicker {
	public static final int REQUEST_PICK_PHOTO = 10101;

	public interface PhotoPickListener {
		void onPhotoPicked(android.net.Uri uri);
	}

	public PhotoPickListener pickListener;
	private final Activity activity;

	public PhotoPicker(Activity activity) {
		this.activity = activity;
	}

	public void choosePhoto() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		activity.startActivityForResult(intent, REQUEST_PICK_PHOTO);
	}

	/** True when the result was a picked picture (handed to pickListener). */
	public boolean handleResult(int requestCode, Intent data) {
		if (requestCode != REQUEST_PICK_PHOTO || data == null || data.getData() == null) return false;
		if (pickListener != null) pickListener.onPhotoPicked(data.getData());
		return true;
	}
}
