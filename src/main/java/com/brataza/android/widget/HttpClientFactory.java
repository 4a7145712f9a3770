/*
 * Builds a new DefaultHttpClient on every call, set to HTTP/1.1 with otherwise default parameters,
 * so separate requests share no client or connection pool.
 */
package com.brataza.android.widget;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpClientFactory {

    public static HttpClient createHttpClient() {
        HttpParams httpParams = new BasicHttpParams();
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);

        return new DefaultHttpClient(httpParams);
    }
}
