/*
 * Shows the news list in a WebView and tells the host activity whether that page can go back; the
 * host uses this to hide or show its bottom tabs. The host becomes the listener in onAttach. The
 * page reports after each finished load, and onVisibilityChanged reports false whenever the page
 * is hidden, so the tabs return on the other pages.
 */
package com.drarozo.app.ui.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drarozo.app.R;
import com.drarozo.app.tools.WebViewSetting;
import com.drarozo.app.ui.ViewPagerVisibilityListener;

/**
 * 资讯页面
 */
public class NewsFragment extends Fragment implements ViewPagerVisibilityListener {

    private static final String NEWS_URL = "http://app-server.example/app/index.php?i=3&c=site&a=site&do=list";

    private WebView mWebView;
    private OnWebViewCanGoBackListener mListener;

    /**
     * 网页能否后退，能后退时界面隐藏底部的Tab
     */
    public interface OnWebViewCanGoBackListener {
        void OnWebViewCanGoBackListener(boolean isBack);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnWebViewCanGoBackListener; any other host fails here
        // with ClassCastException.
        mListener = (OnWebViewCanGoBackListener) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news, container, false);
        mWebView = view.findViewById(R.id.fragment_news_webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        WebViewSetting.setCache(mWebView, getActivity());
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Reported after every finished load, so following a link inside the page hides
                // the tabs and returning to the first page shows them again.
                mListener.OnWebViewCanGoBackListener(view.canGoBack());
            }
        });
        mWebView.loadUrl(NEWS_URL);
        return view;
    }

    public WebView getWebView() {
        return mWebView;
    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
        // Reads mWebView, so this must only be called after onCreateView. A hidden page gives
        // false; a visible one gives its web history state.
        mListener.OnWebViewCanGoBackListener(isVisible && mWebView.canGoBack());
    }
}
