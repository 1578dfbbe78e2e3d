// Stand-in for the Aliyun VOD short-video upload client (the VOD service is not reachable here).
// It hands the files to the app's server stand-in instead: video and cover go to
// attachManager.nx (upload), then vodupload.nx?action=register records the video id with its play
// URL, so getvideourlbyid.nx knows it. Progress, success and failure reach the callback; pause()
// holds the upload until resume().
package com.alibaba.sdk.android.vod.upload;

import android.content.Context;

import com.alibaba.sdk.android.vod.upload.session.VodSessionCreateInfo;
import com.lorrazo.ba.app.UserApp;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class VODSVideoUploadClientImpl implements VODSVideoUploadClient {
    private final OkHttpClient http = new OkHttpClient();
    private boolean paused, released;

    public VODSVideoUploadClientImpl(Context context) {
    }

    @Override
    public void init() {
        released = false;
    }

    @Override
    public void uploadWithVideoAndImg(final VodSessionCreateInfo info, final VODSVideoUploadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File video = new File(info.getVideoPath());
                    if (!video.isFile()) {
                        callback.onUploadFailed("FileNotExist", "文件不存在: " + info.getVideoPath());
                        return;
                    }
                    String base = UserApp.getCurrentBaseUrl();
                    waitWhilePaused();
                    String videoId = upload(base, video);
                    // Unlike the SDK, which reports progress as the bytes go out, this stub
                    // reports it only once, with uploaded equal to total, after the whole video
                    // has been posted.
                    callback.onUploadProgress(video.length(), video.length());
                    String imageUrl = "";
                    if (info.getImagePath() != null && new File(info.getImagePath()).isFile())
                        imageUrl = base + "ctweixun.nx?action=getPic&picId=" + upload(base, new File(info.getImagePath()));
                    RequestBody form = new FormBody.Builder().add("videoId", videoId)
                            .add("videoUrl", base + "ctweixun.nx?action=getPic&picId=" + videoId)
                            .add("imageUrl", imageUrl).build();
                    post(base + "vodupload.nx?action=register", form);
                    if (!released) callback.onUploadSucceed(videoId, imageUrl);
                } catch (Exception e) {
                    callback.onUploadFailed("UploadFailed", String.valueOf(e.getMessage()));
                }
            }
        }).start();
    }

    private String upload(String base, File f) throws Exception {
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", f.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), f)).build();
        return post(base + "attachManager.nx?action=upload&command=init_upload&sessionId=vod&useInAjax=1", body).getString("ID");
    }

    private JSONObject post(String url, RequestBody body) throws Exception {
        Response r = http.newCall(new Request.Builder().url(url).post(body).build()).execute();
        try {
            JSONObject js = new JSONObject(r.body().string());
            if (!"0".equals(js.optString("resultCode"))) throw new IOException(js.optString("errorMsg"));
            return js;
        } finally {
            r.close();
        }
    }

    private synchronized void waitWhilePaused() throws InterruptedException {
        while (paused && !released) wait();
    }

    /**
     * The new credentials are ignored: this stub never uses STS credentials, so it never calls
     * onSTSTokenExpried.
     */
    @Override
    public void refreshSTSToken(String accessKeyId, String accessKeySecret, String securityToken, String expriedTime) {
    }

    @Override
    public synchronized void resume() {
        paused = false;
        notifyAll();
    }

    @Override
    public synchronized void pause() {
        // The pause is checked only once, before the video upload starts; unlike the SDK, an
        // upload already sending is not held.
        paused = true;
    }

    @Override
    public synchronized void release() {
        released = true;
        notifyAll();
    }
}
