/*
 * Downloads the APK on a background thread and starts its installation. It opens a connection to
 * apkUrl and copies the stream into a file under the app files directory in 1 KB chunks. While
 * copying, it posts progress codes through the downloader's handler and stops early once canceled
 * is set. A finished download goes to the custom install command or the system package installer;
 * failures cancel the progress dialog and show a toast.
 */
package com.lorrazo.ba.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

class DownloadThread extends Thread
{
	private AutoUpdate.ApkDownloader downloader;
	private final Activity activity;

	DownloadThread(AutoUpdate.ApkDownloader task, Activity a)
	{
		super();
		activity=a;
		this.downloader=task;
	}

	public void run() {
		try
		{
			HttpURLConnection conn = null;
			InputStream is = null;
			try {
				Map<String,Object> rp = new HashMap<String, Object>();
				rp.put("RESPONSE.NEED_HTTP_CONN", "1");
				// The result is cast to HttpURLConnection; null ends the thread after cancelling
				// the dialog.
				conn = (HttpURLConnection)NetUtil.request(downloader.apkUrl, null, rp,UserApp.getInstance(),true);
				if(conn==null) {
					Log.d("DownUtil","down failed via HttpURLConnection is null for "+downloader.apkUrl);
					downloader.progressDialog.cancel();
					return;
				}
				// This is -1 when the server sends no length, and the handler then sets a maximum
				// of 0.
				downloader.totalBytes = conn.getContentLength();
				is = conn.getInputStream();
				if (is == null) {
					downloader.progressDialog.cancel();
					return;
				}

				if(Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED))
				{
					// Creates the download directory with mkdir, which makes only one level,
					// before the file inside it.
					downloader.apkFile = new File(UserApp.getBaFilesDir() + File.separator
							+ downloader.downloadDirName);
					if(!downloader.apkFile.exists()){
						downloader.apkFile.mkdir();
					}
					downloader.apkFile = new File(UserApp.getBaFilesDir() + File.separator
							+ downloader.downloadDirName, downloader.apkFileName);
					if(!downloader.apkFile.exists()){
						downloader.apkFile.createNewFile();
					}
					// Opening the stream truncates any APK left by an earlier download with the
					// same name.
					FileOutputStream fos = new FileOutputStream(downloader.apkFile);
					try {

					int count = 0;
					byte[] buffer = new byte[1024];
					downloader.downloadedBytes = 0;
					downloader.sendProgressMessage(0);
					// canceled is checked once per chunk, so a cancel takes effect after the
					// current read returns.
					while (!downloader.canceled)
					{
						int numread = is.read(buffer);
						count += numread;
						if (numread == -1) {
							break;
						}
						fos.write(buffer, 0, numread);
						downloader.downloadedBytes = count;
						downloader.sendProgressMessage(1);
					}
					fos.flush();
					} finally {
						fos.close();
					}
					// A canceled download skips installation, and the partial file stays on disk.
					if (!downloader.canceled)
					{
						downloader.sendProgressMessage(2);
						//取消进度框
						if (downloader.progressDialog != null && downloader.progressDialog.isShowing())
							UserApp.dismissDialog(downloader.progressDialog);
						//安装apk
						String customInst = UserApp.getInstance().callCustomCommand(activity, "AUTO_UPDATE_APK_INSTALL", downloader.apkFile.getAbsolutePath(), null);
						boolean canceled = (customInst!=null&&"[CANCELED]".equals(customInst));
						if(!canceled) {
							Intent i = new Intent(Intent.ACTION_VIEW);
							// Needed because the intent is started from the application context
							// rather than an activity.
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.setDataAndType(Uri.fromFile(downloader.apkFile),"application/vnd.android.package-archive");
							UserApp.getInstance().startActivity(i);
						}
					}

					is.close();
				}
				else
				{

					downloader.progressDialog.cancel();
				}
				return;
			} catch (Exception e) {
				e.printStackTrace();
				if (downloader.progressDialog != null)
					downloader.progressDialog.cancel();
				UserApp.showShortToast(activity, UserApp.getStringResourceOrDefault("ba_autoupdate_download_new_version_failed", "下载新版本失败，请稍后重试！"));
				Log.d("DownUtil", String.valueOf(e.getMessage()));
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception ignored) {
					}
				}
				if (conn != null)
					conn.disconnect();
			}
		}
		finally {
			// Joins only when downloadThread is a different thread, since a thread cannot join
			// itself.
			if(downloader.downloadThread!=null && downloader.downloadThread!=Thread.currentThread()) {
				try {
					downloader.downloadThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
	}
}
