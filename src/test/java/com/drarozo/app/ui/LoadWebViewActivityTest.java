/*
 * Exercises the generic web page screen, opened with the title and url extras that the market,
 * register and password screens also supply. It checks the title bar, the loaded address, and that
 * the cookie kept by UserPrefrence is handed to the WebView cookie store. It also checks that load
 * errors switch to a bundled error page, how links of other schemes leave the app, and that
 * sharing depends on the storage read permission.
 */
package com.drarozo.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.drarozo.app.R;
import com.drarozo.app.entity.UserPrefrence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoadWebViewActivityTest {

    private static final String PAGE = "http://app-server.example/app/index.php?i=3&c=site&a=site&do=detail&id=9";

    private final Application app = RuntimeEnvironment.getApplication();

    private LoadWebViewActivity open() {
        // Both extras are needed: the tests expect the title bar to show title and the WebView to
        // load url.
        Intent intent = new Intent(app, LoadWebViewActivity.class).putExtra("title", "企业介绍").putExtra("url", PAGE);
        return Robolectric.buildActivity(LoadWebViewActivity.class, intent).setup().get();
    }

    private static WebView webView(LoadWebViewActivity page) {
        return page.findViewById(R.id.activity_load_wbview_wbview);
    }

    @Test
    public void showsTitleAndPageWithTheLoginCookieAndTheErrorPage() throws Exception {
        UserPrefrence.putCookie(app, "PHPSESSID=abc");
        LoadWebViewActivity page = open();
        WebView web = webView(page);
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertEquals("企业介绍", ((TextView) page.findViewById(R.id.top_title_name_text)).getText().toString());
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());

        // The cookie is expected in CookieManager once a resource load has been reported.
        client.onLoadResource(web, PAGE);
        assertEquals("PHPSESSID=abc", CookieManager.getInstance().getCookie(PAGE));

        // After a load error the page switches to error_handle.html from the app assets; opening
        // that asset proves the file is packaged.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", PAGE);
        assertEquals("file:///android_asset/error_handle.html", shadowOf(web).getLastLoadedUrl());
        app.getAssets().open("error_handle.html").close();

        page.findViewById(R.id.top_title_back_img).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void linksOfOtherSchemesGoToTheSystem() {
        LoadWebViewActivity page = open();
        WebView web = webView(page);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // http and https links return false, so the WebView loads them itself and no activity
        // starts. A tel: link returns true and is passed to the system as ACTION_VIEW with the
        // same address.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://app-server.example/other"));
        assertNull(shadowOf(page).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:10086"));
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
    }

    @Test
    public void shareOpensTheChooserOnceReadingStorageIsGranted() {
        // With the permission granted beforehand, the share icon starts a chooser at once. The
        // chooser wraps an ACTION_SEND whose subject is the app name and whose text is the share
        // text, one space, then the market URL.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        LoadWebViewActivity page = open();
        page.findViewById(R.id.top_title_share_img).performClick();
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(app.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(app.getString(R.string.share_text) + " " + app.getString(R.string.market_url),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareIsRefusedWhenReadingStorageIsDenied() {
        LoadWebViewActivity page = open();
        page.findViewById(R.id.top_title_share_img).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The system's reply is simulated by calling onRequestPermissionsResult with the recorded
        // request code and a denial.
        page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("权限被拒绝，无法分享内容！", ShadowToast.getTextOfLatestToast());
        // Robolectric records the permission prompt as a started activity. So the first recorded
        // intent is that request, and the next is null, meaning no chooser was started.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(page).getNextStartedActivity().getAction());
        assertNull(shadowOf(page).getNextStartedActivity());
    }
}
