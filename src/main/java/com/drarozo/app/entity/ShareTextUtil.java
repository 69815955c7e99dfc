/*
 * Fills a OnekeyShare with the app name as title, the share text and the market URL as link, all
 * read from string resources of the given Context.
 */
package com.drarozo.app.entity;

import android.content.Context;

import com.drarozo.app.R;

import cn.sharesdk.onekeyshare.OnekeyShare;

/**
 * 分享的内容
 */
public class ShareTextUtil {

    public static void setShareDetails(OnekeyShare oks, Context context) {
        oks.setTitle(context.getString(R.string.app_name));
        oks.setText(context.getString(R.string.share_text));
        oks.setUrl(context.getString(R.string.market_url));
    }
}
