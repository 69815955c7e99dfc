package com.drarozo.app.ui;

import static com.drarozo.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarozo.app.R;
import com.drarozo.app.entity.UserPrefrence;

import backend.StubBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserCenterFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signedIn() throws Exception {
        StubBackend.start();
        UserPrefrence.putUserPhone(app, "13800138000");
        UserPrefrence.putPassword(app, "abc123");
        UserPrefrence.putCookie(app, "PHPSESSID=abc");
        UserPrefrence.putUserId(app, "1");
    }

    private static String text(CbhMainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheMembersInfoAndRoundHeadImage() throws Exception {
        CbhMainActivity main = Robolectric.setupActivity(CbhMainActivity.class);
        ImageView head = main.findViewById(R.id.user_center_headimg);
        waitFor(() -> head.getDrawable() instanceof BitmapDrawable);
        assertEquals("张三", text(main, R.id.user_center_username_tv));
        assertEquals("普通会员", text(main, R.id.user_center_user_state_tv));
        assertEquals("88.50", text(main, R.id.user_center_user_balance_tv));
        assertEquals("120", text(main, R.id.user_center_user_points_tv));
        Bitmap round = ((BitmapDrawable) head.getDrawable()).getBitmap();
        assertEquals(48, round.getWidth());
        assertEquals(48, round.getHeight());
        assertEquals(0, round.getPixel(0, 0) >>> 24);
        assertEquals(0xFF8D6E63, round.getPixel(24, 24));
    }

    @Test
    public void anUnknownMemberIsSentBackToLogin() throws Exception {
        UserPrefrence.putUserId(app, "999");
        CbhMainActivity main = Robolectric.setupActivity(CbhMainActivity.class);
        waitFor(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", UserPrefrence.getUserPhone(app));
        assertEquals("", UserPrefrence.getPassword(app));
    }

    @Test
    public void rowsOpenTheirPages() {
        CbhMainActivity main = Robolectric.setupActivity(CbhMainActivity.class);
        String site = "http://app-server.example/app/index.php?i=3&c=";
        assertPage(main, R.id.user_center_info_layout, "个人资料", site + "entry&m=ewei_shopv2&do=mobile&r=member.info");
        assertPage(main, R.id.user_center_business_layout, "商务合作", site + "site&a=site&do=detail&id=7");
        assertPage(main, R.id.user_center_companyinfo_layout, "企业介绍", site + "site&a=site&do=detail&id=9");
        assertPage(main, R.id.user_center_user_activities_layout, "活动发布", site + "site&a=site&do=detail&id=10");
    }

    private static void assertPage(CbhMainActivity main, int row, String title, String url) {
        main.findViewById(row).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LoadWebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(title, intent.getStringExtra("title"));
        assertEquals(url, intent.getStringExtra("url"));
    }

    @Test
    public void logoutForgetsTheAccountAndOpensLogin() {
        CbhMainActivity main = Robolectric.setupActivity(CbhMainActivity.class);
        main.findViewById(R.id.user_center_log_out_layout).performClick();
        assertEquals("", UserPrefrence.getUserPhone(app));
        assertEquals("", UserPrefrence.getPassword(app));
        assertEquals("", UserPrefrence.getCookie(app));
        assertEquals("", UserPrefrence.getUserId(app));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
