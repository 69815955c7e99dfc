/*
 * Drives the main screen under Robolectric, with StubBackend running and a stored user id. It
 * checks which page each bottom tab shows, how the tab text colours follow the selection, and that
 * the second tab opens the market screen. It also checks that the tabs hide while the news page
 * has history and return on other pages or after going back. Finally, two back presses should
 * close every open screen, and losing the network should show a toast.
 */
package com.drarozo.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.drarozo.app.R;
import com.drarozo.app.entity.UserPrefrence;
import com.drarozo.app.ui.Fragment.UserCenterFragment;
import com.drarozo.app.view.NoScrollViewPager;

import backend.StubBackend;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CbhMainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signedIn() throws Exception {
        StubBackend.start();
        // Stores user id 1 before each test; as the method name says, the screens under test then
        // see a signed-in user.
        UserPrefrence.putUserId(app, "1");
    }

    private int color(CbhMainActivity main, int textId) {
        return ((TextView) main.findViewById(textId)).getCurrentTextColor();
    }

    @Test
    public void tabsShowTheirPagesAndTheMarketOpensTheShop() {
        CbhMainActivity main = Robolectric.setupActivity(CbhMainActivity.class);
        NoScrollViewPager pager = main.findViewById(R.id.main_viewpager);
        int selected = app.getColor(R.color.main_selected_blue);
        int other = app.getColor(R.color.main_default);
        assertEquals(0, pager.getCurrentItem());
        assertEquals("http://app-server.example/app/index.php?i=3&c=site&a=site&do=list",
                shadowOf((WebView) main.findViewById(R.id.fragment_news_webview)).getLastLoadedUrl());
        assertEquals(selected, color(main, R.id.tab_first_text));
        assertEquals(other, color(main, R.id.tab_third_text));

        // The third tab maps to pager index 1, not 2, and its page is a UserCenterFragment.
        main.findViewById(R.id.tab_third_layout).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof UserCenterFragment));
        assertEquals(other, color(main, R.id.tab_first_text));
        assertEquals(selected, color(main, R.id.tab_third_text));
        // A touch on the pager returns false, which shows that swiping is switched off on the main
        // screen.
        assertFalse(pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));

        main.findViewById(R.id.tab_second_layout).performClick();
        assertEquals(selected, color(main, R.id.tab_second_text));
        // The second tab starts CbhMarketActivity instead of moving the pager. The test then
        // builds that activity from the recorded intent to check its title and loaded URL.
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals(CbhMarketActivity.class.getName(), market.getComponent().getClassName());
        CbhMarketActivity shop = Robolectric.buildActivity(CbhMarketActivity.class, market).setup().get();
        assertEquals("商城", ((TextView) shop.findViewById(R.id.top_title_name_text)).getText().toString());
        assertEquals(app.getString(R.string.market_url),
                shadowOf((WebView) shop.findViewById(R.id.activity_load_wbview_wbview)).getLastLoadedUrl());
    }

    /** Robolectric draws no frames: runs the pager's smooth scroll as the frames would. */
    private static void showTab(CbhMainActivity main, int tab) {
        main.findViewById(tab).performClick();
        // Each of the 30 rounds advances the main looper's clock by 20 ms and calls computeScroll,
        // 600 ms in all, so the smooth scroll started by the click reaches its end before the test
        // goes on.
        for (int frame = 0; frame < 30; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            main.findViewById(R.id.main_viewpager).computeScroll();
        }
    }

    @Test
    public void tabsHideInsideAnArticleAndBackGoesBackInTheNews() {
        CbhMainActivity main = Robolectric.setupActivity(CbhMainActivity.class);
        WebView news = main.findViewById(R.id.fragment_news_webview);
        View tabs = main.findViewById(R.id.main_bottom_layout);
        showTab(main, R.id.tab_third_layout);
        showTab(main, R.id.tab_first_layout);
        String article = "http://app-server.example/app/index.php?i=3&c=site&a=site&do=detail&id=1";
        // Two history entries make canGoBack true. Invoking the client's onPageFinished then
        // reports that to the host, which is expected to hide the tabs.
        shadowOf(news).pushEntryToHistory(news.getUrl());
        shadowOf(news).pushEntryToHistory(article);
        shadowOf(news).getWebViewClient().onPageFinished(news, article);
        assertEquals(View.GONE, tabs.getVisibility());
        // On another tab the news page reports false through onVisibilityChanged, so the tabs
        // show. Returning to the first tab hides them again, because the history is unchanged.
        showTab(main, R.id.tab_third_layout);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        showTab(main, R.id.tab_first_layout);
        assertEquals(View.GONE, tabs.getVisibility());

        // The back key is expected to be consumed and turned into exactly one goBack on the news
        // page, while the activity stays open.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(news).getGoBackInvocations());
        // After going back the page reports a finished load again, now with no history to return
        // to, so the tabs are expected to reappear.
        shadowOf(news).getWebViewClient().onPageFinished(news, news.getUrl());
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertFalse(main.isFinishing());
    }

    @Test
    public void secondBackWithinTwoSecondsClosesEveryScreen() {
        // The login screen is opened first, so the test can check that the second back press also
        // finishes screens other than the main one.
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        CbhMainActivity main = Robolectric.setupActivity(CbhMainActivity.class);
        main.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertTrue(login.isFinishing());
    }

    @Test
    public void losingTheNetworkIsToasted() {
        Robolectric.setupActivity(CbhMainActivity.class);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what BaseActivity's receiver maps to type -1.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is delivered through the main looper, so the looper is drained before the
        // toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("当前无网络", ShadowToast.getTextOfLatestToast());
    }
}
