package com.lorrazo.sq_life.committee;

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
import com.aliyun.vod.common.httpfinal.QupaiHttpFinal;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_life.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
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

public class ElderVideoUploadActivity extends Activity {

    private String videoPath, coverUrl, videoId;
    private EditText nameEdit, ageEdit, addressEdit, descEdit;
    private TextView progressText;
    private ImageView coverImage;
    /**
     * These four credential fields are filled by fetchStsToken on an OkHttp thread. submitUpload
     * does nothing while any of them is empty.
     */
    String accessKeyId;
    String accessKeySecret;
    String securityToken;
    String expiration;
    /**
     * Set once the uploader reports an expired token. From then on every credential response is
     * also pushed into the uploader through refreshSTSToken. It is never reset.
     */
    private boolean stsRefreshed = false;
    /**
     * Whole-number percentage written by the upload progress callback and read by progressHandler
     * when it formats the text.
     */
    private float uploadProgress = 0;
    /**
     * True from the start of an upload until a failure or completion callback clears it.
     * handleCmdUrl ignores upload commands while it is set.
     */
    private Boolean uploading = false;
    private OkHttpClient okHttpClient;
    /**
     * Stays null in this code and is passed to the session builder as the request ID.
     */
    private String storageRegion = null;
    VODSVideoUploadClient uploader;
    private com.alibaba.sdk.android.vodupload_demo.c.b permissionHelper;
    long timestamp = 0L;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_eldervideo_upload);
        CtActEnvHelper.createCtTagUI(this,null,urlExecEvent);

        QupaiHttpFinal.getInstance().initOkHttpFinal();
        // The hostname verifier returns true only for the single host name compared below and
        // false for any other host.
        okHttpClient = new OkHttpClient.Builder()
                .hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hotname, SSLSession session) {

                        boolean ret = false;
                        if("demo-vod.cn-shanghai.aliyuncs.com".equals(hotname)) {
                            ret = true;
                        }
                        return ret;
                    }
                })
                .build();

        // The order matters here. initViews must create coverImage and uploader before
        // prepareCover shows the frame, and prepareCover's credential request uses the OkHttp
        // client built above.
        loadVideoPath();
        initViews();
        prepareCover();
    }

    private void loadVideoPath(){
        videoPath = getIntent().getStringExtra("videoPath");
    }

    /**
     * If no frame can be read, the bitmap is null and saveBitmap throws. The catch then leaves
     * coverUrl unset and skips fetchStsToken, so submitUpload later stops at the empty-cover
     * check.
     */
    private void prepareCover(){
        Bitmap bitmap = getVideoFrame(videoPath);
        coverImage.setImageBitmap(bitmap);
        try {
            coverUrl = saveBitmap(bitmap,System.currentTimeMillis()+".jpg");
            fetchStsToken();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compresses the bitmap to a JPEG at quality 100 in the app's external Pictures directory and
     * returns the path. ".jpg" is appended to the given name, so "123.jpg" is saved as
     * "123.jpg.jpg". If the directory is unavailable it returns an empty string, which
     * submitUpload treats as a missing cover.
     */
    public String saveBitmap(Bitmap b, String strFileName) throws Exception{
        File f = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        String path = "";
        if (f != null) {
            if (!f.exists()) {
                f.mkdirs();
            }
            path = f + "/" + strFileName + ".jpg";
            File file = new File(path);
            FileOutputStream fos = new FileOutputStream(file);
            try {
                b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
            } finally {
                fos.close();
            }
        }
        return path;
    }

    /**
     * getFrameAtTime with no argument lets the retriever choose a representative frame. Errors are
     * logged and null is returned. The retriever is released in every case.
     */
    public Bitmap getVideoFrame(String pPath) {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(pPath);
            bitmap = retriever.getFrameAtTime();
        }catch (IllegalArgumentException e) {
            e.printStackTrace();
        }catch (RuntimeException e) {
            e.printStackTrace();
        }finally {
            try {
                if (retriever != null) {
                    retriever.release();
                }
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
            }

        }
        Log.v("bitmap","bitmap="+bitmap);
        return bitmap;
    }

    /**
     * Field initialisers run when the activity is constructed, so this listener already exists
     * when onCreate passes it to createCtTagUI.
     */
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        public boolean doExecUrl(Activity act, View v, String urlString) {
            return handleCmdUrl(v,urlString);
        }
    };

    /**
     * Returns true for the two command prefixes it handles and false for any other URL. An upload
     * command that arrives mid-upload is still reported as handled but does nothing.
     */
    private boolean handleCmdUrl(View v, String urlString) {
        boolean rv = true;
        if (urlString.startsWith("cmd://upload/")) {
            if (!uploading)
                submitUpload();
        } else if (urlString.startsWith("cmd://return/")) {
            confirmExit();
        } else
            rv = false;
        return rv;
    }

    private void confirmExit(){
        UserApp.showDialog(
                UserApp.createAlertBuilder(this)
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
        confirmExit();
    }

    /**
     * The checks run in order: cover, name, age, address and description, each with its own toast.
     * Missing credentials end the call without any message, since they may still be arriving from
     * fetchStsToken.
     */
    public void submitUpload(){
        if (StringUtil.isEmpty(coverUrl)) {
            UserApp.showShortToast("视频封面为空");
            return;
        }
        if (StringUtil.isEmpty(nameEdit.getText().toString())) {
            UserApp.showShortToast("老人姓名不能为空");
            return;
        }
        if (StringUtil.isEmpty(ageEdit.getText().toString())) {
            UserApp.showShortToast("老人年龄不能为空");
            return;
        }
        if (StringUtil.isEmpty(addressEdit.getText().toString())) {
            UserApp.showShortToast("现居住地址不能为空");
            return;
        }
        if (StringUtil.isEmpty(descEdit.getText().toString())) {
            UserApp.showShortToast("视频描述不能为空");
            return;
        }
        // upload only once the STS credentials are available
        if (StringUtil.isEmpty(accessKeyId)
                || StringUtil.isEmpty(accessKeySecret)
                || StringUtil.isEmpty(securityToken)
                || StringUtil.isEmpty(expiration)) {
            return;
        }

        // The VOD client gets 2 retries and 15000 ms connection and socket timeouts.
        VodHttpClientConfig vodInfo = VodHttpClientConfig.builder()
                .setMaxRetryCount(2)
                .setConnectionTimeout(15000)
                .setSocketTimeout(15000)
                .build();
        SvideoInfo vodTemplateGroup = new SvideoInfo();
        // The video title is the file name of the local path. The typed description goes to the
        // data endpoint in submitVideoInfo, not into this video info.
        String title = new File(videoPath).getName();
        vodTemplateGroup.setTitle(title);
        vodTemplateGroup.setDesc("");
        vodTemplateGroup.setCateId(1);
        VodSessionCreateInfo vodInfoRequest = new VodSessionCreateInfo.Builder()
                .setImagePath(coverUrl)
                .setVideoPath(videoPath)
                .setAccessKeyId(accessKeyId)
                .setAccessKeySecret(accessKeySecret)// STS密钥
                .setSecurityToken(securityToken)  // STS token
                .setRequestID(storageRegion)
                .setExpriedTime(expiration)  // 过期时间
                .setIsTranscode(true)
                .setSvideoInfo(vodTemplateGroup)
                .setVodHttpClientConfig(vodInfo)
                .build();

        progressText.setVisibility(View.VISIBLE);
        // The flag is set before the upload starts, so repeated upload commands are ignored while
        // callbacks are pending.
        uploading = true;
        uploader.uploadWithVideoAndImg(vodInfoRequest, new VODSVideoUploadCallback() {
                    @Override
                    public void onUploadSucceed(String videoId, String imageUrl) {
                        Log.d("VideoUploadActivity", "onUploadSucceed" + "videoId:"+videoId + "imageUrl" + imageUrl);
                        ElderVideoUploadActivity.this.videoId = videoId;
                        ElderVideoUploadActivity.this.coverUrl = imageUrl;
                        // submitVideoInfo reads the text fields and changes views, so it is sent
                        // to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                submitVideoInfo();
                            }
                        });
                    }
                    @Override
                    public void onUploadFailed(String code, String message) {
                        Log.d("VideoUploadActivity", "onUploadFailed" + "code"+code +"message"+message);
                        uploading = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressText.setVisibility(View.GONE);
                            }
                        });
                    }
                    @Override
                    public void onUploadProgress(long uploadedSize, long totalSize) {
                        // Multiplying before dividing keeps whole percentages. For example, 3 of 8
                        // bytes gives 300 / 8 = 37, which is stored in the float field and shown
                        // as "37.0%".
                        long progress = uploadedSize * 100 / totalSize;
                        Log.d("VideoUploadActivity", "onUploadProgress" + progress);
                        uploadProgress = progress;
                        progressHandler.sendEmptyMessage(0);
                    }
                    @Override
                    public void onSTSTokenExpried() {
                        Log.d("VideoUploadActivity", "onSTSTokenExpried");
                        // The flag must be set before the request so that onResponse forwards the
                        // new credentials to the uploader.
                        stsRefreshed = true;
                        fetchStsToken();
                    }
                });

    }

    private void initViews(){
        nameEdit = findViewById(R.id.name);
        ageEdit = findViewById(R.id.age);
        addressEdit = findViewById(R.id.address);
        descEdit = findViewById(R.id.desc);
        progressText = findViewById(R.id.progress_text);
        progressText.setVisibility(View.GONE);
        coverImage = findViewById(R.id.iv_cover);
        // The uploader is created here during onCreate, so the lifecycle methods below and the
        // callbacks that use it find it set.
        uploader = new VODSVideoUploadClientImpl(getApplicationContext());
        uploader.init();

        permissionHelper = new com.alibaba.sdk.android.vodupload_demo.c.b(this);
        permissionHelper.a(new com.alibaba.sdk.android.vodupload_demo.c.b.b_2() {
            @Override
            public void a(boolean sdcardPermissionOk) {
                if (null != uploader) {
                    uploader.resume(); // 继续上传
                }
            }

            @Override
            public void a() {
                uploader.pause(); // 暂停上传
            }
        });
        permissionHelper.a();
    }

    /**
     * Sends an asynchronous GET whose query carries the device model and build ID. The callbacks
     * run off the UI thread, so toasts go through runOnUiThread while the credential fields are
     * written directly.
     */
    public void fetchStsToken() {
        Request request = new Request.Builder()
                .url(UserApp.getCurrentBaseUrl()+"getstsuserinfo.nx?BusinessType=vodai&TerminalType=andorid&DeviceModel="+android.os.Build.MODEL+"&UUID="+ android.os.Build.ID+"&AppVersion=1.0.0")
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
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
                ResponseBody body = response.body();
                if (!response.isSuccessful()){
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }
                Headers responseHeaders = response.headers();
                for (int i = 0; i < responseHeaders.size(); i++) {
                    System.out.println(responseHeaders.name(i) + ": " + responseHeaders.value(i));
                }
                try {
                    JSONObject outerObj = new JSONObject(body.string());
                    // optString gives an empty string for a missing key, so incomplete credentials
                    // keep submitUpload blocked.
                    accessKeyId = outerObj.optString("accessKeyId");
                    accessKeySecret = outerObj.optString("accessKeySecret");
                    securityToken = outerObj.optString("securityToken");
                    expiration = outerObj.optString("expiration");
                    if (stsRefreshed) {
                        uploader.refreshSTSToken(accessKeyId, accessKeySecret,
                                securityToken, expiration);
                    }
                    // Message 1 marks that credentials have arrived. progressHandler takes no
                    // action for it.
                    progressHandler.sendEmptyMessage(1);
                }catch (JSONException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UserApp.showShortToast("获取上传凭证失败");
                            uploading = false;
                            progressText.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        uploader.resume(); // 恢复上传
    }
    @Override
    protected void onPause() {
        super.onPause();
        uploader.pause(); // 暂停上传
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        uploader.release(); // 停止上传并释放资源
    }

    /**
     * Posts the form fields, the uploaded video id, the cover URL and the user id to the endpoint
     * with action NewAndSave. A result code of "0" counts as success: it increments the user's
     * data update counter and navigates to the main activity. Every outcome except success clears
     * the uploading flag without leaving the page.
     */
    private void submitVideoInfo(){
        CtUrlDataLoader ctd = new CtUrlDataLoader();
        ctd.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

            public void onDataLoaded(CtDataLoader ctDataLoader) {
                if (ctDataLoader.resultCode.equals("0")) {
                    uploading = false;
                    progressText.setVisibility(View.GONE);
                    UserApp.showShortToast(ElderVideoUploadActivity.this, "上传成功！");
                    UserApp.getInstance().incDataUpdateCounter("DARENLIST_"+UserApp.getInstance().getUserId());
                    UserApp.gotoUrlWithContext(ElderVideoUploadActivity.this, "act://cn.selritro.aisq.main.MainActivity/");
                } else {
                    uploading = false;
                    progressText.setVisibility(View.GONE);
                }
            }

            @Override
            public void onDataError(String errStr) {
                UserApp.showDialogMessage(ElderVideoUploadActivity.this, "错误", errStr);
                uploading = false;
                progressText.setVisibility(View.GONE);
            }

            @Override
            public void onDataCanceled() {
                uploading = false;
            }

            @Override
            public void afterFetchData() {

            }

        });
        ctd.custDataUrl = UserApp.getCurrentBaseUrl()
                + "ct/utf8cv.nx?dataType=json&cvId=711225&ctAction=NewAndSave";
        Map<String, Object> pd = new HashMap<String, Object>();
        pd.put("main.老人名称", nameEdit.getText().toString().trim());
        pd.put("main.年龄", ageEdit.getText().toString().trim());
        pd.put("main.住址", addressEdit.getText().toString().trim());
        pd.put("main.阿里云视频编号", videoId);
        pd.put("main.视频封面链接", coverUrl);
        pd.put("main.描述", descEdit.getText().toString().trim());
        pd.put("addparam_userId", UserApp.getInstance().getUserId());

        ctd.postParams = pd;
        ctd.init(this, 1);
        ctd.loadData();
    }

    /**
     * The handler is built during construction on the main thread and uses that thread's looper.
     * Message 0 redraws the progress text, and any other message is ignored.
     */
    Handler progressHandler = new Handler(new Handler.Callback() {

        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    break;

                case 0:
                    progressText.setText("正在上传" + uploadProgress + "%");
                    break;
                default:
                    break;
            }
            return false;
        }
    }
    );
}
