/*
 * Downloads an audio file over HTTP into a record directory, then passes its path to
 * VoicePlayer.play. run gets a connection from NetUtil and streams the body into a file named
 * fileName. After each chunk it rewrites a companion ".txt" file with the running byte count. An
 * IOException deletes the partial file. The finally block closes every resource and disconnects,
 * then, holding the VoicePlayer.class lock, removes the progress file and either plays the file or
 * shows a toast.
 */
package com.lorrazo.sq_life.alarm;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.util.CtRuntimeException;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

public class AudioDownloadThread extends Thread {
    private String url;
    private String fileName;
    private ProgressBar progressBar;
    private TextView textView;

    public AudioDownloadThread(String fileName, String url, TextView textView, ProgressBar progressBar) {
        this.url = url;
        this.fileName = fileName;
        this.progressBar = progressBar;
        this.textView = textView;
    }

    /**
     * Builds the path under UserApp.getBaFilesDir() and creates the directory on first use. The
     * path ends in a slash because run appends fileName to it by plain concatenation when it
     * builds the playback path.
     */
    private String getRecordDir(){
        String dir = (UserApp.getBaFilesDir()+"/.record/");
        File f = new File(dir);
        if (!f.exists()) f.mkdirs();
        return dir;
    }

    /**
     * Accepts null because run may fail before a resource is opened. It logs a failed close
     * instead of throwing it, so the finally block still closes the remaining resources and
     * reaches the playback step.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {

        HttpURLConnection conn = null;
        InputStream inStream = null;
        RandomAccessFile cacheStream = null;
        RandomAccessFile tmpFile = null;
        try {
            Map<String, Object> reqPropsMap = new HashMap<String, Object>();
            reqPropsMap.put("RESPONSE.NEED_HTTP_CONN","1");
            // The extra boolean and the property map are passed to NetUtil.request as given. A
            // null result becomes a CtRuntimeException, which has its own catch, so the finally
            // block still runs and reports the outcome.
            conn = (HttpURLConnection) NetUtil.request(url, null, reqPropsMap, UserApp.getInstance(),true);
            if(null == conn) {
                throw new CtRuntimeException("下载文件内容失败");
            }

            // progress file holding the number of bytes downloaded so far
            File tmpFilePath = new File(getRecordDir(),fileName + ".txt");
            inStream = conn.getInputStream();
            File cacheFile = new File(getRecordDir(),fileName);
            cacheStream = new RandomAccessFile(cacheFile, "rw");
            // Writing starts at offset zero, so a file left by an earlier download is overwritten
            // from its start.
            cacheStream.seek(0);
            int readLen = 0;
            int dataCount = 0;

            byte[] temp = new byte[1024];

            while((readLen = inStream.read(temp)) != -1) {
                // The progress file is reopened for every chunk in "rwd" mode, which writes
                // content through to storage, and each write starts at offset zero. After chunks
                // of 1024 and 512 bytes it holds "1536". Because the count only grows, each new
                // number is at least as long as the old one and fully overwrites it.
                tmpFile = new RandomAccessFile(tmpFilePath, "rwd");

                cacheStream.write(temp, 0, readLen);
                dataCount += readLen;

                tmpFile.write(String.valueOf(dataCount).getBytes());

                tmpFile.close();
            }

            inStream.close();
            cacheStream.close();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // Deleting the partial file makes the existence check in the finally block fail, so
            // the user gets the toast and no playback is attempted.
            File file = new File(getRecordDir(),fileName);
            if (file.exists()){
                file.delete();
            }
        } catch (CtRuntimeException e) {
            e.printStackTrace();
        }finally {
            closeQuietly(tmpFile);
            closeQuietly(cacheStream);
            closeQuietly(inStream);
            if(null != conn) {
                conn.disconnect();
                NetUtil.unregisterConnection(conn);
            }

            // Any other code that synchronises on VoicePlayer.class waits while this thread clears
            // the progress marker and starts playback.
            synchronized (VoicePlayer.class) {
                new File(getRecordDir(), fileName + ".txt").delete();
                if (new File(getRecordDir(), fileName).exists()) {
                    try {
                        VoicePlayer.play(null, getRecordDir() + fileName, textView, progressBar);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // run executes on this background thread, so the toast is posted through the
                    // progress bar's view queue to reach the UI thread.
                    progressBar.post(new Runnable() {
                        public void run() {
                            UserApp.showShortToast("无法播放！");
                        }
                    });
                }
            }
        }
    }
}
