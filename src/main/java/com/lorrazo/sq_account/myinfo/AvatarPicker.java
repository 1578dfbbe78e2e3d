/*
 * Lets the user choose an avatar from the camera or the image picker, has the system crop activity
 * cut it to a square, shows it on the host screen, saves it as a JPEG and uploads it, then asks
 * the server to set the upload as the user's portrait and clears cached portrait images.
 * showImageSourceDialog starts request 10002 (camera) or 10003 (picker). The host activity has to
 * pass its results into onActivityResult, which turns either one into crop request 10004 and, when
 * that returns, saves and uploads. photoPath, cropPath and sessionId carry state between these
 * steps, so the dialog must run before any result is handled.
 */
package com.lorrazo.sq_account.myinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.ImageView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.ba.ctact.CtWebUploader;
import com.lorrazo.ba.util.CtRuntimeCancelException;
import com.lorrazo.ba.util.CtRuntimeException;
import com.lorrazo.wisq_account.R;

import java.io.File;
import java.io.FileOutputStream;

public class AvatarPicker {
    private Activity activity;
    /**
     * Set by cropImage and used as the crop output file; the 10004 branch decodes it when the crop
     * result carries no bitmap.
     */
    private String cropPath;
    /**
     * Set in the dialog before the camera or picker starts, read by the 10002 branch and later
     * overwritten by saveBitmap.
     */
    private String photoPath;
    /**
     * Empty until the first upload, then kept for this instance; the same value goes into both the
     * upload URL and the setPortrait call.
     */
    private String sessionId = "";
    /**
     * Used only by refreshAvatar to resolve the placeholders in cache keys.
     */
    private CtDataLoader dataLoader;

