// Stand-in for the Aliyun VOD upload SDK's session info: files, STS credentials, video info.
package com.alibaba.sdk.android.vod.upload.session;

import com.alibaba.sdk.android.vod.upload.model.SvideoInfo;

public class VodSessionCreateInfo {
    /**
     * Of these, the upload client stub uses only the video and image paths; credentials, request
     * id, transcoding, video info and HTTP settings are kept but never sent.
     */
    String imagePath, videoPath, accessKeyId, accessKeySecret, securityToken, requestID, expriedTime;
    boolean isTranscode;
    SvideoInfo svideoInfo;
    VodHttpClientConfig httpConfig;

    public String getImagePath() { return imagePath; }
    public String getVideoPath() { return videoPath; }
    public String getAccessKeyId() { return accessKeyId; }
    public String getAccessKeySecret() { return accessKeySecret; }
    public String getSecurityToken() { return securityToken; }
    public String getExpriedTime() { return expriedTime; }
    public SvideoInfo getSvideoInfo() { return svideoInfo; }
    public VodHttpClientConfig getVodHttpClientConfig() { return httpConfig; }

    public static class Builder {
        private final VodSessionCreateInfo i = new VodSessionCreateInfo();
        public Builder setImagePath(String p) { i.imagePath = p; return this; }
        public Builder setVideoPath(String p) { i.videoPath = p; return this; }
        public Builder setAccessKeyId(String s) { i.accessKeyId = s; return this; }
        public Builder setAccessKeySecret(String s) { i.accessKeySecret = s; return this; }
        public Builder setSecurityToken(String s) { i.securityToken = s; return this; }
        public Builder setRequestID(String s) { i.requestID = s; return this; }
        public Builder setExpriedTime(String s) { i.expriedTime = s; return this; }
        public Builder setIsTranscode(boolean b) { i.isTranscode = b; return this; }
        public Builder setSvideoInfo(SvideoInfo v) { i.svideoInfo = v; return this; }
        public Builder setVodHttpClientConfig(VodHttpClientConfig c) { i.httpConfig = c; return this; }
        public VodSessionCreateInfo build() { return i; }
    }
}
