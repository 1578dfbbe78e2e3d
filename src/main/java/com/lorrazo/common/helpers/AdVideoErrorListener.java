package com.lorrazo.common.helpers;

import android.media.MediaPlayer;
import android.view.View;

/**
 * A notice's video that cannot play is hidden; the bar goes on with the next notice.
 */
class AdVideoErrorListener implements MediaPlayer.OnErrorListener {
	private NotifyBar n;

	AdVideoErrorListener(NotifyBar notifyBar) {
		n = notifyBar;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (n.adVideoView != null)
			n.adVideoView.setVisibility(View.GONE);
		n.handler.removeMessages(8001);
		n.handler.sendEmptyMessage(8001);
		return true;
	}
}