    public AvatarPicker(Activity context, CtDataLoader dataLoader) {
        this.activity = context;
        this.dataLoader = dataLoader;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored, so a cancelled camera, picker or crop changes
        // nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 10002:
                    // The camera wrote to photoPath through EXTRA_OUTPUT, so the file, not the
                    // intent data, holds the photo. From Android N a FileProvider content URI
                    // replaces the file URI, because file URIs may not be passed to other apps
                    // there.
                    File file = new File(photoPath);
                    if (file.exists()) {
                        cropImage(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(UserApp.getInstance().getBaseContext(), "com.lorrazo.sq_common.fileProvider", file) : Uri.fromFile(file), 150);
                    }
                    break;
                case 10003:
                    if (data != null) {
                        // The picker returns the chosen image's URI in the intent data; a null
                        // data intent skips cropping.
                        cropImage(data.getData(), 150);
                    }
                    break;
                case 10004:
                    // For the crop result, data may be null; then no extras are read.
                    Bundle bundle = data != null ? data.getExtras() : null;
                    Bitmap bitmap = null;
                    if (bundle != null) {
                        // The crop activity may return a bitmap in the "data" extra; otherwise the
                        // file at cropPath, requested as its output, is decoded.
                        bitmap = bundle.getParcelable("data");
                    }
                    if (bitmap == null) {
                        bitmap = BitmapFactory.decodeFile(cropPath);
                    }

                    // The host layout must contain R.id.userPatrat.
                    ImageView imageview = (ImageView) activity.findViewById(R.id.userPatrat);
                    imageview.setImageBitmap(bitmap);
                    try {
                        // The bitmap is saved over photoPath and that file is uploaded; if no
                        // bitmap could be obtained or the write fails, the exception lands in the
                        // catch and is shown as a toast.
                        String imgPath = saveBitmap(bitmap);
                        uploadAvatar(imgPath);
                    } catch (Exception e) {
                        e.printStackTrace();
                        UserApp.showShortToast("上传头像出错：" + e.getMessage());
                    }
                    break;
            }
        }
    }


    public void showImageSourceDialog() {
        // Index 0 starts the camera and index 1 the picker; each writes a different file name into
        // photoPath before starting its request.
        String[] items = {"拍照", "相册"};
        AlertDialog.Builder builder = UserApp.createAlertBuilder(activity);
        builder.setTitle("选择获取图片方式");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog2, int which) {
                dialog2.dismiss();
                Intent intent = null;
                Uri imageUri;
                switch (which) {
                    case 0:// 拍摄
                        intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        photoPath = DataUtils.normalizePath(UserApp.getBaFilesDir() + "/cap2_photo.jpg");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            imageUri = FileProvider.getUriForFile(UserApp.getInstance().getBaseContext(), "com.lorrazo.sq_common.fileProvider", new File(photoPath));
                        } else {
                            imageUri = Uri.fromFile(new File(photoPath));
                        }
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                        activity.startActivityForResult(intent, 10002);
                        break;
                    case 1:
                        intent = new Intent(Intent.ACTION_PICK, null);
                        photoPath = DataUtils.normalizePath(UserApp.getBaFilesDir() + "/cap1_photo.jpg");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            imageUri = FileProvider.getUriForFile(UserApp.getInstance().getBaseContext(), "com.lorrazo.sq_common.fileProvider", new File(photoPath));
                        } else {
                            imageUri = Uri.fromFile(new File(photoPath));
                        }
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                        activity.startActivityForResult(intent, 10003);
                        break;
                }
            }
        });
        UserApp.showDialog(builder.create());
    }

    private void cropImage(Uri uri, int size) {
        cropPath = DataUtils.normalizePath(UserApp.getBaFilesDir() + "/userlogo.jpg");
        // Asks the system crop activity for a 1:1 crop scaled to size by size pixels (150 from
        // both callers), written as JPEG to cropPath with return-data false. The read-permission
        // flag lets it open a FileProvider content URI.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", size);
        intent.putExtra("outputY", size);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cropPath)));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("return-data", false);
        activity.startActivityForResult(intent, 10004);
    }


    /**
     * Compresses the bitmap as JPEG at quality 90 into photoPath and returns that path; photoPath
     * must already be set by the dialog, and I/O errors are thrown to the caller.
     */
    public String saveBitmap(Bitmap bitmap) throws Exception {
        //此处，返回值为图片存储路径
        String path = DataUtils.normalizePath(photoPath);

        File f = new File(path);
        FileOutputStream outStream = new FileOutputStream(f);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
        outStream.flush();
        outStream.close();
        return path;
    }

    private void uploadAvatar(String filePath) {
        // The session id is generated once per picker and reused on later uploads from the same
        // instance.
        if (sessionId.length() == 0)
            sessionId = DataUtils.newSessionId();
        CtWebUploader cuploader = new CtWebUploader();
        CtDataLoader.OnCtDataEvent evt = new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                UserApp.showShortToast("成功修改了头像");
                // After a successful upload, a broadcast with action CHANGETX goes out to any
                // receiver registered for it.
                Intent intent = new Intent("CHANGETX");
                activity.sendBroadcast(intent);
            }

            @Override
            public void onDataError(String errMessage) {
                UserApp.showShortToast("上传头像出错：" + errMessage);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast("上传头像操作中止");
            }

            @Override
            public void afterFetchData() {
                // Runs after the upload's fetch and calls setPortrait with this same session id.
                refreshAvatar();
            }
        };
        String url = UserApp.getCurrentBaseUrl() + "attachManager.nx?action=upload&command=init_upload&sessionId=" + sessionId + "&useInAjax=1";
        cuploader.init(activity, evt, url, null, filePath);
    }

    protected void refreshAvatar() {
        // Calls setPortrait with attachSessionId set to the URL-encoded sessionId. On success it
        // removes two portrait entries from the CtWebImageLoader cache; errors and cancellation
        // are rethrown as runtime exceptions.
        CtUrlDataLoader urlDataLoader = new CtUrlDataLoader();
        urlDataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader loader) {//清楚缓存
                String portraitCache = "Portrait_1_${USERID}";
                // The ${...} placeholders in the key are resolved through the dataLoader given to
                // the constructor before the entry is removed.
                portraitCache = dataLoader.checkSpecValue(portraitCache);
                CtWebImageLoader.removeImageCacheByKey(portraitCache);
                //清楚编号缓存
                portraitCache = "Portrait_0_${头像编号}";
                portraitCache = dataLoader.checkSpecValue(portraitCache);
                CtWebImageLoader.removeImageCacheByKey(portraitCache);
            }

            @Override
            public void onDataError(String errMessage) {
                throw new CtRuntimeException(errMessage);
            }

            @Override
            public void onDataCanceled() {
                throw new CtRuntimeCancelException(null);
            }

            @Override
            public void afterFetchData() {
            }
        });
        String url = UserApp.getCurrentBaseUrl() + "ctuser.nx?action=setPortrait&&userId=${USERID}&resId=${USERID}&resType=1&attachSessionId=";
        url += NetUtil.urlEncode(sessionId);
        urlDataLoader.custDataUrl = url;
        // showProgress and dontUseAsyncTask are set after init but before loadData, which starts
        // the request.
        urlDataLoader.init(activity, 1);
        urlDataLoader.showProgress = false;
        urlDataLoader.dontUseAsyncTask = true;
        urlDataLoader.loadData();
    }


}
