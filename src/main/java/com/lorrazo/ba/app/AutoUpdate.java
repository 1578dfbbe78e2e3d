/*
 * Checks a server for a newer app version and leads the user from a notice dialog to an APK
 * download and install. Update info comes either from the auto-login loader (autoLogin) or from a
 * direct request (requestVersionInfo). It waits in the static pendingInfo until
 * showNewVersionDialog takes it. checkVersionOnStart forces a blocking check when the saved
 * minimum version is above the running one; otherwise it registers pendingCallback so auto-login
 * results reach the activity. The cancel buttons of the new-version, mobile-data and download
 * dialogs lead to showForceUpdateDialog. ApkDownloader holds download state shared by
 * DownloadThread, its handler and the dialog listeners.
 */
package com.lorrazo.ba.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;

import com.lorrazo.ba.ctact.AppUrlParserIntf;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CvDataLoader;
import com.lorrazo.ba.login.AutoLoginDataLoader;

import java.io.File;
import java.util.Map;

public class AutoUpdate {
	/**
	 * Read only after the storage check passes, so a browser download still needs mounted storage
	 * and more than 32 MB free.
	 */
	public static boolean useBrowser = false;	//如果为true，下载更新包时全部使用浏览器打开，如果为false，则自己控制下载更新包后自动安装

	/**
	 * Update info from the last successful check; null means none is waiting. showNewVersionDialog
	 * reads and clears it, so each result is shown at most once.
	 */
	private static Map<String,Object> pendingInfo = null;
	/**
	 * Set by checkVersionOnStart while auto-login is running; every auto-login outcome clears it,
	 * so it fires at most once.
	 */
	private static AutoLoginCallback pendingCallback = null;
	/**
	 * Clears earlier update info before starting the loader, so a stale map is not shown when the
	 * new result arrives.
	 */
	public static void autoLogin() {
		pendingInfo = null;
		AutoLoginDataLoader.start(new CtDataLoader.OnCtDataEvent(){
			@Override
			public void onDataLoaded(CtDataLoader dl) {
				// UPDATEINFO in the response carries the update info; when it is missing, the
				// saved minimum version is erased so the next start does not force a check.
				pendingInfo = DataUtils.toMap(dl.dataMap.get("UPDATEINFO"));
				if(pendingInfo==null)
					UserApp.getInstance().setAppParam("APP_CONFIG.VERSION_CHECK.MINVER", null);
				// Shows the dialog only if an activity is waiting; otherwise the map stays in
				// pendingInfo for checkVersionOnStart to pick up later.
				if(pendingInfo!=null && pendingCallback!=null)
					pendingCallback.onReady();
				pendingCallback = null;
			}

			@Override
			public void onDataError(String errorMessage) {
				pendingCallback = null;
			}

			@Override
			public void onDataCanceled() {
				pendingCallback = null;
			}

			@Override
			public void afterFetchData() {

			}

		});
	}
	/**
	 * Runs at activity start. Example: a saved minimum of 2.0 and a running 1.5 give 1.5 < 2.0, so
	 * a non-cancelable check runs and nothing else happens here.
	 */
	public static void checkVersionOnStart(final Activity activity) {
		String minVerS = UserApp.getInstance().getAppParam("APP_CONFIG.VERSION_CHECK.MINVER", null);
		if(minVerS!=null) {
			double minVer = DataUtils.toDouble(minVerS);
			double curVer = DataUtils.toDouble(UserApp.getAppVersion());
			if(curVer < minVer) {
				requestVersionInfo(activity,false,true);
				return;
			}
		}
		// While auto-login is still loading, registers a callback that shows the dialog later, but
		// only if the app is in the foreground and the activity is not finishing.
		if(AutoLoginDataLoader.isActive()) {
			pendingCallback = new AutoLoginCallback() {
				@Override
				public void onReady() {
					if(!UserApp.isInBackground()&&!activity.isFinishing()&&pendingInfo!=null)
						showNewVersionDialog(activity);
				}
			};
		}
		// With no loader running no callback can fire, so one left over from an earlier activity
		// is dropped.
		if(AutoLoginDataLoader.isActive()==false)
			pendingCallback = null;
		// Covers auto-login finishing before this activity started.
		if(pendingInfo!=null) showNewVersionDialog(activity);
	}
	/**
	 * User-triggered check: progress is shown and cancelable, so an error ends in a toast rather
	 * than the blocking error dialog.
	 */
	public static void checkVersionManually(final Activity activity) {
		requestVersionInfo(activity,true,true);
	}

