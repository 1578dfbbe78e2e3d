/*
 * Hosts a publish screen whose layout CtActEnvHelper builds, with link clicks routed through
 * urlExecEvent to handleUrlCommand for the return and publish commands. Attachments are uploaded
 * under one session id made in onCreate. A gallery pick is cropped to 2:1, saved as the cover JPEG
 * and previewed in the view named "mainview". Shared fields carry state between steps: uploadIdle
 * gates leaving during uploads, uploadListener can take over upload callbacks, and imagePicked and
 * coverPath record the saved cover. publish, onReturn and onUploadComplete are empty here, and
 * getRegionList offers scope levels by the user's admin role.
 */
package com.lorrazo.sq_events.publish;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtWebUploader;
import com.lorrazo.sq_common.selectlist.SelectMediaActivity;
import com.lorrazo.sq_common.util.AdminRoleManager;
import com.lorrazo.sq_events.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BPublishActivity extends Activity {
    /**
     * The return command checks this flag. The default upload callbacks set it back to true after
     * a cancel or error, and nothing in this class sets it to false.
     */
    public boolean uploadIdle = true;
    /**
     * Becomes true only after a cropped image has been written to coverPath without an exception.
     */
    public boolean imagePicked = false;
    /**
     * The crop activity is told to write its output to this file; onActivityResult decodes the
     * file when the crop result carries no bitmap in its extras.
     */
    public String tempPhotoPath = DataUtils.normalizePath(UserApp.getBaFilesDir() + "/tempcope.jpg");
    public String photoPath, coverPath;
    public int selectedIndex = -1;
    /**
     * Created in onCreate and put into every upload URL, so all attachments from one screen
     * instance share a session.
     */
    public String sessionId;
    /**
     * When non-null, this listener gets every upload callback, and the default toasts, uploadIdle
     * reset and uploadCount increment are skipped.
     */
    public CtDataLoader.OnCtDataEvent uploadListener;
    public String[] regionNames = {"全省", "全市", "全区", "本社区"};
    public CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity activity, View view, String url) {
            return handleUrlCommand(view, url);
        }
    };
    /**
     * Counts only uploads that finished through the default handling, that is, while
     * uploadListener was null.
     */
    public int uploadCount = 0;

    public boolean handleUrlCommand(View view, String url) {
        if (url.startsWith("cmd://return/")) {
            // While an upload is running, the return command is swallowed with a toast, but true
            // is still returned, so the URL counts as handled.
            if (uploadIdle)
                onReturn();
            else
                UserApp.showShortToast("正在上传，请不要退出");
            return true;
        } else if (url.startsWith("cmd://publish/")) {
            publish();
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_bpublish);
        // The session id is set before the UI is built, so it is already non-null when any upload
        // starts.
        sessionId = DataUtils.newSessionId();
        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
    }

    /**
     * Accepts either a file path String or a Uri. Any other object, null included, creates the
     * listener but initializes no uploader, so nothing is uploaded. Each call gets a fresh
     * uploader.
     */
    public void uploadFile(Object uri) {
        CtWebUploader uploader = new CtWebUploader();
        CtDataLoader.OnCtDataEvent lis = new CtDataLoader.OnCtDataEvent() {
            @Override
            public void afterFetchData() {
                if (uploadListener != null)
                    uploadListener.afterFetchData();
            }

            @Override
            public void onDataCanceled() {
                if (uploadListener != null)
                    uploadListener.onDataCanceled();
                else {
                    UserApp.showShortToast("上传文件操作中止");
                    uploadIdle = true;
                }
            }

            @Override
            public void onDataError(String errMsg) {
                if (uploadListener != null)
                    uploadListener.onDataError(errMsg);
                else {
                    UserApp.showShortToast("上传文件出错：" + errMsg);
                    uploadIdle = true;
                }
            }

            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                if (uploadListener != null)
                    uploadListener.onDataLoaded(dataLoader);
                else {
                    uploadCount++;
                    onUploadComplete();
                }
            }
        };
        // The session id in the query ties the uploaded file to this screen's attachment session.
        String url = UserApp.getCurrentBaseUrl() + "attachManager.nx?action=upload&command=init_upload&sessionId=" + sessionId + "&useInAjax=1";
        if (uri instanceof String)
            uploader.init(BPublishActivity.this, lis, url, null, (String) uri);
        else if (uri instanceof Uri)
            uploader.initUri(BPublishActivity.this, lis, url, null, (Uri) uri);
    }

    public void onUploadComplete() {
    }

    /**
     * Request code 10000; onActivityResult passes the picked image's Uri on to cropImage.
     */
    public void pickImageFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, 10000);
    }

    public void publish() {

    }

    /**
     * Builds four NAME/LEVEL maps (levels 0 to 3) and returns a tail of them chosen by role.
     * Province admins and ROLETYPE "150" users get all four, a city admin levels 1–3, a district
     * admin 2–3, an isSqAdmin user only 3, and anyone else an empty list. Checks run top-down, so
     * a user matching several roles gets the widest list.
     */
    public List<Map<String, Object>> getRegionList() {
        List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();

        Map<String, Object> province = new HashMap<String, Object>();
        province.put("NAME", "全省");
        province.put("LEVEL", 0);

        Map<String, Object> city = new HashMap<String, Object>();
        city.put("NAME", "全市");
        city.put("LEVEL", 1);

        Map<String, Object> district = new HashMap<String, Object>();
        district.put("NAME", "全区");
        district.put("LEVEL", 2);

        Map<String, Object> community = new HashMap<String, Object>();
        community.put("NAME", "本社区");
        community.put("LEVEL", 3);


        if (AdminRoleManager.getInstance().isProvinceAdmin() || "150".equals(DataUtils.toStr(UserApp.getInstance().getUserInfoMap().get("ROLETYPE")))) {
            dataList.add(province);
            dataList.add(city);
            dataList.add(district);
            dataList.add(community);
        } else {
            if (AdminRoleManager.getInstance().isCityAdmin()) {
                dataList.add(city);
                dataList.add(district);
                dataList.add(community);
            } else if (AdminRoleManager.getInstance().isDistrictAdmin()) {
                dataList.add(district);
                dataList.add(community);
            } else if (AdminRoleManager.getInstance().isSqAdmin()) {
                dataList.add(community);
            }
        }

        return dataList;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key press is consumed and sent to onReturn instead of the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            onReturn();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onReturn() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled, and only for codes 10000 and 10004. Cancelled
        // results and other request codes do nothing here.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 10000:
                    if (data != null) {
                        // 480 by 240 matches the 2:1 aspect ratio that cropImage requests.
                        cropImage(data.getData(), 480, 240);
                    }
                    break;
                case 10004:
                    if (data != null) {
                        Bundle extras = data.getExtras();
                        Bitmap photo = null;
                        if (extras != null) {
                            // The bitmap in the "data" extra wins when present. Because cropImage
                            // asks for return-data false, the usual path is decoding the temp file
                            // the crop wrote.
                            photo = extras.getParcelable("data");
                        }
                        if (photo == null)
                            photo = BitmapFactory.decodeFile(tempPhotoPath);
                        try {
                            // coverPath is a fixed name, so each new cover overwrites the previous
                            // file. A failure is printed, reported and shown as a toast, and
                            // imagePicked is left unchanged.
                            coverPath = getCoverPath();
                            com.lorrazo.sq_common.util.BitmapUtils.saveJpeg(photo, coverPath);
                            imagePicked = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            UserApp.getInstance().reportError(e);
                            UserApp.showShortToast("获取图片出错：" + e.getMessage());
                        }
                        // The preview is updated even when saving failed, as long as a view named
                        // "mainview" exists.
                        ImageView imageView = (ImageView) CtActEnvHelper.findViewOfCtName(this, "mainview");
                        if (imageView != null) {
                            Drawable drawable = new BitmapDrawable(photo);
                            imageView.setImageDrawable(drawable);
                        }
                    }
                    break;
            }
        }
    }

    public void selectMedia() {
        // Request code 10003 with media type 1; onActivityResult has no branch for this code.
        startActivityForResult(new Intent(this, SelectMediaActivity.class)
                        .putExtra("intent_media_type", 1),
                10003);
    }

    public void takePhoto() {
        Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
        // photoPath is refreshed on each call, so every capture gets its own timestamped file.
        photoPath = createPhotoPath();

        if (Build.VERSION.SDK_INT >= 24) { //FileProvider7.0
            getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(UserApp.getInstance().getApplicationContext(),
                    "com.lorrazo.sq_common" + ".fileProvider", new File(photoPath)));
        } else {
            getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
        }
        // Request code 10002; onActivityResult has no branch for it, so the captured file stays at
        // photoPath.
        startActivityForResult(getImageByCamera, 10002);
    }

    /**
     * Names the file IMG_ followed by the local date and time to the second, in the form
     * IMG_yyyyMMdd_HHmmss.jpg under the app files dir. Two calls within the same second return the
     * same path.
     */
    public String createPhotoPath() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "'IMG'_yyyyMMdd_HHmmss");
        return UserApp.getBaFilesDir() + "/" + dateFormat.format(date) + ".jpg";
    }

    /**
     * Asks the system crop activity for a 2:1 crop scaled to outputX by outputY. The crop is
     * written as JPEG to tempPhotoPath rather than returned in the intent, and the result arrives
     * under request code 10004.
     */
    public void cropImage(Uri uri, int outputX, int outputY) {
        Intent intent = new Intent("com.android.camera.action.CROP");

        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("aspectX", 2);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(tempPhotoPath)));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("return-data", false);
        startActivityForResult(intent, 10004);
    }

    public String getCoverPath() {
        // A fixed file name, so only one cover file exists on disk at a time.
        return DataUtils.normalizePath(UserApp.getBaFilesDir() + "/COVER.jpg");
    }
}
