/*
 * Reuses LoadWebViewActivity for password recovery. The URL is the market URL with
 * &r=account.forget appended, set as an intent extra before super.onCreate so the parent finds it.
 */
package com.drarozo.app.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.drarozo.app.R;

/**
 * 找回密码：在网页界面中打开商城的页面
 */
public class FindPasswordActivity extends LoadWebViewActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        getIntent().putExtra("title", "找回密码");
        getIntent().putExtra("url", getString(R.string.market_url) + "&r=account.forget");
        super.onCreate(savedInstanceState);
    }
}
