/*
 * Downloads and installs an application update described by a map with UPDATEURL, APPNAME, MINVER,
 * VERSIONSTR and DESCRIB keys. confirmAndDownload starts a Downloader at once on Wi-Fi, or after a
 * warning dialog on other networks. The Downloader checks free storage, then either opens the URL
 * in a browser or streams the APK on a background thread, posting progress to a handler that
 * drives a progress dialog, and finally launches the package installer. Cancelling runs
 * checkVersion, which forces an update-or-exit choice below MINVER. The static updateInfo and
 * updateCallback are shared with UpdateCheckerLoadListener.
 */
package com.lorrazo.sq_common.util;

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
import android.view.KeyEvent;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class UpdateChecker
{
    /**
     * When true, download hands the URL to a browser instead of fetching the APK in the app.
     */
    public static boolean useBrowser = false;

    /**
     * Written by UpdateCheckerLoadListener from the UPDATEINFO part of a server response; the
     * callback is cleared there after each load, cancel or error.
     */
    static Map<String,Object> updateInfo = null;
    static UpdateCallback updateCallback = null;

    /**
     * 询问用户是否下载该apk
     */
    public static void confirmAndDownload(final Activity activity, final Map<String, Object> data)
    {
        // Only the exact type string "wifi" skips the mobile-data warning; any other value,
        // including null, shows the dialog.
        if("wifi".equals(NetUtil.getNetworkType(activity)))
        {
            new Downloader().download(activity,data);
        }
        else
        {
            // 提示用户
            AlertDialog.Builder downloadDialog = UserApp.createAlertBuilder(activity);
            downloadDialog.setCancelable(false);
            downloadDialog.setTitle("下载应用");
            final String msg = "警告：在手机数据网络下下载新版本将消耗手机数据流量，建议切换到WIFI网络进行下载。继续在手机数据网络下下载将会产生流量费用，是否仍要继续下载？";
            downloadDialog.setMessage(msg)
                    .setPositiveButton("继续下载", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // A fresh Downloader is created for each confirmed download, so each
                            // attempt has its own cancel flag, dialog and thread.
                            new Downloader().download(activity,data);
                        }
                    })
                    .setNegativeButton("取消",null);
            UserApp.showDialog(downloadDialog.create());
        }

    }

    /**
     * Holds the state of one download: byte counters written by the download thread and read by
     * the handler, a cancel flag set from dialog callbacks and checked by the read loop, and the
     * target file used later for installing.
     */
    private static class Downloader
    {
        private int downloadedSize;
        private int totalSize;
        private String fileName;
        private String dirName = "netted_download";
        private ProgressDialog progressDialog;
        private boolean cancelled = false;
        private File apkFile;
        private String url;
        private Context context;

        public Thread downloadThread;

        private void download(final Activity activity, final Map<String,Object> data)
        {
            // 检查存储空间大小
            if(!checkStorage(activity)) return;

            // Storage is checked before the browser branch too, so a device low on space gets a
            // toast and no download either way.
            url = DataUtils.toStr(data.get("UPDATEURL"));

            if (useBrowser)
            {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return;
            }

            // The file name comes straight from APPNAME; the canonical-path check in the thread
            // rejects names that would leave the download directory.
            fileName = DataUtils.toStr(data.get("APPNAME")) + ".apk";

            context = activity;

            progressDialog = UserApp.getInstance().createProgressDialogWithMsg(activity,"下载");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);

            progressDialog.setTitle(UserApp.getStringResourceOrDefault("ba_autoupdate_downloading_new_version_title","正在下载"));
            progressDialog.setMessage(UserApp.getStringResourceOrDefault("ba_autoupdate_downloading_new_version_msg","请稍等..."));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The cancel button runs checkVersion first, so a user below MINVER is offered the
            // forced-update dialog again; it then stops the read loop and posts state 3 to dismiss
            // the dialog and show a toast.
            DialogInterface.OnClickListener cancLst = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    checkVersion(activity, data);
                    cancelled = true;
                    Message m = new Message();
                    m.what = 3;
                    handler.sendMessage(m);
                }
            };
            progressDialog.setButton(UserApp.getStringResourceOrDefault("ba_autoupdate_downloading_new_version_btn_cancel", "取消下载"), cancLst);

            cancelled = false;
            // Cancelable is set back to true after the false above, so back can dismiss the dialog
            // while outside touches still do nothing.
            progressDialog.setCancelable(true);

            // 监听返回键并停止下载
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                    // Back stops the download without running checkVersion, unlike the cancel
                    // button; returning false lets the dialog handle the key as well.
                    if (i == KeyEvent.KEYCODE_BACK)
                    {  // 支持返回键取消下载
                        cancelled = true;
                        sendState(3);
                    }
                    return false;
                }
            });

            // 显示下载进度框
            UserApp.showDialog(progressDialog);

            // 开始下载线程
            downloadThread = new Thread()
            {
                public void run() {
                    try {
                        URL url2 = new URL(url);
                        HttpURLConnection conn = (HttpURLConnection) url2.openConnection();
                        conn.setRequestMethod("GET");
                        conn.setConnectTimeout(8000);//设置超时时间
                        //获取到文件的大小
                        InputStream is = conn.getInputStream();
                        // getContentLength is -1 when the server gives no length, which makes the
                        // dialog maximum -1/1024 = 0 in state 0.
                        totalSize = conn.getContentLength();
                        if (is == null) {
                            progressDialog.cancel();
                        } else {
                            if (Environment.getExternalStorageState().equals(
                                    Environment.MEDIA_MOUNTED)) {
                                apkFile = new File(UserApp.getBaFilesDir() + File.separator + dirName);
                                if (!apkFile.exists()) {
                                    apkFile.mkdir();
                                }

                                File downloadDir = apkFile;
                                apkFile = new File(UserApp.getBaFilesDir() + File.separator +  dirName, fileName);
                                // A name such as "../x.apk" resolves outside netted_download and
                                // is refused before any file is written; the IOException reaches
                                // the catch below and reports failure.
                                if (!apkFile.getCanonicalPath().startsWith(downloadDir.getCanonicalPath() + File.separator)) {
                                    throw new IOException("Invalid file name: " + fileName);
                                }
                                if (!apkFile.exists()) {
                                    apkFile.createNewFile();
                                }

                                FileOutputStream fos = new FileOutputStream(apkFile);
                                int count = 0;
                                downloadedSize = 0;
                                // State 0 sets the dialog maximum in KB before the first chunk's
                                // progress is posted.
                                sendState(0);
                                //缓存
                                byte buf[] = new byte[1024];
                                int numread = 0;

                                // cancelled is checked before each 1 KB read, so a cancel takes
                                // effect within one chunk; whatever was read is still flushed and
                                // closed.
                                while (!cancelled && ((numread = is.read(buf)) != -1))
                                {
                                    //写入到文件中
                                    fos.write(buf, 0, numread);
                                    count += numread;
                                    downloadedSize = count;
                                    sendState(1);
                                }//点击取消按钮
                                fos.flush();
                                fos.close();

                                // Install runs only for an uncancelled read that reached end of
                                // stream; a cancelled download leaves its partial file on disk.
                                if (!cancelled) {
                                    sendState(2);
                                    finishDownload(activity, progressDialog, fileName);
                                }
                                is.close();
                            } else {
                                progressDialog.cancel();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any exception, including a connect that runs past the 8 second timeout
                        // or a rejected file name, cancels the dialog and shows a failure toast.
                        progressDialog.cancel();
                        UserApp.showShortToast(context, UserApp.getStringResourceOrDefault("ba_autoupdate_download_new_version_failed", "下载新版本失败，请稍后重试！"));
                        Log.d("DownUtil", String.valueOf(e.getMessage()));
                    } finally {
                        if(downloadThread != null && downloadThread != Thread.currentThread())
                            try {
                                downloadThread.join();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                    }
                }
            };
            downloadThread.start();
        }

        public static boolean checkStorage(Context context)
        {
            // Free space is measured on the primary external storage as available blocks times
            // block size.
            boolean sdCardExist = Environment.getExternalStorageState()
                    .equals(Environment.MEDIA_MOUNTED);// 判断sd卡是否存在
            if (sdCardExist) {
                File sdDir = Environment.getExternalStorageDirectory();
                StatFs sf = new StatFs(sdDir.getPath());
                long blockSize = sf.getBlockSize();
                long blockCount = sf.getAvailableBlocks();
                long availCount = blockCount * blockSize;

                Log.e("手机可用空间", ""+availCount);
                // 小于空间阈值
                if(availCount <=  32 * 1024 * 1024)
                {
                    // At or below 32 MB, that is 33,554,432 bytes, the download is refused with a
                    // toast.
                    UserApp.showShortToast(context,UserApp.getStringResourceOrDefault("ba_autoupdate_insufficient_disk_space", "存贮空间不足，请卸载一些应用释放存贮空间！"));
                    return false;
                }
                else
                    return true;
            }
            else {
                // Without mounted external storage no download is attempted.
                UserApp.showShortToast(context,UserApp.getStringResourceOrDefault("ba_autoupdate_sdcard_not_found", "SD卡不可用，检查是否存在SD卡。或者检查USB连接方式是否为磁盘驱动器方式。"));
                return false;
            }
        }

        public void sendState(int s)
        {
            Message m = new Message();
            m.what = s;
            handler.sendMessage(m);
        }

        /**
         * Built with the default constructor, the handler runs on the looper of the thread that
         * creates this Downloader, so dialog updates posted from the download thread happen there;
         * the codes are 0 start, 1 progress, 2 done, 3 cancelled.
         */
        private Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0: // start
                        progressDialog.setMax(totalSize/1024);
                        break;
                    case 1: // downloading
                        // Progress is in KB to match the maximum: 1,048,576 bytes downloaded of
                        // 5,242,880 shows 1024 of 5120.
                        progressDialog.setProgress(downloadedSize/1024);
                        break;
                    case 2: // done
                        UserApp.dismissDialog(progressDialog);
                        break;
                    case 3: // cancelled
                        try {
                            // Back lets the dialog dismiss itself before state 3 arrives, so
                            // dismissal is skipped when it is no longer showing, and any error
                            // from it is only logged.
                            if (progressDialog != null && progressDialog.isShowing())
                                UserApp.dismissDialog(progressDialog);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        UserApp.showShortToast(context, "下载被取消");
                }
                super.handleMessage(msg);
            }

        };

        private void finishDownload(Context context, ProgressDialog progressDialog, String mFileName) {
            // 取消下载对话框显示
            if(progressDialog!=null && progressDialog.isShowing()){
                UserApp.dismissDialog(progressDialog);
            }
            installApk(context,mFileName);
        }

        private void installApk(Context context, String mFileName){
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The intent points at the file the thread wrote, as a file URI, and is started from
            // the application context, which needs FLAG_ACTIVITY_NEW_TASK.
            intent.setDataAndType(Uri.fromFile(apkFile),
                "application/vnd.android.package-archive");
            UserApp.getInstance().startActivity(intent);
        }
    };

    private static void checkVersion(final Activity activity, final Map<String,Object> data)
    {
        final String minver = DataUtils.toStr(data.get("MINVER"));
        // Without MINVER no minimum is enforced and nothing is shown.
        if(minver == null || minver.length() == 0) return;

        final double lowver = DataUtils.toDouble(minver);
        final double curver = DataUtils.toDouble(UserApp.getAppVersion());
        if(curver >= lowver) return;

        String versionStr = DataUtils.toStr(data.get("VERSIONSTR"));
        final String msg = UserApp.formatStringResource("ba_autoupdate_app_version_too_old_tip",
                "提示：您目前使用的程序版本太旧，无法继续使用。如果现在不更新则程序将自动退出，您可以在下次启动时再进行更新。\n\n当前版本：%s\n要求最低版本：%s\n最新版本：%s\n\n%s",
                UserApp.getAppVersion(),minver,versionStr,DataUtils.toStr(data.get("DESCRIB")));

        final AlertDialog.Builder builder = UserApp.createAlertBuilder(activity);
        builder.setTitle(UserApp.getStringResourceOrDefault("ba_autoupdate_check_new_version","版本检测"));
        builder.setMessage(msg);
        // Not cancelable: the user must either start the download again or close the activity.
        builder.setCancelable(false);
        builder.setPositiveButton(UserApp.getStringResourceOrDefault("ba_autoupdate_download_new_version", "下载新版本"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                confirmAndDownload(activity, data);
            }
        }).setNegativeButton(UserApp.getStringResourceOrDefault("ba_autoupdate_check_new_version_error_btn_exit_app", "退出程序"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
        UserApp.showDialog(builder.create());
    }

    /**
     * Run by UpdateCheckerLoadListener once update info has arrived.
     */
    interface UpdateCallback
    {
        void onChecked();
    }
}
