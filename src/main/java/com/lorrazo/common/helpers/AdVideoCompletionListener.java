package com.lorrazo.common.helpers;

import android.media.MediaPlayer;

/**
 * When a notice's video ends, the bar goes on to the next notice at once.
 */
class AdVideoCompletionListener implements MediaPlayer.OnCompletionListener {
	private NotifyBar n;

	AdVideoCompletionListener(NotifyBar notifyBar) {
		n = notifyBar;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		n.handler.removeMessages(8001);
		n.handler.sendEmptyMessage(8001);
	}
}
