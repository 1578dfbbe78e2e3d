// Stand-in for the qupai SDK's HTTP client holder (com.aliyun.common.httpfinal): one OkHttp client.
package com.aliyun.common.httpfinal;

import okhttp3.OkHttpClient;

public class QupaiHttpFinal {
    private static final QupaiHttpFinal INSTANCE = new QupaiHttpFinal();
    private OkHttpClient client;

    public static QupaiHttpFinal getInstance() { return INSTANCE; }

    public synchronized void initOkHttpFinal() {
        if (client == null) client = new OkHttpClient();
    }

    public synchronized OkHttpClient getOkHttpClient() { return client; }
}