    /**
     * progressCancelable false marks a forced check, and a load error then opens showCheckError,
     * which offers only retry or exit. With showProgress false, errors are ignored and an empty
     * result shows nothing.
     */
    public static void requestVersionInfo(final Activity activity,final boolean progressCancelable, final boolean showProgress) {
        CvDataLoader cvdl = new CvDataLoader();
        cvdl.baServerUrl = UserApp.getServerUrl();
        cvdl.init(activity, UserApp.compatVersion);
        cvdl.showProgress = showProgress;
        cvdl.progressCancelable = progressCancelable;
        cvdl.loadingTitle = UserApp.getStringResourceOrDefault("ba_autoupdate_check_new_version", "版本检测");
        cvdl.loadingMessage = UserApp.getStringResourceOrDefault("ba_autoupdate_checking_new_version", "正在检测版本更新...");
        // Sends app type, current version, channel and device id as extra parameters; only the
        // device model is URL-encoded.
        cvdl.extraParams = "&addparam=P_APPTYPE:" + UserApp.getAliasAppType() + "&addparam=P_CURVER:" + UserApp.getAppVersion()
                + "&addparam=P_MARKET:" + UserApp.getChannel()
                + "&addparam=P_DEVID:" + UserApp.getInstance().getDeviceId2()
                + "&addparam=P_DEVINFO:" + NetUtil.urlEncode(UserApp.getInstance().getDeviceModel());
        cvdl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

            @Override
            public void onDataError(String errorMessage) {
                // Silent checks drop errors without any message.
                if (showProgress == false) return;
                if (progressCancelable)
                    UserApp.showShortToast(activity,
                            UserApp.formatStringResource("ba_autoupdate_check_new_version_error_msg", "检测版本出错: %s", errorMessage));
                else {
                    // The minimum version saved earlier is read only to show it in the error text.
                    String minVerS = UserApp.getInstance().getAppParam("APP_CONFIG.VERSION_CHECK.MINVER", null);

                    String errMsg = UserApp.formatStringResource("ba_autoupdate_check_new_version_error_but_force_update",
                            "检测版本出错: %s\n\n提示：您目前使用的程序版本太旧，无法继续使用。如果现在不更新则程序将自动退出，您可以在下次启动时再进行更新。\n\n当前版本：%s\n要求最低版本：%s",
                            errorMessage, UserApp.getAppVersion(), minVerS);

                    showCheckError(activity, errMsg);
                }
            }

            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                // Replaces any pending info with this result; without UPDATEINFO the app counts as
                // up to date.
                pendingInfo = DataUtils.toMap(dataLoader.dataMap.get("UPDATEINFO"));
                if (pendingInfo == null) {
                    if (showProgress)
                        showAlreadyLatest(activity);
                    return;
                }
                showNewVersionDialog(activity);
            }

            @Override
            public void onDataCanceled() {
            }

