/*
 * Handles login with a phone number and password. initViews wires the inputs to one shared text
 * watcher that keeps the cached values, delete icons and password visibility in step, and onCreate
 * pre-fills the fields from UserPrefrence. The login button runs submitAction, which validates
 * input and calls loginAction to save credentials and post the form through MyHttpClient. The JSON
 * reply reaches jsonResponseHandler, which on success stores the cookie, user id and power and
 * opens CbhMainActivity. A one-second Timer counts down alongside each request and reads the
 * shared isloaded flag to tell whether a reply arrived.
 */
package com.drarozo.app.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.drarozo.app.R;
import com.drarozo.app.entity.LoginResponseData;
import com.drarozo.app.entity.UserPrefrence;
import com.drarozo.app.tools.DetermineFormatTool;
import com.drarozo.app.tools.MyHttpClient;
import com.drarozo.app.tools.ToastUtil;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 *用户登陆管理
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private ProgressDialog progDialog = null;
    private ImageView backImg, accountDeleteImg, psdDeleteImg;
    private TextView titleTv, forgetPsdTv, registTv;
    private EditText accountEtv, psdEtv;
    private ToggleButton showPsdImgBtn, rembPsdImgBtn;
    private Button loginBtn;
    private String userAccount;
    private String userPsd;
    /**
     * Whether loginAction keeps the password; starts true and then follows the remember toggle.
     */
    private boolean rememberPsd = true;
    private View rememberPsdLayout;
    /**
     * Mirrors the remember toggle into rememberPsd, which loginAction reads when the request is
     * sent.
     */
    CompoundButton.OnCheckedChangeListener onRemPsdChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (isChecked) {
                rememberPsd = true;
            } else {
                rememberPsd = false;
            }
        }
    };
    CompoundButton.OnCheckedChangeListener onShowPsdChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (isChecked) {
                setPasswordVisible(true);
            } else {
                setPasswordVisible(false);
            }
        }
    };
    /**
     * Shared by the account and password fields, so each callback runs for edits in either one.
     */
    TextWatcher textChangedWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Reapplies the password input type on every non-empty change so it keeps matching the
            // show-password toggle.
            if (charSequence.length() > 0) {
                if (showPsdImgBtn.isChecked()) {
                    setPasswordVisible(true);
                } else {
                    setPasswordVisible(false);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Both trimmed values are cached on every edit, whichever field changed.
            userAccount = accountEtv.getText().toString().trim();
            userPsd = psdEtv.getText().toString().trim();
            // A delete icon shows only for the focused field while the edited text is non-empty;
            // typing into the account field, for example, shows its icon and hides the password
            // one.
            if (accountEtv.isFocused() && editable.length() != 0) {
                accountDeleteImg.setVisibility(View.VISIBLE);
            } else {
                accountDeleteImg.setVisibility(View.GONE);
            }
            if (psdEtv.isFocused() && editable.length() != 0) {
                psdDeleteImg.setVisibility(View.VISIBLE);
            } else {
                psdDeleteImg.setVisibility(View.GONE);
            }
        }
    };
    private Timer timeOutTimer;
    private TimerTask timeOutTask;
    /**
     * Set false when a request starts and true once a success or failure reply arrives; the
     * countdown reads it to decide whether to report a timeout.
     */
    private boolean isloaded = false;
    JsonHttpResponseHandler jsonResponseHandler = new JsonHttpResponseHandler() {
        @Override
        public void onStart() {
            // Each request resets isloaded and starts the timeout countdown, or keeps the one
            // already running.
            super.onStart();
            isloaded = false;
            timeOutCount();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            String userId = null, userPower;
            isloaded = true;
            dismissProgressDialog();
            // Gson parses the reply into LoginResponseData. Success depends only on msg equalling
            // the fixed login-succeeded text, and any other msg is shown to the user as received.
            LoginResponseData rsp = new Gson().fromJson(response.toString(), LoginResponseData.class);

            if ("登录成功".equals(rsp.msg)) {
                userPower = rsp.userPower;
                userId = rsp.id;
                String cookieValue, cookieKey;
                cookieValue = rsp.reqCookie.value;
                cookieKey = rsp.reqCookie.key;
                Intent intent = new Intent(LoginActivity.this, CbhMainActivity.class);
                // Only the cookie value goes to CbhMainActivity, while the saved copy is joined as
                // key=value, the form LoadWebViewActivity syncs into its WebView.
                intent.putExtra("cookie_request", cookieValue);
                UserPrefrence.putCookie(LoginActivity.this, cookieKey + "=" + cookieValue);
                UserPrefrence.putUserId(LoginActivity.this, userId);
                UserPrefrence.putUserPower(LoginActivity.this, userPower);
                LoginActivity.this.startActivity(intent);
                LoginActivity.this.finish();
            } else {
                ToastUtil.showToast(LoginActivity.this, rsp.msg);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            super.onFailure(statusCode, headers, responseString, throwable);
            // A failed request is also marked finished so the countdown adds no timeout message,
            // then a generic server-error toast is shown.
            isloaded = true;
            dismissProgressDialog();
            ToastUtil.showToast(LoginActivity.this, "服务器出错了，请稍候重试！");
        }
    };
    /**
     * Seconds left in the countdown; the timer lowers it once a second and sets it back to 10
     * after it reaches zero.
     */
    private int timeOutTime = 10;

    /**
     * Creates the dialog once and sets it up as a non-cancelable spinner with a logging-in
     * message. It is not shown here; submitAction shows it after the request starts.
     */
    private void showProgressDialog() {
        if (progDialog == null)
            progDialog = new ProgressDialog(this);
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setIndeterminate(false);
        progDialog.setCancelable(false);
        progDialog.setMessage("登陆中，请稍候...");
    }

    /**
     * Null-checked, so reply callbacks, the countdown and onDestroy can all call it whether or not
     * a dialog was created.
     */
    private void dismissProgressDialog() {
        if (progDialog != null) {
            progDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Prepares the progress dialog before any login can be submitted, since submitAction calls
        // show on it directly.
        showProgressDialog();
        initViews();
        // Pre-fills the fields from the values loginAction saved last time, and setText also runs
        // the text watcher. The stored password is empty if remember was off.
        String phone = UserPrefrence.getUserPhone(this);
        String psd = UserPrefrence.getPassword(this);
        if (!TextUtils.isEmpty(phone) && phone != null){
            accountEtv.setText(phone);
        }
        if (!TextUtils.isEmpty(psd) && psd != null){
            psdEtv.setText(psd);
        }
    }

    private void initViews() {
        backImg = findViewById(R.id.top_title_back_img);
        titleTv = findViewById(R.id.top_title_name_text);
        backImg.setVisibility(View.GONE);
        titleTv.setText("登录");
        accountEtv = findViewById(R.id.login_account_etv);
        psdEtv = findViewById(R.id.login_password_etv);
        accountDeleteImg = findViewById(R.id.login_account_delete_img);
        psdDeleteImg = findViewById(R.id.login_password_delete_img);
        showPsdImgBtn = findViewById(R.id.login_hide_password_img);
        rembPsdImgBtn = findViewById(R.id.login_remember_password_imgbtn);
        rememberPsdLayout = findViewById(R.id.login_remember_password_layout);
        loginBtn = findViewById(R.id.login_rightnow_btn);
        forgetPsdTv = findViewById(R.id.login_forget_psd_tv);
        registTv = findViewById(R.id.login_regist_rn_tv);
        rememberPsdLayout.setOnClickListener(this);

        accountDeleteImg.setOnClickListener(this);
        psdDeleteImg.setOnClickListener(this);
        loginBtn.setOnClickListener(this);
        forgetPsdTv.setOnClickListener(this);
        registTv.setOnClickListener(this);
        showPsdImgBtn.setOnCheckedChangeListener(onShowPsdChangeListener);
        rembPsdImgBtn.setOnCheckedChangeListener(onRemPsdChangeListener);
        accountDeleteImg.setVisibility(View.INVISIBLE);
        psdDeleteImg.setVisibility(View.INVISIBLE);
        accountEtv.addTextChangedListener(textChangedWatcher);
        psdEtv.addTextChangedListener(textChangedWatcher);
    }

    @Override
    protected void onNetworkStateChanged(int networkType) {

    }

    /**
     * TextUtils.isEmpty already returns true for null, so this is true for null or "" and false
     * otherwise; spaces count as text, though callers pass trimmed strings.
     */
    private boolean textIsEmpty(String text) {
        if (TextUtils.isEmpty(text) || text == null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == accountDeleteImg) {
            accountEtv.getText().clear();
        } else if (v == psdDeleteImg) {
            psdEtv.getText().clear();
        } else if (v == loginBtn) {
            submitAction();

        } else if (v == forgetPsdTv) {
            Intent intent = new Intent(this, FindPasswordActivity.class);
            startActivity(intent);
        } else if (v == registTv) {
            Intent intent = new Intent(this, RegistStep1Activity.class);
            startActivity(intent);
        }else if (v == rembPsdImgBtn || v == rememberPsdLayout){
            if (rembPsdImgBtn.isChecked()) {
                rembPsdImgBtn.setChecked(false);
            }else {
                rembPsdImgBtn.setChecked(true);
            }
        }
    }

    /**
     * Checks run in order: empty account, phone format through DetermineFormatTool, empty
     * password, then length. Both values are trimmed first, so a 5- or 17-character password is
     * refused while 6 to 16 characters go through. The first failing check shows a toast and
     * focuses its field.
     */
    private void submitAction() {
        final String accountStr = accountEtv.getText().toString().trim();
        boolean isPhoneRight = DetermineFormatTool.isPhoneNumberValid(accountStr);
        final String psdStr = psdEtv.getText().toString().trim();
        if (textIsEmpty(accountStr)) {
            ToastUtil.showToast(this, getString(R.string.account_hint));
            accountEtv.requestFocus();
        } else if (isPhoneRight) {
            if (textIsEmpty(psdStr)) {
                ToastUtil.showToast(this, getString(R.string.password_hint));
                psdEtv.requestFocus();
            } else if (psdStr.length() < 6 || psdStr.length() > 16) {
                ToastUtil.showToast(this, getString(R.string.password_num_count_between_six_and_sixteen));
                psdEtv.requestFocus();
            } else {
                loginBtn.setEnabled(true);
                loginAction(accountStr, psdStr);
                // The dialog is shown after the asynchronous post is queued, and the reply
                // callbacks or the countdown dismiss it.
                progDialog.show();
            }
        } else {
            ToastUtil.showToast(this, "手机号格式不正确");
            accountEtv.requestFocus();
        }
    }

    /**
     * Always saves the phone, and saves the password only when rememberPsd is true (an empty
     * string otherwise). This happens before the request is sent, so the next launch pre-fills
     * what was entered even if this login fails.
     */
    private void loginAction(String mobile, String pwd) {
        final String url = "https://app.example/app/index.php?i=3&c=entry&m=ewei_shopv2&do=mobile&r=account.appLogin";

        RequestParams paramsBody = new RequestParams();
        paramsBody.put("mobile", mobile);
        paramsBody.put("pwd", pwd);
        if (rememberPsd) {
            UserPrefrence.putPassword(this, pwd);
        } else {
            UserPrefrence.putPassword(this, "");
        }
        UserPrefrence.putUserPhone(this, mobile);

        // Posts mobile and pwd as form parameters, and jsonResponseHandler handles the reply.
        MyHttpClient.post(url, paramsBody, jsonResponseHandler);
    }

    /**
     * Switches the password field between visible and masked input types, then puts the cursor
     * back at the end of the text.
     */
    private void setPasswordVisible(boolean isShowPwd) {
        if (isShowPwd) {
            psdEtv.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            psdEtv.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        psdEtv.setSelection(psdEtv.getText().length());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the dialog and cancels the timer so no countdown tick posts to a destroyed
        // activity.
        dismissProgressDialog();
        if (timeOutTimer != null) {
            timeOutTimer.cancel();
        }
    }

    /**
     * The Timer is made once per activity, and a new task is scheduled only when none is pending,
     * so a request started during a countdown reuses it. Ticks fire after 1000 ms and then every
     * 1000 ms, lowering timeOutTime on the timer thread and checking it on the UI thread. Starting
     * from 10, the tenth tick, about ten seconds in, dismisses the dialog, shows a timeout toast
     * if isloaded is still false, cancels the task and resets the count to 10.
     */
    private void timeOutCount() {
        if (timeOutTimer == null) {
            timeOutTimer = new Timer();
        }
        if (timeOutTask == null) {
            timeOutTask = new TimerTask() {
                @Override
                public void run() {
                    timeOutTime--;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (timeOutTime == 0) {
                                dismissProgressDialog();
                                if (!isloaded) {
                                    ToastUtil.showToast(LoginActivity.this, "连接超时，请稍候重试！");
                                }
                                timeOutTask.cancel();
                                timeOutTask = null;
                                timeOutTime = 10;
                            }
                        }
                    });
                }
            };
            timeOutTimer.schedule(timeOutTask, 1000, 1000);
        }
    }
}
