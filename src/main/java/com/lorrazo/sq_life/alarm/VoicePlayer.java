package com.lorrazo.sq_life.alarm;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.lorrazo.chatvoice.VoiceInfo;

/**
 * Plays one voice file at a time. While it plays, the progress bar shows the position and the
 * voice's playing flag is set; a new play or stop() ends the previous one. Callable from any
 * thread (the download threads call it): the work runs on the main thread.
 */
public class VoicePlayer {
	private static final Handler handler = new Handler(Looper.getMainLooper());
	private static MediaPlayer player;
	private static VoiceInfo curVoice;
	private static ProgressBar curBar;
	private static View curView;

	public static void play(final VoiceInfo voice, final String path, final View view, final ProgressBar bar) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			handler.post(new Runnable() {
				public void run() {
					play(voice, path, view, bar);
				}
			});
			return;
		}
		stop();
		MediaPlayer mp = new MediaPlayer();
		try {
			mp.setDataSource(path);
			mp.prepare();
		} catch (Exception e) {
			mp.release();
			return;
		}
		player = mp;
		curVoice = voice;
		curBar = bar;
		curView = view;
		if (voice != null) voice.setPlay(true);
		if (view != null) view.setSelected(true);
		if (bar != null) {
			bar.setMax(Math.max(1, mp.getDuration()));
			bar.setProgress(0);
			bar.setVisibility(View.VISIBLE);
		}
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer m) {
				stop();
			}
		});
		mp.start();
		handler.post(progress);
	}

	private static final Runnable progress = new Runnable() {
		public void run() {
			if (player == null) return;
			if (curBar != null) curBar.setProgress(player.getCurrentPosition());
			handler.postDelayed(this, 200);
		}
	};

	public static void stop() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			handler.post(new Runnable() {
				public void run() {
					stop();
				}
			});
			return;
		}
		handler.removeCallbacks(progress);
		if (player != null) {
			try {
				player.stop();
			} catch (IllegalStateException e) {
				// never started
			}
			player.release();
			player = null;
		}
		if (curVoice != null) curVoice.setPlay(false);
		if (curBar != null) curBar.setProgress(0);
		if (curView != null) curView.setSelected(false);
		curVoice = null;
		curBar = null;
		curView = null;
	}
}
