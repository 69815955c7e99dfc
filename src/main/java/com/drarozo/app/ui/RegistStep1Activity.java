/*
 * Reuses LoadWebViewActivity for registration. The URL is the market URL with &r=account.register
 * appended, set as an intent extra before super.onCreate so the parent finds it.
 */
package com.drarozo.app.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.drarozo.app.R;

/**
 * 注册：在网页界面中打开商城的页面
 */
public class RegistStep1Activity extends LoadWebViewActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        getIntent().putExtra("title", "注册");
        getIntent().putExtra("url", getString(R.string.market_url) + "&r=account.register");
        super.onCreate(savedInstanceState);
    }
}
