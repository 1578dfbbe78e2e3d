// Stand-in for the Aliyun VOD short-video upload SDK's client interface (the SDK is not served).
package com.alibaba.sdk.android.vod.upload;

import com.alibaba.sdk.android.vod.upload.session.VodSessionCreateInfo;

public interface VODSVideoUploadClient {
    void init();
    void uploadWithVideoAndImg(VodSessionCreateInfo info, VODSVideoUploadCallback callback);
    void refreshSTSToken(String accessKeyId, String accessKeySecret, String securityToken, String expriedTime);
    void resume();
    void pause();
    void release();
}