            @Override
            public void afterFetchData() {

            }
        });
        cvdl.loadData(1);
    }


	/**
	 * Takes pendingInfo and clears it before showing anything, so a repeated call cannot show the
	 * same dialog twice.
	 */
	private static void showNewVersionDialog(final Activity activity) {
		if(pendingInfo==null) return;
		final Map<String, Object> info = pendingInfo;
		pendingInfo = null;

		String minVerS = DataUtils.toStr(info.get("MINVER"));
		// Saves the server's minimum version for checkVersionOnStart on the next launch.
		UserApp.getInstance().setAppParam("APP_CONFIG.VERSION_CHECK.MINVER", minVerS);

		String newVer = DataUtils.toStr(info.get("VERSIONSTR"));
		double newVers = DataUtils.toDouble(newVer);
		double curVers = DataUtils.toDouble(UserApp.getAppVersion());
		// Example: running 3.1 with server 3.0 gives 3.1 > 3.0, so the already-latest notice is
		// shown instead. Equal versions, or a new version that is not positive, still show the
		// dialog.
		if(newVers>0&&curVers>newVers) {
			showAlreadyLatest(activity);
			return;
		}

		String msg = UserApp.formatStringResource("ba_autoupdate_new_version_found_info"
				,"当前版本：%s\n最新版本：%s\n\n%s",UserApp.getAppVersion(),newVer,DataUtils.toStr(info.get("DESCRIB")));
		AlertDialog.Builder alert= UserApp.createAlertBuilder(activity);
		// Not cancelable, so the user must choose download or cancel; cancel then checks whether
		// the version is below the minimum.
		alert.setCancelable(false);
		alert.setTitle(UserApp.getStringResourceOrDefault("ba_autoupdate_new_version_found_title", "发现新版本"))
				.setMessage(msg)
				.setPositiveButton(UserApp.getStringResourceOrDefault("ba_autoupdate_download_new_version", "下载新版本"),
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								startDownloadOrConfirm(activity,info);
							}
						})
				.setNegativeButton(UserApp.getStringResource("ba_btn_cancel"),
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								showForceUpdateDialog(activity, info);
							}
						});
		UserApp.showDialog(alert.create());

	}
	/**
	 * On Wi-Fi the download starts at once; on any other network type the user is asked first
	 * because of data charges.
	 */
	private static void startDownloadOrConfirm(final Activity activity,final Map<String, Object> info) {
		String nettype = NetUtil.getNetworkType(activity);
		if("wifi".equals(nettype)) {
			ApkDownloader task = new ApkDownloader();
			// checkStorage shows its own toast on failure, so nothing more is done here.
			if(ApkDownloader.checkStorage(activity)) {
				task.apkUrl = DataUtils.toStr(info.get("UPDATEURL"));
				// Opens the URL in the browser and skips the built-in downloader and progress
				// dialog.
				if(useBrowser) {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(task.apkUrl)));
					return;
				}
				// The name is the app type alias, an underscore and the current version; for
				// example, type T at 2.1 gives T_2.1.apk.
				task.apkFileName = UserApp.getAliasAppType()+"_"+UserApp.getAppVersion()+".apk";
				task.context = activity;
				ProgressDialog dlgprog = UserApp.getInstance().createProgressDialogWithMsg(activity,"[FOR:AUTO_UPDATE_DOWNLOAD]");
				dlgprog.setTitle(UserApp.getStringResourceOrDefault("ba_autoupdate_downloading_new_version_title","正在下载"));
				dlgprog.setMessage(UserApp.getStringResourceOrDefault("ba_autoupdate_downloading_new_version_msg","请稍等..."));
				dlgprog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				DownloadCancelListener btnCancelp = new DownloadCancelListener(task, activity, info);
				dlgprog.setButton(UserApp.getStringResourceOrDefault("ba_autoupdate_downloading_new_version_btn_cancel","取消下载"), btnCancelp);
				// progressDialog and canceled must be set before the thread starts, because the
				// thread and the handler read them.
				task.progressDialog = dlgprog;
				task.canceled = false;
				task.progressDialog.setCancelable(true);
				// Pressing back while downloading sets canceled through DownloadKeyListener.
				task.progressDialog.setOnKeyListener(new DownloadKeyListener(task));
				UserApp.showDialog(task.progressDialog);
				task.downloadThread = new DownloadThread(task, activity);
				task.downloadThread.start();
			}
		}
		else {
			AlertDialog.Builder alert= UserApp.createAlertBuilder(activity);
			alert.setCancelable(false);
			alert.setTitle(UserApp.getStringResourceOrDefault("ba_autoupdate_download_new_version", "下载新版本"))
					.setMessage(UserApp.getStringResourceOrDefault("ba_autoupdate_confirm_download_new_version_without_wifi"
							,"警告：在手机数据网络下下载新版本将消耗手机数据流量，建议切换到WIFI网络进行下载。继续在手机数据网络下下载将会产生流量费用，是否仍要继续下载？"))
					.setPositiveButton(UserApp.getStringResourceOrDefault("ba_autoupdate_continue_download_without_wifi", "继续下载"),
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Same download start as the Wi-Fi branch, once the user
									// accepts mobile data use.
									ApkDownloader task = new ApkDownloader();
									if(ApkDownloader.checkStorage(activity)) {
										task.apkUrl = DataUtils.toStr(info.get("UPDATEURL"));
										if(useBrowser) {
											activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(task.apkUrl)));
											return;
										}
										task.apkFileName = UserApp.getAliasAppType()+"_"+UserApp.getAppVersion()+".apk";
										task.context = activity;
										ProgressDialog dlgprog = UserApp.getInstance().createProgressDialogWithMsg(activity,"[FOR:AUTO_UPDATE_DOWNLOAD]");
										dlgprog.setTitle(UserApp.getStringResourceOrDefault("ba_autoupdate_downloading_new_version_title","正在下载"));
										dlgprog.setMessage(UserApp.getStringResourceOrDefault("ba_autoupdate_downloading_new_version_msg","请稍等..."));
										dlgprog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
										DownloadCancelListener btnCancelp = new DownloadCancelListener(task, activity, info);
										dlgprog.setButton(UserApp.getStringResourceOrDefault("ba_autoupdate_downloading_new_version_btn_cancel","取消下载"), btnCancelp);
										task.progressDialog = dlgprog;
										task.canceled = false;
										task.progressDialog.setCancelable(true);
										task.progressDialog.setOnKeyListener(new DownloadKeyListener(task));
										UserApp.showDialog(task.progressDialog);
										task.downloadThread = new DownloadThread(task, activity);
										task.downloadThread.start();
									}

								}
							})
					.setNegativeButton(UserApp.getStringResource("ba_btn_cancel"),
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									showForceUpdateDialog(activity, info);
								}
							});
			UserApp.showDialog(alert.create());
		}
	}

	/**
	 * Blocks only when MINVER is present and the running version is below it, e.g. running 1.5
	 * with MINVER 2.0; at 2.0 or higher it returns silently. The exit button finishes only the
	 * given activity.
	 */
	static void showForceUpdateDialog(final Activity activity, final Map<String, Object> info) {
		String minVerS = DataUtils.toStr(info.get("MINVER"));
		if(minVerS==null||minVerS.length()==0) return;
		
		double minVer = DataUtils.toDouble(minVerS);
		double curVer = DataUtils.toDouble(UserApp.getAppVersion());
		if(curVer>=minVer) return;
		
		String newVer = DataUtils.toStr(info.get("VERSIONSTR"));
		String msg = UserApp.formatStringResource("ba_autoupdate_app_version_too_old_tip",
					"提示：您目前使用的程序版本太旧，无法继续使用。如果现在不更新则程序将自动退出，您可以在下次启动时再进行更新。\n\n当前版本：%s\n要求最低版本：%s\n最新版本：%s\n\n%s",
					UserApp.getAppVersion(),minVerS,newVer,DataUtils.toStr(info.get("DESCRIB")));
		
		AlertDialog.Builder alert= UserApp.createAlertBuilder(activity);
		alert.setTitle(UserApp.getStringResourceOrDefault("ba_autoupdate_check_new_version", "版本检测"));
		alert.setMessage(msg);
		alert.setCancelable(false);
		alert.setPositiveButton(UserApp.getStringResourceOrDefault("ba_autoupdate_download_new_version", "下载新版本"),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface di, int which) {
								startDownloadOrConfirm(activity,info);
							}
						}).setNegativeButton(UserApp.getStringResourceOrDefault("ba_autoupdate_check_new_version_error_btn_exit_app", "退出程序"),
								new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										activity.finish();
									}
								});
		UserApp.showDialog(alert.create());
	}
	/**
	 * Plain notice with an OK button, used for an empty check result and when the running version
	 * is newer than the server's.
	 */
	private static void showAlreadyLatest(Context context) {
		AlertDialog.Builder alert= UserApp.createAlertBuilder(context);
		alert.setTitle(UserApp.getStringResourceOrDefault("ba_autoupdate_check_new_version", "版本检测"));
		alert.setMessage(UserApp.formatStringResource("ba_autoupdate_is_already_latest_version", "已经是最新版本(%s)，无需更新！", UserApp.getAppVersion()));
		alert.setPositiveButton(UserApp.getStringResource("ba_btn_ok"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						UserApp.dismissDialog(dialog);
					}
				});
		UserApp.showDialog(alert.create());
	}
	/**
	 * Not cancelable: the user must retry the forced check or leave the activity; retry repeats it
	 * with the same non-cancelable settings.
	 */
	private static void showCheckError(final Activity activity,String errMsg) {
		AlertDialog.Builder alert= UserApp.createAlertBuilder(activity);
		alert.setTitle(UserApp.getStringResourceOrDefault("ba_autoupdate_check_new_version_error_title", "版本检测出错"));
		alert.setMessage(errMsg);
		alert.setCancelable(false);
		alert.setPositiveButton(UserApp.getStringResourceOrDefault("ba_autoupdate_check_new_version_error_btn_try_again", "再试一次"),
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface di, int which) {
							requestVersionInfo(activity,false,true);
						}
					}).setNegativeButton(UserApp.getStringResourceOrDefault("ba_autoupdate_check_new_version_error_btn_exit_app", "退出程序"),
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									activity.finish();
								}
							});
		
		UserApp.showDialog(alert.create());
	}

	private static interface AutoLoginCallback {
		void onReady();
	}
	/**
	 * Routes app URLs to auto-login or a manual version check.
	 */
	public static class AutoUpdateUrlParser implements AppUrlParserIntf {
		@Override
		public boolean isMyUrl(String url) {
			// Each test trims first, so leading or trailing spaces still match; a null url throws.
			if(url.trim().startsWith("app://auto_login/"))
				return true;
			if(url.trim().startsWith("app://check_new_version/"))
				return true;
			if(url.trim().startsWith("cmd://check_new_version/"))
				return true;
			return false;
		}
		@Override
		public boolean gotoUrl(Context context, String url) {
			// Check URLs cast context to Activity, so callers must pass an Activity for those.
			if(!isMyUrl(url)) return false;
			url = url.trim();
			if(url.startsWith("app://auto_login/"))
				autoLogin();
			else if(url.startsWith("app://check_new_version/")
					||url.startsWith("cmd://check_new_version/")) {
				checkVersionManually((Activity)context);
			}
			return true;
		}
		@Override
		public String getParserName() {
			return "AutoUpdateUrlParser";
		}
		@Override
		public String getDescribe() {
			return "自动登录检查新版本URL";
		}
		@Override
		public String getUrlProtocol() {
			// Reports only the auto-login prefix, although isMyUrl also accepts the two check
			// prefixes.
			return "app://auto_login/";
		}
		@Override
		public String getSampleUrl() {
			return "app://auto_login/";
		}
	}
	

	/**
	 * State of one download: DownloadThread writes sizes and the file, the handler updates the
	 * progress dialog, and the listeners set canceled.
	 */
	static class ApkDownloader {
		String apkUrl;
		String apkFileName;
		/**
		 * Subdirectory of UserApp.getBaFilesDir() where the APK is saved.
		 */
		String downloadDirName = "example_download";
		int totalBytes;
		int downloadedBytes;
		File apkFile;
		public Thread downloadThread;
		boolean canceled = false;
		ProgressDialog progressDialog;
		private Context context;
		/**
		 * Built without a Looper, so it runs on the thread that creates the downloader, here the
		 * UI thread from a dialog click; this lets the download thread change the dialog through
		 * messages.
		 */
		Handler handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				// Codes: 0 sets the maximum, 1 the progress, 2 closes the dialog, 3 reports a
				// cancel. Sizes are in kilobytes: 5,242,880 bytes gives a maximum of 5120, and an
				// unknown length of -1 gives 0.
				switch(msg.what){
				case 0:
					progressDialog.setMax(totalBytes/1024);
					break;
				case 1:
					progressDialog.setProgress(downloadedBytes/1024);
					break;
				case 2:
					UserApp.dismissDialog(progressDialog);
					break;
				//下载被取消
				case 3:
					// The dialog may already be closed after a back-key cancel, so it is checked
					// and any error is caught.
					try {
						if (progressDialog != null && progressDialog.isShowing())
							UserApp.dismissDialog(progressDialog);
					} catch (Throwable e) {
						e.printStackTrace();
					}
					UserApp.showShortToast(context, UserApp.getStringResourceOrDefault("ba_autoupdate_downloading_new_version_canceled", "下载被取消，请及时更新最新版本！"));
					break;
				}
				super.handleMessage(msg);
			}

		};	
		/**
		 * Requires mounted external storage and more than 32 MB free; each failure shows its own
		 * toast.
		 */
		public static boolean checkStorage(Context context) {
			if(!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED))
			{
				UserApp.showShortToast(context, UserApp.getStringResourceOrDefault("ba_autoupdate_sdcard_not_found", "SD卡不可用，检查是否存在SD卡。或者检查USB连接方式是否为磁盘驱动器方式。"));
				return false;
			}
			File file=Environment.getExternalStorageDirectory();//得到SD卡的根目录
			StatFs statFs=new StatFs(file.getPath());
			long size=statFs.getBlockSize();//得到每格所占的字节数
			long number=statFs.getAvailableBlocks();//得到可用的总格数
			// Example: 4096-byte blocks times 8192 free blocks is 33,554,432 bytes, exactly 32 MB,
			// which fails the strictly-greater test below.
			long totalSize=size*number;//相乘得到手机可用的总空间大小
			Log.e("手机可用空间",totalSize+"");

			if(totalSize>(32*1024*1024))
				return true;
			else
			{
				UserApp.showShortToast(context, UserApp.getStringResourceOrDefault("ba_autoupdate_insufficient_disk_space", "存贮空间不足，请卸载一些应用释放存贮空间！"));
				return false;
			}
		}
		/**
		 * Private, so instances are built only within AutoUpdate.
		 */
		private ApkDownloader()
		{

		}
		/**
		 * Posts the code to the handler, so the dialog changes on the handler's thread rather than
		 * the download thread.
		 */
		public void sendProgressMessage(int messageId)
		{
			Message msg = new Message();
			msg.what = messageId;
			handler.sendMessage(msg);
		}
	}
	
}
