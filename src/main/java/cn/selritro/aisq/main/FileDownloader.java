/*
 * Downloads one file from a URL into a fixed folder on external storage and then opens it with a
 * view intent, or opens it at once if it is already there. start() checks that the target path
 * stays inside that folder, then either opens the file or shows a progress dialog that starts a
 * worker thread running downloadTask. The worker reads the body in 1024-byte chunks and sends
 * numbered messages (1 progress, 2 done, 3 failure, 4 text in errorMessage, 5 not found) to
 * messageHandler, which updates the dialog or shows toasts. The fields progressPercent,
 * sizeUnknown, errorMessage and cancelled are written by one side and read by the other.
 */
package cn.selritro.aisq.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.isq.view.R;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.util.CtRuntimeException;
import com.lorrazo.common.ui.TextProgressBar;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

public class FileDownloader {
	private String confirmPrompt = "下载该文件？";
	private boolean cancelled = false;
    // 下载路径
    private String savePath="";
    /**
     * Shared by every instance; savePath is this folder plus the file name, and isInSaveDir checks
     * paths against it.
     */
    private static final String saveDir = Environment.getExternalStorageDirectory().getAbsolutePath()+"/wisq/";
    private String fileName;
    private String fileExtension;
    // 下载Url
    private String downloadUrl="";
    private boolean sizeUnknown = false;
    String errorMessage = "";
    // 下载中的进度值
    private int progressPercent;

    private Context context;
    private Thread downloadThread;
    private Dialog progressDialog;
    private TextProgressBar progressBar;

