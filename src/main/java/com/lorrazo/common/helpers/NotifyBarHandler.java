/*
 * Rotation loop: each 8001 message tries up to adList.size() ads in turn until showNextAd reports
 * true, then reposts itself after rotateIntervalMs.
 */
package com.lorrazo.common.helpers;

import android.os.Handler;
import android.os.Message;

class NotifyBarHandler extends Handler {
	private NotifyBar n;

	NotifyBarHandler(NotifyBar notifyBar) {
		n = notifyBar;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 8001) {
			//播放下一个
			try {
				if (n.adList != null) {
					//如果VideoView正在播放，等待播放结束
					if (n.adVideoView == null || !n.adVideoView.isPlaying()) {
						int loopCount = n.adList.size();
						for (int i=0; i<loopCount; i++) {
							boolean mediaReady = n.showNextAd();
							n.adIndex += 1;
							synchronized (n.adList) {
								if (n.adIndex > n.adList.size()-1)
									n.adIndex = 0;	
							}
							if (mediaReady)
								break;
						}
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			} 
			// Reposted even after an exception, so the loop runs until stopRotation removes it.
			n.handler.sendMessageDelayed(Message.obtain(n.handler, 8001), n.rotateIntervalMs);
		}
		super.handleMessage(msg);
	}
	
}
