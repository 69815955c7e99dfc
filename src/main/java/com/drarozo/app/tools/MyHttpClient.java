/*
 * Routes every POST through one static AsyncHttpClient, so all requests share its configuration.
 * Results arrive at the given response handler, not as a return value.
 */
package com.drarozo.app.tools;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

/**
 * 全局共用一个异步网络请求客户端
 */
public class MyHttpClient {

    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void post(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
        client.post(url, params, responseHandler);
    }
}
