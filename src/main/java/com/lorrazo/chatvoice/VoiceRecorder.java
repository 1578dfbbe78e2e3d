package com.lorrazo.chatvoice;

import android.media.MediaRecorder;

import com.lorrazo.ba.app.UserApp;

import java.io.File;
import java.io.IOException;

/**
 * Records one AMR voice file at a time into bafiles/.record/. startRecord and stopRecord return
 * the time (ms) they ran, so the caller knows the recording's length.
 */
public class VoiceRecorder {
	private static MediaRecorder recorder;

	public static synchronized long startRecord(String fileName) throws IOException, IllegalStateException {
		stopQuietly();
		File dir = new File(UserApp.getBaFilesDir() + "/.record/");
		if (!dir.exists()) dir.mkdirs();
		MediaRecorder r = new MediaRecorder();
		boolean started = false;
		try {
			r.setAudioSource(MediaRecorder.AudioSource.MIC);
			r.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			r.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			r.setOutputFile(new File(dir, fileName).getAbsolutePath());
			r.prepare();
			r.start();
			started = true;
		} finally {
			if (!started) r.release();
		}
		recorder = r;
		return System.currentTimeMillis();
	}

	public static synchronized long stopRecord() {
		stopQuietly();
		return System.currentTimeMillis();
	}

	private static void stopQuietly() {
		if (recorder == null) return;
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// nothing was recorded
		}
		recorder.release();
		recorder = null;
	}
}
