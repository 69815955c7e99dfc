package com.drarozo.app.ui;

import static com.drarozo.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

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
public class LoginActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        StubBackend.start();
    }

    private void submit(LoginActivity login, String account, String password) {
        ((EditText) login.findViewById(R.id.login_account_etv)).setText(account);
        ((EditText) login.findViewById(R.id.login_password_etv)).setText(password);
        login.findViewById(R.id.login_rightnow_btn).performClick();
    }

    @Test
    public void goodLoginStoresTheSessionAndOpensTheMainScreen() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        submit(login, "13800138000", "abc123");
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(CbhMainActivity.class.getName(), main.getComponent().getClassName());
        String session = main.getStringExtra("cookie_request");
        assertEquals("PHPSESSID=" + session, UserPrefrence.getCookie(app));
        assertEquals(32, session.length());
        assertEquals("1", UserPrefrence.getUserId(app));
        assertEquals("13800138000", UserPrefrence.getUserPhone(app));
        assertEquals("abc123", UserPrefrence.getPassword(app));
        assertTrue(login.isFinishing());
    }

    @Test
    public void fieldChecksComeBeforeAnyRequestAndTheServerRefusalIsShown() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        submit(login, "", "abc123");
        assertEquals(app.getString(R.string.account_hint), ShadowToast.getTextOfLatestToast());
        submit(login, "12800138000", "abc123");
        assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast());
        submit(login, "13800138000", "");
        assertEquals(app.getString(R.string.password_hint), ShadowToast.getTextOfLatestToast());
        submit(login, "13800138000", "abc12");
        assertEquals(app.getString(R.string.password_num_count_between_six_and_sixteen), ShadowToast.getTextOfLatestToast());
        assertNull(UserPrefrence.getUserPhone(app));

        submit(login, "13800138000", "wrong-password");
        waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        submit(login, "13900000000", "abc123");
        waitFor(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(UserPrefrence.getUserId(app));
    }

    @Test
    public void storedAccountFillsTheFieldsAndTheTogglesWork() {
        UserPrefrence.putUserPhone(app, "13800138000");
        UserPrefrence.putPassword(app, "abc123");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        EditText account = login.findViewById(R.id.login_account_etv);
        EditText password = login.findViewById(R.id.login_password_etv);
        assertEquals("13800138000", account.getText().toString());
        assertEquals("abc123", password.getText().toString());

        View rememberRow = login.findViewById(R.id.login_remember_password_layout);
        ToggleButton remember = login.findViewById(R.id.login_remember_password_imgbtn);
        rememberRow.performClick();
        assertFalse(remember.isChecked());
        submit(login, "13800138000", "abc123");
        assertEquals("", UserPrefrence.getPassword(app));
        rememberRow.performClick();
        assertTrue(remember.isChecked());
        submit(login, "13800138000", "abc123");
        assertEquals("abc123", UserPrefrence.getPassword(app));

        ToggleButton eye = login.findViewById(R.id.login_hide_password_img);
        eye.performClick();
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType() & InputType.TYPE_MASK_VARIATION);
        eye.performClick();
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType() & InputType.TYPE_MASK_VARIATION);

        password.requestFocus();
        password.setText("abc1234");
        View clearPassword = login.findViewById(R.id.login_password_delete_img);
        assertEquals(View.VISIBLE, clearPassword.getVisibility());
        clearPassword.performClick();
        assertEquals("", password.getText().toString());
        account.requestFocus();
        account.append("9");
        login.findViewById(R.id.login_account_delete_img).performClick();
        assertEquals("", account.getText().toString());
    }

    @Test
    public void forgottenPasswordAndRegistrationOpenTheirPages() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        String shop = app.getString(R.string.market_url);
        assertPage(login, R.id.login_forget_psd_tv, FindPasswordActivity.class, "找回密码", shop + "&r=account.forget");
        assertPage(login, R.id.login_regist_rn_tv, RegistStep1Activity.class, "注册", shop + "&r=account.register");
    }

    private void assertPage(LoginActivity login, int link, Class<? extends LoadWebViewActivity> page, String title, String url) {
        login.findViewById(link).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(page.getName(), intent.getComponent().getClassName());
        LoadWebViewActivity opened = Robolectric.buildActivity(page, intent).setup().get();
        assertEquals(title, ((TextView) opened.findViewById(R.id.top_title_name_text)).getText().toString());
        assertEquals(url, shadowOf((android.webkit.WebView) opened.findViewById(R.id.activity_load_wbview_wbview)).getLastLoadedUrl());
    }
}
