/* Stand-in for xUtils' BitmapDisplayConfig (not served): the display options, none kept. */
package com.lidroid.xutils.bitmap;

public class BitmapDisplayConfig {
}