    /**
     * A Handler made with no Looper argument binds to the Looper of the thread that creates the
     * instance, so this class must be built on a thread that has one; the UI work below then runs
     * there, not on the download thread.
     */
    private Handler messageHandler = new Handler(){
        public void handleMessage(Message msg){
            switch(msg.what){
                case 1:// 下载中
                	// When the size is unknown, progressPercent holds a byte count, so 5120 bytes
                	// shows "已下载5K" with the bar held full.
                	if (sizeUnknown) {
                		progressBar.setText("已下载" + (progressPercent / 1024) + "K");
                		progressBar.setProgress(100);
                		progressBar.invalidate();
                	} else {
                		progressBar.setText(progressPercent);
                		progressBar.setProgress(progressPercent);
                	}
                    break;
                case 2:// 下载完毕
                    if(progressDialog!=null){
                    	progressDialog.dismiss();
                    }
                    //判断文件是否存在
                    File apkFile=new File(savePath);
                    if(apkFile.exists()){
                        Uri dataUrl=null;
                        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
                            dataUrl=FileProvider.getUriForFile(UserApp.getInstance().getBaseContext(),"com.lorrazo.sq_common.fileProvider",apkFile);
                        }else {
                            dataUrl=Uri.fromFile(apkFile);
                        }
                        installApk(dataUrl);
                    }

                    break;
                case 3:// 下载出错
                    UserApp.showShortToast("对不起，文件下载失败");
                    break;
                case 4:// 错误消息
                    // errorMessage is set by the worker before it sends message 4, so the toast
                    // shows the latest text.
                    UserApp.showShortToast(errorMessage);
                    break;
                case 5://文件不存在的提示

                    UserApp.showShortToast("文件不存在,可能原文件已被删除");
                    break;

            }
        }
    };
    private Runnable downloadTask= new Runnable() {
        @Override
        public void run() {
        	HttpURLConnection hConn = null;
        	try {
        		UserApp.logDebug("url download file: " + downloadUrl);
        		Map<String, Object> ph = new HashMap<String, Object>();
        		ph.put("RESPONSE.NEED_HTTP_CONN", "1");
        		// The request is made with this option map and the result is cast to
        		// HttpURLConnection; a null result is turned into CtRuntimeException, which ends
        		// as message 5.
        		hConn = (HttpURLConnection) NetUtil.request(downloadUrl, null, ph, UserApp.getInstance(), true);
                if (hConn == null)
                	throw new CtRuntimeException("下载文件内容失败");
                int totalSize = hConn.getContentLength();
                InputStream inputStream = hConn.getInputStream();
                // getContentLength() returns -1 when the server sends no length; the download
                // still goes on, but progress is then counted in bytes.
                if (totalSize < 0) {
                	sizeUnknown = true;
                	errorMessage = "服务器未返回文件大小，但能继续下载，请耐心等待...";
                	messageHandler.sendEmptyMessage(4);
                }
                File dir = new File(saveDir);
                if(!dir.exists()){
                    dir.mkdirs();
                }
                if (!dir.canWrite()) {
                	errorMessage = "存储卡不可写,请检查存储卡权限!\r\n" + saveDir;
                	progressDialog.dismiss(); // 结束掉进度条对话框
                	messageHandler.sendEmptyMessage(4);
                	return;
                }
                File file = new File(saveDir);
                if(!file.exists()){
                    file.mkdirs();
                }
                FileOutputStream fos = new FileOutputStream(new File(savePath));
                try {
                byte[] buffer = new byte[1024];
                int downloadedSize=0;
                int bufsize = 0;
                do{
                    try {
                        bufsize = inputStream.read(buffer);
                    } catch (EOFException e) {
                        e.printStackTrace();
                        bufsize = 0;
                    }
                    // Percent example: with totalSize 2048, the first 1024-byte read gives 50 and
                    // the second gives 100.
                    downloadedSize += bufsize;
                    if (sizeUnknown) {
                        // 文件大小未知时记录已下载的字节数
                        progressPercent = downloadedSize;
                    } else {
                        progressPercent = (int) (((float)downloadedSize / (float)totalSize) * 100);
                    }
                    // 下载中
                    messageHandler.sendEmptyMessage(1);
                    // A read of -1 (end of stream) or 0 after an EOFException ends the loop and
                    // sends the done message that opens the file.
                    if(bufsize<=0){
                        // 下载完毕标志
                        messageHandler.sendEmptyMessage(2);
                        break;
                    }else{
                        fos.write(buffer,0, bufsize);
                    }
                    // cancelled is set by the dialog's cancel button and checked only after a
                    // chunk is written; the partial file is deleted and no done message is sent,
                    // so nothing is opened.
                    if (cancelled) {
                    	fos.close();
                    	new File(savePath).delete();
                    	break;
                    }
                }while (true);
                } finally {
                    fos.close();
                    inputStream.close();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                progressDialog.dismiss(); // 结束掉进度条对话框
                messageHandler.sendEmptyMessage(3);
            } catch (IOException e) {
                e.printStackTrace();
                progressDialog.dismiss(); // 结束掉进度条对话框
                messageHandler.sendEmptyMessage(3);
                // Only the I/O failure path deletes a partly written file before the next try.
                File file = new File(savePath);
                if(file.exists()){
                    file.delete();
                }
            } catch (CtRuntimeException e) {
                e.printStackTrace();
                progressDialog.dismiss(); // 结束掉进度条对话框
                messageHandler.sendEmptyMessage(5);
            }finally {
            	if (hConn != null) {
            		hConn.disconnect();
            		NetUtil.unregisterConnection(hConn);
            	}
            }
        }
    };
    /**
     * changeUrl true uses downloadUrl as given; false treats it as a path and puts the current
     * host URL in front of it.
     */
    public FileDownloader(Context context,String downloadUrl,String fileName,String fileExtension,boolean changeUrl){
        this.context=context;
        this.fileName=fileName;
        this.fileExtension=fileExtension;
        this.savePath=saveDir+ this.fileName;
        if(changeUrl){
            this.downloadUrl=downloadUrl;
        }else{
            String serverUrl=UserApp.getCurrentHostUrl();
            this.downloadUrl=serverUrl+downloadUrl;
        }
    }
    public void start(){
        showOrDownload();
    }
    private void showOrDownload(){
        //如果文件存在,开启activity,如果不存在,则进行下载
        File saveFile=new File(savePath);

        Log.i("saveFileName::",savePath);

        // fileName is joined onto the folder unchecked, so a name such as "../x" would point
        // outside it; such paths are refused with the failure toast.
        if(!isInSaveDir(saveFile)){
            UserApp.showShortToast("对不起，文件下载失败");
            return;
        }

        if(saveFile.exists()){
                Uri dataUrl=null;
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
                    dataUrl=FileProvider.getUriForFile(UserApp.getInstance().getApplicationContext(),"com.lorrazo.sq_common.fileProvider",saveFile);
                }else{
                    dataUrl=Uri.fromFile(saveFile);
                }
                installApk(dataUrl);
        }
        else{
            showProgressDialog();
        }
    }

    /**
     * Both paths are made canonical, so "..", "." and links are resolved first. The trailing
     * separator keeps a sibling folder such as "/wisq2/a" from matching the prefix "/wisq". Any
     * IOException while resolving counts as outside.
     */
    private static boolean isInSaveDir(File file){
        try {
            String base = new File(saveDir).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private void showProgressDialog(){
        AlertDialog.Builder builder=new AlertDialog.Builder(context);
        builder.setTitle("文件下载中.....");
        final LayoutInflater inflater=LayoutInflater.from(context);
        View v=inflater.inflate(R.layout.progress_updatesoft, null);
        progressBar =(TextProgressBar)v.findViewById(R.id.update_progress);
        builder.setView(v);
        // Cancel only sets the flag; the worker notices it after its next chunk.
        builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                cancelled = true;
            }
        });
        progressDialog=builder.create();
        progressDialog.show();
        // The thread starts after the dialog is shown, because the handler and worker use
        // progressBar and progressDialog.
        startDownloadThread();
    }

    private void startDownloadThread(){
        // 下载的主体body在线程里边执行
        downloadThread =new Thread(downloadTask);
        downloadThread.start();
    }
    /**
     *   打开已下载的文件
     */
    private void installApk(Uri dataUrl){
        Intent intent=new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // String.valueOf turns a null extension into "null", which then just finds no type.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(String.valueOf(fileExtension).toLowerCase());
        if (mimeType == null) {
            // Unknown extensions fall back to the Android package MIME type, so such files are
            // offered to the package installer.
            mimeType = "application/vnd.android.package-archive";
        }
        intent.setDataAndType(dataUrl, mimeType);

        // The intent is started from the application context, which is why FLAG_ACTIVITY_NEW_TASK
        // is added; the read-grant flag lets the receiving app open a content URI.
        UserApp.getInstance().getApplicationContext().startActivity(intent);
    }
}
