/*
 * Applies shared WebView storage settings, and copies a login cookie into the WebView cookie
 * store.
 */
package com.drarozo.app.tools;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebViewSetting {

    public static void setCache(WebView webView, Context context) {
        WebSettings settings = webView.getSettings();
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // LOAD_DEFAULT lets cached responses be used as far as their HTTP headers allow.
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
    }

    /**
     * 把登录得到的cookie（key=value）同步给网页
     */
    public static void syncCookie(Context context, String url, String cookie) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(url, cookie);
        // flush writes the cookie store to persistent storage right away instead of later.
        cookieManager.flush();
    }
}
