/* Stand-in for ShareSDK's entry point (a sharing service, not served): there is nothing to set up. */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

    public static void initSDK(Context context) {
    }
}
