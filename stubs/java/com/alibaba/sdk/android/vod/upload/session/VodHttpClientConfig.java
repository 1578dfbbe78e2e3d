// Stand-in for the Aliyun VOD upload SDK's HTTP settings (retries, timeouts in ms).
package com.alibaba.sdk.android.vod.upload.session;

/**
 * The upload client stub never reads these values; its requests use OkHttp's defaults instead.
 */
public class VodHttpClientConfig {
    int maxRetryCount, connectionTimeout, socketTimeout;

    public static Builder builder() { return new Builder(); }

    public int getMaxRetryCount() { return maxRetryCount; }
    public int getConnectionTimeout() { return connectionTimeout; }
    public int getSocketTimeout() { return socketTimeout; }

    public static class Builder {
        private final VodHttpClientConfig c = new VodHttpClientConfig();
        public Builder setMaxRetryCount(int n) { c.maxRetryCount = n; return this; }
        public Builder setConnectionTimeout(int ms) { c.connectionTimeout = ms; return this; }
        public Builder setSocketTimeout(int ms) { c.socketTimeout = ms; return this; }
        public VodHttpClientConfig build() { return c; }
    }
}
