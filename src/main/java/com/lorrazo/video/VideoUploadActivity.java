/*
 * Lets the user publish a recorded video. On start it reads the video path from the launching
 * intent, grabs a frame as a cover, writes that frame to a JPEG and requests temporary upload
 * credentials over HTTP. When the upload command arrives, upload checks the category, cover, title
 * and credentials, hands the video and cover to the VOD upload client, and shows progress in a
 * text view through a main-thread Handler. A successful upload triggers submitVideoInfo, which
 * posts the form fields plus the returned video id and cover URL to the app server. The uploading
 * flag blocks a second start until a failure or a server result clears it, and the activity
 * lifecycle pauses, resumes and releases the shared upload client.
 */
package com.lorrazo.video;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.sdk.android.vod.upload.VODSVideoUploadCallback;
import com.alibaba.sdk.android.vod.upload.VODSVideoUploadClient;
import com.alibaba.sdk.android.vod.upload.VODSVideoUploadClientImpl;
import com.alibaba.sdk.android.vod.upload.common.utils.StringUtil;
import com.alibaba.sdk.android.vod.upload.model.SvideoInfo;
import com.alibaba.sdk.android.vod.upload.session.VodHttpClientConfig;
import com.alibaba.sdk.android.vod.upload.session.VodSessionCreateInfo;
import com.alibaba.sdk.android.vodupload_demo.c.b;
import com.aliyun.vod.common.httpfinal.QupaiHttpFinal;
import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_common.activity.BottomMenuDialog;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_daren.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoUploadActivity extends Activity {
    /**
     * Starts as the local path of the saved cover JPEG; onUploadSucceed replaces it with the image
     * URL the SDK returns, which submitVideoInfo then posts.
     */
    private String coverUrl;
    private EditText descEdit, titleEdit;
    private TextView typeView, progressText;
    private ImageView coverView;
    private String videoPath;
    private b permissionChecker;
    /**
     * Assigned only in onUploadSucceed, so it is null until an upload finishes.
     */
    private String videoId;
    /**
     * Category id chosen in the bottom menu; upload refuses to start while it is empty.
     */
    private String typeId;
    VODSVideoUploadClient uploadClient;
    /**
     * Passed as the request ID of the upload session; nothing here assigns it, so it stays null.
     */
    private String extraData = null;
    /**
     * The four credential fields are written on an OkHttp worker thread in fetchStsToken and read
     * on the main thread in upload, which returns without a message while any of them is empty.
     */
    String accessKeyId;
    String accessKeySecret;
    String securityToken;
    String expiration;
    /**
     * Set once the SDK reports expired credentials, so every later credential response is pushed
     * into the running client; it is never cleared.
     */
    private boolean stsRefreshed = false;
    /**
     * Holds a whole percentage as a float, so 25 is displayed as "25.0".
     */
    private float uploadProgress = 0;
    /**
     * Boxed Boolean, unboxed by the !uploading check in handleCmdUrl; it is true from the start of
     * upload until a failure callback or a server result resets it.
     */
    private Boolean uploading = false;
    long uploadStartTime = 0;
    private OkHttpClient httpClient;

    /**
     * Receives URLs raised by the tag UI built in onCreate and returns handleCmdUrl's answer on
     * whether the URL was consumed.
     */
    CtActEnvHelper.OnCtViewUrlExecEvent viewUrlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity ctx, View view, String url) {
            return handleCmdUrl(view, url);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_video_upload);
        CtActEnvHelper.createCtTagUI(this, null, viewUrlExecListener);
        QupaiHttpFinal.getInstance().initOkHttpFinal();
        // Client used only for the credential request; its verifier accepts a certificate host
        // name only when it equals the one fixed string.
        httpClient = new OkHttpClient.Builder()
                .hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String s, SSLSession sslSession) {
                        boolean ret = "demo-vod.cn-shanghai.aliyuncs.com".equals(s);
                        return ret;
                    }
                })
                .build();

        // Order matters: the path must be read before prepareCover, initViews must find coverView
        // and create uploadClient first, and httpClient must exist before prepareCover starts
        // fetchStsToken.
        loadVideoPath();
        initViews();
        bindListeners();
        prepareCover();
    }

    private void loadVideoPath() {
        videoPath = getIntent().getStringExtra("videoPath");
    }

    private void prepareCover() {
        Bitmap bitmap = extractFrame(videoPath);
        coverView.setImageBitmap(bitmap);
        // If the folder exists but no frame could be extracted, the bitmap is null, compress
        // throws, this catch swallows the exception and fetchStsToken never runs, so the
        // credentials stay null and upload returns silently.
        try {
            String url = saveBitmap(bitmap, System.currentTimeMillis() + ".jpg");
            coverUrl = url;
            fetchStsToken();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String saveBitmap(Bitmap bitmap, String bitName) throws Exception {
        File file = null;
        String fileName = null;
        // App-specific pictures directory; it is null when external storage is unavailable, in
        // which case no file is written and the empty string is returned.
        File pictureFolder = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (pictureFolder != null) {
            if (!pictureFolder.exists()) {
                pictureFolder.mkdirs();
            }

            fileName = pictureFolder + "/" + bitName + ".jpg";
            file = new File(fileName);


            FileOutputStream out = new FileOutputStream(file);


            try {
                // Quality 100 is the highest JPEG setting; the finally block closes the stream
                // even if compress or flush throws, and the exception still reaches the caller.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            } finally {
                out.close();
            }

            return fileName;
        }
        return "";

    }

    /**
     * Returns a representative frame of the video, or null when the path cannot be opened or
     * decoded; both exception types are only logged.
     */
    public Bitmap extractFrame(String path) {
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        try {
            media.setDataSource(path);
            bitmap = media.getFrameAtTime();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                // Releasing in finally frees the retriever's native resources on success and on
                // failure alike.
                media.release();
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
            }
        }
        Log.v("bitmap", "bitmap=" + bitmap);
        return bitmap;
    }


    /**
     * Returns true when the URL was handled here; upload is ignored while one is already running,
     * so a repeated tap does not start a second session.
     */
    private boolean handleCmdUrl(View view, String url) {
        if (url.startsWith("cmd://upload/")) {
            if (!uploading)
                upload();
            return true;
        } else if (url.startsWith("cmd://return/")) {
            showExitDialog();
            return true;
        }
        return false;
    }

    /**
     * Both the back key and the return command go through this dialog; only the confirm button
     * finishes the activity, and cancel just dismisses it.
     */
    private void showExitDialog() {
        UserApp.showDialog(UserApp.createAlertBuilder(this)
                .setTitle("提示")
                .setMessage("确定要退出当前页面")
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton("取消", null)
                .create());
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * Checks run in a fixed order and stop at the first missing item: category, cover, title, then
     * credentials. The credential check has no toast because the credentials arrive asynchronously
     * from fetchStsToken.
     */
    public void upload() {
        if (TextUtils.isEmpty(typeId)) {
            UserApp.showShortToast("请选择视频分类");
            return;
        }
        if (StringUtil.isEmpty(coverUrl)) {
            UserApp.showShortToast("视频封面为空");
            return;
        }
        if (StringUtil.isEmpty(titleEdit.getText().toString())) {
            UserApp.showShortToast("请输入视频标题");
            return;
        }
        if (StringUtil.isEmpty(accessKeyId)
                || StringUtil.isEmpty(accessKeySecret)
                || StringUtil.isEmpty(securityToken)
                || StringUtil.isEmpty(expiration)) {
            return;
        }

        // Allows up to two retries, with 15-second connect and socket timeouts, for the SDK's HTTP
        // requests.
        VodHttpClientConfig conf = VodHttpClientConfig.builder()
                .setMaxRetryCount(2)
                .setConnectionTimeout(15000)
                .setSocketTimeout(15000)
                .build();

        // The title sent to the SDK is the video's file name, e.g. /sdcard/v/clip.mp4 gives
        // clip.mp4; the typed title goes to the app server in submitVideoInfo.
        String title = new File(videoPath).getName();
        SvideoInfo vodInfo = new SvideoInfo();
        vodInfo.setTitle(title); // 设置标题
        vodInfo.setDesc("");
        vodInfo.setCateId(1);

        VodSessionCreateInfo param = new VodSessionCreateInfo.Builder()
                .setImagePath(coverUrl) //上传封面
                .setVideoPath(videoPath) //上传文件
                .setAccessKeyId(accessKeyId) //sts信息
                .setAccessKeySecret(accessKeySecret) //sts信息
                .setSecurityToken(securityToken)//sts信息
                .setRequestID(extraData)
                .setExpriedTime(expiration)//sts信息
                .setIsTranscode(true)
                .setSvideoInfo(vodInfo) //vod信息
                .setVodHttpClientConfig(conf) //上面配置的信息
                .build();

        // 开始上传
        progressText.setVisibility(View.VISIBLE);
        // Set before the SDK call so the guard in handleCmdUrl already sees it if the command
        // fires again.
        uploading = true;
        uploadClient.uploadWithVideoAndImg(param, new VODSVideoUploadCallback() {
            @Override
            public void onUploadSucceed(String videoId, String imageUrl) {
                Log.d("VideoUploadActivity", "onUploadSucceed" + "videoId:" + videoId + "imageUrl" + imageUrl);
                // The ids are stored here, and the server submit, which touches views and dialogs,
                // is posted with runOnUiThread rather than run on the callback's thread.
                VideoUploadActivity.this.videoId = videoId;
                VideoUploadActivity.this.coverUrl = imageUrl;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //submit video info
                        submitVideoInfo();
                    }
                });

            }

            @Override
            public void onUploadFailed(String code, String error) {
                Log.d("VideoUploadActivity", "onUploadFailed" + "code" + code + "message" + error);
                VideoUploadActivity.this.uploading = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressText.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onUploadProgress(long uploadedSize, long totalSize) {
                // Integer arithmetic floors the percentage: 512 of 2048 bytes gives 51200 / 2048 =
                // 25.
                long progress = uploadedSize * 100 / totalSize;
                Log.d("VideoUploadActivity", "onUploadProgress" + progress);
                uploadProgress = progress;
                // The Handler was created on the main thread, so the text update runs there and
                // not on the callback thread.
                progressHandler.sendEmptyMessage(0);
            }

            @Override
            public void onSTSTokenExpried() {
                Log.d("VideoUploadActivity", "onSTSTokenExpried");
                // Setting the flag first means the response handler in fetchStsToken passes the
                // new credentials to refreshSTSToken instead of only storing them.
                stsRefreshed = true;
                fetchStsToken();
            }
        });

    }

    /**
     * Creates and initializes the upload client before onResume can run, because onResume calls
     * resume on it.
     */
    private void initViews() {

        descEdit = (EditText) findViewById(R.id.publish_desc);
        titleEdit = (EditText) findViewById(R.id.publish_title);
        typeView = (TextView) findViewById(R.id.publish_type);
        progressText = (TextView) findViewById(R.id.progress_text);
        progressText.setVisibility(View.GONE);
        coverView = (ImageView) findViewById(R.id.iv_cover);

        uploadClient = new VODSVideoUploadClientImpl(this.getApplicationContext());
        uploadClient.init();
        permissionChecker = new b(this);
        // One callback resumes the upload client and the other pauses it; the resume path checks
        // for null, the pause path does not.
        permissionChecker.a(new b.b_2() {
            @Override
            public void a(boolean missAllPermission) {
                if (uploadClient != null)
                    uploadClient.resume();
            }

            @Override
            public void a() {
                uploadClient.pause();
            }
        });
        permissionChecker.a();
    }


    private void bindListeners() {
        typeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCategories();
            }
        });
    }

    /**
     * Each tap on the category view loads the list again from the server.
     */
    private void loadCategories() {
        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(final CtDataLoader dataLoader) {
                // The list is read only when the response contains the column-name key, and the
                // dialog opens only for a non-empty list; otherwise nothing is shown.
                if (dataLoader.dataMap.containsKey("colNameList")) {
                    List<Map<String, Object>> bjItems = DataUtils.getMapList(dataLoader.dataMap, null, "itemList", "colNameList");
                    if (bjItems != null && bjItems.size() > 0) {
                        // Copied into a final local list so the selection callback can index it by
                        // the position the dialog reports.
                        final List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
                        items.addAll(bjItems);
                        BottomMenuDialog dialog = new BottomMenuDialog(VideoUploadActivity.this, items, "名称");
                        dialog.setOnItemSelectedListener(new BottomMenuDialog.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(int position) {
                                // Concatenation with "" turns any value into text, e.g. an ID of
                                // 12 becomes "12".
                                typeId = "" + items.get(position).get("ID");
                                typeView.setText("" + items.get(position).get("名称"));
                            }
                        });
                        UserApp.showDialog(dialog);
                    }
                }
            }

            @Override
            public void onDataError(String errMsg) {
                UserApp.showDialogMessage(VideoUploadActivity.this, "错误", errMsg);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast("获取数据操作中止");
            }

            @Override
            public void afterFetchData() {

            }
        });
        dataLoader.showProgress = true;
        dataLoader.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/cvt.nx?cvtId=17624&isWM=1&isPub=1";
        dataLoader.cacheExpireTm = 0;
        dataLoader.init(this, 1);
        dataLoader.loadData();
    }


    /**
     * Created while the activity is constructed on the main thread, so its messages run there;
     * only what 0 changes the view, showing the last stored uploadProgress.
     */
    Handler progressHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    progressText.setText("正在上传"+uploadProgress+"%");
                    break;
            }
            return false;
        }
    });

    /**
     * Runs from prepareCover and again on expiry; the request is enqueued, so the response arrives
     * on an OkHttp worker thread and writes the credential fields there.
     */
    public void fetchStsToken() {
        Request request = new Request.Builder()
                .url(UserApp.getCurrentBaseUrl() + "getstsuserinfo.nx?BusinessType=vodai&TerminalType=andorid&DeviceModel=" + android.os.Build.MODEL + "&UUID=" + android.os.Build.ID + "&AppVersion=1.0.0")
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UserApp.showShortToast("获取上传凭证失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody durl = response.body();
                // A non-2xx status closes the response and throws, which ends the callback without
                // updating any credential.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                } else {
                    Headers responseHeaders = response.headers();
                    for (int i = 0, size = responseHeaders.size(); i < size; i++) {
                        System.out.println(responseHeaders.name(i) + ": " + responseHeaders.value(i));
                    }
                    try {
                        // optString yields an empty string for a missing key, so an incomplete
                        // reply stores empty credentials rather than throwing.
                        JSONObject jsonObj = new JSONObject(durl.string());
                        accessKeyId = jsonObj.optString("accessKeyId");
                        accessKeySecret = jsonObj.optString("accessKeySecret");
                        securityToken = jsonObj.optString("securityToken");
                        expiration = jsonObj.optString("expiration");
                        // This happens only after an expiry notice; the first fetch just stores
                        // the values for upload to read.
                        if (stsRefreshed)
                            uploadClient.refreshSTSToken(accessKeyId, accessKeySecret, securityToken, expiration);
                        progressHandler.sendEmptyMessage(1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        //调用接口以便SDK继续上传任务
        uploadClient.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        //调用接口以便SDK暂停上传任务
        uploadClient.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 停止并释放SDK
        uploadClient.release();
    }

    /**
     * Runs on the main thread after the SDK succeeds and sends, in one post, the typed title and
     * description, the SDK's video id and cover URL, the user and organization ids, and the chosen
     * category.
     */
    private void submitVideoInfo() {
        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(final CtDataLoader dataLoader) {
                // A result code of "0" is treated as success; any other code clears the flag and
                // hides the progress text without a message, so the user can tap upload again.
                if (dataLoader.resultCode.equals("0")) {
                    VideoUploadActivity.this.uploading = false;
                    progressText.setVisibility(View.GONE);
                    UserApp.showShortToast(VideoUploadActivity.this, "上传成功！");
                    // Increments the update counter keyed by the current user, e.g. user 42 gives
                    // "DARENLIST_42", then navigates to the main activity.
                    UserApp.getInstance().incDataUpdateCounter("DARENLIST_"+UserApp.getInstance().getUserId());
                    UserApp.gotoUrlWithContext(VideoUploadActivity.this, "act://cn.selritro.aisq.main.MainActivity/"
                    );
                } else {
                    VideoUploadActivity.this.uploading = false;
                    progressText.setVisibility(View.GONE);
                }
            }

            @Override
            public void onDataError(String errMsg) {
                UserApp.showDialogMessage(VideoUploadActivity.this, "错误", errMsg);
                VideoUploadActivity.this.uploading = false;
                progressText.setVisibility(View.GONE);
            }

            @Override
            public void onDataCanceled() {
                // Cancelling only clears the flag and leaves the progress text visible.
                VideoUploadActivity.this.uploading = false;
            }

            @Override
            public void afterFetchData() {

            }
        });
        dataLoader.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=711126&ctAction=NewAndSave";

        Map<String, Object> postParams = new HashMap<String, Object>();

        postParams.put("main.视频名称", titleEdit.getText().toString().trim());
        postParams.put("main.阿里云视频编号", videoId);
        postParams.put("main.视频封面链接", coverUrl);
        postParams.put("main.视频内容介绍", descEdit.getText().toString().trim());
        postParams.put("addparam_userId", UserApp.getInstance().getUserId());
        postParams.put("addparam_QID", OrgStore.getCurSqPId());
        postParams.put("addparam_SQID", OrgStore.getCurXqId());
        postParams.put("addparam_typeId", typeId);
        dataLoader.postParams = postParams;
        dataLoader.init(this, 1);
        dataLoader.loadData();
    }
}
