// Stand-in for the Aliyun VOD short-video upload SDK's callback.
package com.alibaba.sdk.android.vod.upload;

public abstract class VODSVideoUploadCallback {
    public abstract void onUploadSucceed(String videoId, String imageUrl);
    public abstract void onUploadFailed(String code, String message);
    public abstract void onUploadProgress(long uploadedSize, long totalSize);
    public abstract void onSTSTokenExpried();
}
