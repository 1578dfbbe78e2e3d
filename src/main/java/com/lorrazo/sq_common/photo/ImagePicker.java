/*
 * Starts the camera, the system gallery, an in-app media selector or a crop activity from the
 * given activity, and supplies file paths for their output. Each launcher uses
 * startActivityForResult, so results return to that activity's onActivityResult under fixed
 * request codes: 1000 for the gallery, 1001 and 1002 for the camera through the two dialogs, 1004
 * for the media selector and 1006 for crop. Paths come from UserApp.getBaFilesDir, and saveBitmap
 * writes a bitmap there as JPEG.
 */
package com.lorrazo.sq_common.photo;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.sq_common.selectlist.SelectMediaActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImagePicker {

    protected Activity activity;


    public ImagePicker(Activity activity) {
        this.activity = activity;
    }

    /**
     * Camera results arrive under 1001 and gallery picks under 1000; path must be a file the
     * camera can write, as described on takePhoto.
     */
    public void showCameraOrGallery(final String path) {
        String[] items = new String[]{"拍照", "本地图片"};
        UserApp.createAlertBuilder(activity).setTitle("请选择").setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    takePhoto(path, 1001);
                } else if (which == 1) {
                    pickFromGallery();
                }
            }
        }).show();
    }

    /**
     * Offers the same two choices as showCameraOrGallery, but the camera uses 1002 and the second
     * choice opens SelectMediaActivity under 1004, so the caller can tell which dialog produced a
     * result.
     */
    public void showMediaPickDialog(final String path) {
        String[] items = new String[]{"拍照", "本地图片"};
        UserApp.createAlertBuilder(activity).setTitle("请选择").setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    takePhotoFromMediaPicker(path);
                } else if (which == 1) {
                    openMediaSelector();
                }
            }
        }).show();
    }

    public void openMediaSelector() {
        Intent intent = new Intent(activity, SelectMediaActivity.class);
        // Media type 1 is passed to SelectMediaActivity as intent_media_type.
        intent.putExtra("intent_media_type", 1);
        activity.startActivityForResult(intent, 1004);
    }

    public void takePhotoFromMediaPicker(final String path) {
        takePhoto(path, 1002);
    }

    /**
     * The camera writes the full image to path rather than returning it. From Android 7.0, path
     * must lie under a directory covered by the "com.lorrazo.sq_common.fileProvider" authority,
     * because getUriForFile rejects any other file.
     */
    public void takePhoto(final String path, int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 7.0 及以上需通过 FileProvider 提供文件 Uri
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                        FileProvider.getUriForFile(UserApp.getInstance().getApplicationContext(), "com.lorrazo.sq_common.fileProvider", new File(path)) :
                        Uri.fromFile(new File(path)));

        activity.startActivityForResult(intent, requestCode);
    }

    public String createImagePath() {
        Date date = new Date(System.currentTimeMillis());
        // The name is built from the current time down to the second, so two calls within the same
        // second return the same path.
        SimpleDateFormat format = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        return UserApp.getBaFilesDir() + "/" + format.format(date) + ".jpg";
    }

    public String getTempCropPath() {
        // A fixed name, so each new crop written here replaces the previous one.
        return DataUtils.normalizePath(UserApp.getBaFilesDir() + "/tempcrop.jpg");

    }

    public void pickFromGallery() {
        pickImageForResult(1000);
    }

    public void pickImageForResult(int requestCode) {
        // The caller picks the request code, which lets one screen tell several image slots apart.
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    public void cropImage(Uri uri, String newUri) {
        // Uses a 2:1 aspect with a 480 by 240 output.
        cropImageWithSize(uri, newUri, 2, 1, 480, 240);
    }

    public void cropImageWithSize(Uri uri, String newUri, int aspectX, int aspectY, int outputX, int outputY) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("scale", true);
        //可以使bitmap被放大(扩展)到指定长宽
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("aspectX", aspectX);
        intent.putExtra("aspectY", aspectY);
        //设置要裁剪的宽高
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);

        // The cropped image is written to the file at newUri, and return-data false keeps the
        // bitmap out of the result intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(newUri)));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        intent.putExtra("return-data", false);

        // Always 1006, whatever size was asked for.
        activity.startActivityForResult(intent, 1006);
    }

    public String saveBitmap(Bitmap b, String strFileName) throws Exception {

        String strFilePath = DataUtils.normalizePath(UserApp.getBaFilesDir() + "/" + strFileName);
        File myCaptureFile = new File(strFilePath);
        // An existing file with this name is overwritten.
        FileOutputStream out = new FileOutputStream(myCaptureFile);
        try {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        } finally {
            out.close();
        }

        return strFilePath;
    }
}
