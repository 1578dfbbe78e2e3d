/*
 * Pressing back on the download dialog sets the canceled flag and posts code 3.
 */
package com.lorrazo.ba.app;

import android.content.DialogInterface;
import android.view.KeyEvent;

class DownloadKeyListener implements DialogInterface.OnKeyListener{
	private AutoUpdate.ApkDownloader downloader;

	DownloadKeyListener(AutoUpdate.ApkDownloader downloader)
	{
		this.downloader=downloader;
	}
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			downloader.canceled = true;
			downloader.sendProgressMessage(3);
		}

		// Returning false lets the dialog handle the key too, so it still closes.
		return false;
	}

}
