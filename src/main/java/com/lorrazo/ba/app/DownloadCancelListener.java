/*
 * Cancel button of the download progress dialog: opens the force-update prompt, marks the download
 * canceled so DownloadThread leaves its read loop, and posts code 3 to close the dialog and show a
 * toast.
 */
package com.lorrazo.ba.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Message;

import java.util.Map;

class DownloadCancelListener implements DialogInterface.OnClickListener
{
	private AutoUpdate.ApkDownloader downloader;
	private final Activity activity;
	private final Map info;

	DownloadCancelListener(AutoUpdate.ApkDownloader task, Activity a,Map i)
	{
		downloader=task;
		activity=a;
		info=i;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		AutoUpdate.showForceUpdateDialog(activity,info);
		downloader.canceled = true;
		Message msg = new Message();
		msg.what = 3;
		downloader.handler.sendMessage(msg);
	}
}
