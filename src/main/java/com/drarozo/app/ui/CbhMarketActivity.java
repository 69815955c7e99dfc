/*
 * Opens the market URL in LoadWebViewActivity under its own title. The extras are set on the
 * intent before super.onCreate, so they are in place when the parent starts.
 */
package com.drarozo.app.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.drarozo.app.R;

/**
 * 商城：在网页界面中打开商城的页面
 */
public class CbhMarketActivity extends LoadWebViewActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        getIntent().putExtra("title", "商城");
        getIntent().putExtra("url", getString(R.string.market_url));
        super.onCreate(savedInstanceState);
    }
}
