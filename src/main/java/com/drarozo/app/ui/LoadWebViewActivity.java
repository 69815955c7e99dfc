/*
 * Shows a web page whose title and address arrive as the "title" and "url" intent extras, under a
 * white title bar with back and share icons. onCreate reads the extras, builds the title bar,
 * turns on JavaScript, applies WebViewSetting's cache setup, installs a client, then loads the
 * address. The client hands non-web links to other apps, shows a progress view while pages load,
 * syncs the login cookie stored through UserPrefrence for each resource, and swaps in a bundled
 * error page on network failures. Back walks the web history before closing, and share asks for
 * storage permission before opening the ShareSDK panel.
 */
package com.drarozo.app.ui;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.drarozo.app.R;
import com.drarozo.app.entity.ShareTextUtil;
import com.drarozo.app.entity.UserPrefrence;
import com.drarozo.app.tools.PermissionListener;
import com.drarozo.app.tools.ToastUtil;
import com.drarozo.app.tools.WebViewSetting;

import java.util.List;

public class LoadWebViewActivity extends BaseActivity implements View.OnClickListener {

    private WebView mWebView;
    private String urlStr;
    private String titleStr;
    private View topTitleLayout;
    private ImageView backImg, shareImg;
    private TextView titleTv;
    private View progressView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load_webview);
        // ShareSDK is initialised here so it is ready before showShare can run.
        ShareSDK.initSDK(this);
        Intent intent = getIntent();
        // The extras are read before initViews, which puts titleStr into the title bar.
        titleStr = intent.getStringExtra("title");
        urlStr = intent.getStringExtra("url");
        // initViews also sets progressView, which the client's page callbacks use, so it has to
        // run before loadUrl.
        initViews();
        mWebView = findViewById(R.id.activity_load_wbview_wbview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        WebViewSetting.setCache(mWebView, this);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean ret = false;
                if (!(url.startsWith("http:") || url.startsWith("https:"))) {
                    ret = true;
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        LoadWebViewActivity.this.startActivity(intent);
                    } catch (Exception e) {
                        // ignore any exception
                    }
                }
                return ret;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                // Runs for every resource, so the cookie saved at login (stored as key=value by
                // LoginActivity) is synced for each URL the page touches.
                super.onLoadResource(view, url);
                WebViewSetting.syncCookie(LoadWebViewActivity.this, url, UserPrefrence
                        .getCookie(LoadWebViewActivity.this));
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only host lookup, connection and timeout failures replace the page with the
                // bundled error page; every other error code leaves the WebView as it is.
                switch (errorCode) {
                    case ERROR_HOST_LOOKUP:
                    case ERROR_CONNECT:
                    case ERROR_TIMEOUT:
                        view.loadUrl("file:///android_asset/error_handle.html");
                        break;
                    default:
                        break;
                }
            }
        });
        mWebView.loadUrl(urlStr);
    }

    @Override
    protected void onNetworkStateChanged(int networkType) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initViews() {
        topTitleLayout = findViewById(R.id.top_title_layout);
        backImg = findViewById(R.id.top_title_back_img);
        titleTv = findViewById(R.id.top_title_name_text);
        titleTv.setText(titleStr);
        titleTv.setTextColor(ContextCompat.getColor(this, R.color.text_black));
        shareImg = findViewById(R.id.top_title_share_img);
        shareImg.setVisibility(View.VISIBLE);
        backImg.setImageResource(R.drawable.nav_icon_back);
        topTitleLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        backImg.setOnClickListener(this);
        shareImg.setOnClickListener(this);
        progressView = findViewById(R.id.progressContainer);
    }

    @Override
    public void onClick(View view) {
        // The title bar back icon follows the same rule as the hardware Back key.
        if (view == backImg) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                finish();
            }
        } else if (view == shareImg) {
            showShare();
        }
    }

    private void showShare() {
        // Sharing goes through BaseActivity's runtime permission request. The panel, filled by
        // ShareTextUtil, opens only after READ_EXTERNAL_STORAGE is granted; otherwise a toast says
        // the permission was denied and nothing can be shared.
        requestRuntimePermission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionListener() {
            @Override
            public void onGranted() {
                OnekeyShare oks = new OnekeyShare();
                ShareTextUtil.setShareDetails(oks, LoadWebViewActivity.this);
                oks.show(LoadWebViewActivity.this);
            }

            @Override
            public void onDenied(List<String> deniedPermission) {
                ToastUtil.showToast(LoadWebViewActivity.this, "权限被拒绝，无法分享内容！");
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches child views and then destroys the WebView to release its resources once the
        // activity goes away.
        mWebView.removeAllViews();
        mWebView.destroy();
    }
}
