/*
 * Runnable that loads the pending video ad url through CtWebFileLoader on a worker thread for
 * NotifyBar.
 */
package com.lorrazo.common.helpers;

import com.lorrazo.ba.ctact.CtWebFileLoader;

class AdVideoDownloadTask implements Runnable {
	private NotifyBar n;

	AdVideoDownloadTask(NotifyBar notifyBar) {
		n = notifyBar;
	}

	@Override
	public void run() {
		String url = NotifyBar.downloadingUrl;
		if (url == null) return;
		CtWebFileLoader cw = new CtWebFileLoader();
		cw.loadingMessage=null;
		cw.dontUseAsyncTask = true;
		cw.init(n.activity, null, url); 
		synchronized (NotifyBar.class) {
			// Reference comparison: the slot is cleared only if no other download has replaced
			// this url meanwhile.
			if (NotifyBar.downloadingUrl == url) NotifyBar.downloadingUrl = null;
		}
	}
	
}
