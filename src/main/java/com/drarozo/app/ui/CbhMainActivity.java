/*
 * Hosts the main screen, a ViewPager with a news page and a user-center page that is driven by a
 * bottom tab bar, plus a market tab that opens a separate screen instead of a page. Tab clicks and
 * page selection both go through setSelectTab, which resets all three tabs before highlighting
 * one. When scrolling settles, pages that implement ViewPagerVisibilityListener are told they were
 * hidden or shown. On creation a version check runs, and a differing server version fills the
 * update fields and posts UPDATE_CLIENT, which shows the update dialog. Accepting it downloads the
 * package on a worker thread and hands it to the installer, while declining a forced update closes
 * every activity.
 */
package com.drarozo.app.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarozo.app.R;
import com.drarozo.app.entity.UserPrefrence;
import com.drarozo.app.entity.VersionResponse;
import com.drarozo.app.tools.ActivityCollector;
import com.drarozo.app.tools.DialogBuilder;
import com.drarozo.app.tools.DownLoadManager;
import com.drarozo.app.tools.MyHttpClient;
import com.drarozo.app.tools.ToastUtil;
import com.drarozo.app.tools.Version;
import com.drarozo.app.ui.Fragment.NewsFragment;
import com.drarozo.app.ui.Fragment.UserCenterFragment;
import com.drarozo.app.ui.adapter.CbhMainViewPagerAdapter;
import com.drarozo.app.ui.adapter.UpdateTextAdapter;
import com.drarozo.app.view.NoScrollViewPager;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONObject;

public class CbhMainActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener,
        NewsFragment.OnWebViewCanGoBackListener {

    /**
     * Tab ids double as pager positions: setSelectAll passes them straight to setCurrentItem and
     * setSelectTab switches on the position, so they must match the order in which initViewPagers
     * adds fragments and tabs.
     */
    private static final int TAB_ID_NEWS = 0;
    private static final int TAB_ID_USER_CENTER = 1;

    /**
     * Set from the cookie_request extra in onCreate, which leaves it null when the extra is
     * absent; the getter and setter let other code read or replace it.
     */
    private String mCookie;

    public void setmCookie(String mCookie) {
        this.mCookie = mCookie;
    }

    public String getmCookie() {
        return mCookie;
    }

    private WebView mWebView;

    private NoScrollViewPager mainViewPager;

    private View newsTabLayout;
    private View marketTabLayout;
    private View userCenterTabLayout;

    private ImageView newsTabImg;
    private TextView newsTabTv;
    private ImageView marketTabImg;
    private TextView marketTabTv;
    private ImageView userCenterTabImg;
    private TextView userCenterTabTv;

    private CbhMainViewPagerAdapter viewpagerAdapter;

    protected boolean isDataLoaded = false;

    //定义变量以便关联
    private int mCurrentPosition = -1;
    /**
     * -1 means no page yet. onPageSelected stores the target here and the idle scroll state copies
     * it into mCurrentPosition, so the first idle sends no hide event.
     */
    private int mNextPosition = -1;


    Integer initTabId = null;
    /**
     * 资讯展示fragment
     */
    private NewsFragment newsFragment;
    /**
     * 我的展示fragment
     */
    private UserCenterFragment userCenterFragment;

    /**
     * 退出程序的标识
     */
    private boolean isExit = false;

    private View bottomLayout;

    /* 更新版本变量 */
    private ProgressDialog pd; // 进度条对话框
    private static final int UPDATE_NONEED = 0;// 无需更新
    private static final int UPDATE_CLIENT = 1;// 有新版本
    private static final int GET_UPDATEINFO_ERROR = 2;// 获取服务器更新信息失败
    private static final int DOWN_ERROR = 3; // 下载新版本失败
    private static final int DOWN_CANCEL = 4; // 下载取消
    private static final int DOWN_REFUSE = 5; // 取消新版本下载

    private String newVersionUrl;// 服务器返回的新版本下载地址
    private List<String> updateInfos;// 新版本文字说明

    /**
     * The string "1" means a forced update: the cancel button reads as exit, the progress dialog
     * can't be cancelled, and declining posts DOWN_REFUSE.
     */
    private String isNeeded;//是否需要强制更新

    /**
     * Created lazily in showUpdateVersionDialog. The dialog buttons and views below are assigned
     * only there, so they stay null until the dialog is first built, and onClick compares against
     * them by reference.
     */
    private DialogBuilder dialogBuilder;

    private Button dialogCancelBtn;
    private Button dialogUpdateBtn;
    private Button dialogSureBtn;

    private TextView noNewVersionTv;
    private ListView versionLv;
    private View btnLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chb_main);


        requestVersion();
        mCookie = getIntent().getStringExtra("cookie_request");
        initViews();
        initViewPagers();
        // setSelectTab must run after initViews because it writes to the tab views.
        mainViewPager.setCurrentItem(TAB_ID_NEWS);

        this.setSelectAll(TAB_ID_NEWS);

    }

    @Override
    protected void onNetworkStateChanged(int netWorkState) {
        // Only the -1 state shows the no-network toast, and every other state is ignored here.
        if (netWorkState == -1) {
            ToastUtil.showToast(CbhMainActivity.this, "当前无网络");
        }
    }

    /**
     * 初始化ViewPager
     */
    private void initViewPagers() {
        // Fragments are added in the same order as the tab ids, so position 0 holds NewsFragment
        // and position 1 holds UserCenterFragment.
        List<Fragment> fragments = new ArrayList<>();
        newsFragment = new NewsFragment();
        userCenterFragment = new UserCenterFragment();
        fragments.add(newsFragment);
        fragments.add(userCenterFragment);
        viewpagerAdapter = new CbhMainViewPagerAdapter(getSupportFragmentManager(), fragments);
        viewpagerAdapter.addTab(TAB_ID_NEWS);
        viewpagerAdapter.addTab(TAB_ID_USER_CENTER);
        mainViewPager.setAdapter(viewpagerAdapter);
        mainViewPager.setNoScroll(true);
    }

    /**
     * 初始化view
     */
    private void initViews() {
        mainViewPager = findViewById(R.id.main_viewpager);

        newsTabLayout = findViewById(R.id.tab_first_layout);
        marketTabLayout = findViewById(R.id.tab_second_layout);
        userCenterTabLayout = findViewById(R.id.tab_third_layout);
        bottomLayout = findViewById(R.id.main_bottom_layout);

        newsTabImg = findViewById(R.id.tab_first_img);
        marketTabImg = findViewById(R.id.tab_second_img);
        userCenterTabImg = findViewById(R.id.tab_third_img);

        newsTabTv = findViewById(R.id.tab_first_text);
        marketTabTv = findViewById(R.id.tab_second_text);
        userCenterTabTv = findViewById(R.id.tab_third_text);

        // The activity listens to all three tabs, and onClick tells them apart by view reference.
        newsTabLayout.setOnClickListener(this);
        marketTabLayout.setOnClickListener(this);
        userCenterTabLayout.setOnClickListener(this);

        mainViewPager.addOnPageChangeListener(this);
    }


    /**
     * ViewPager的监听器
     * 当ViewPager中页面的状态发生改变时调用
     */
    @Override
    public void onPageSelected(int position) {
        // 重置Tab状态
        resumeTab();
        // Only recorded here. The fragment visibility events wait until the scroll state returns
        // to idle.
        mNextPosition = position;
        setSelectTab(position);

    }

    /**
     * Resets all three tabs, including the market tab that has no page, so that whichever
     * highlight follows is the only one shown.
     */
    private void resumeTab() {
        newsTabImg.setImageResource(R.drawable.tab_icon_information_nor);
        marketTabImg.setImageResource(R.drawable.tab_icon_store_nor);
        userCenterTabImg.setImageResource(R.drawable.tab_icon_personal_nor);

        newsTabTv.setTextColor(ContextCompat.getColor(this, R.color.main_default));
        marketTabTv.setTextColor(ContextCompat.getColor(this, R.color.main_default));
        userCenterTabTv.setTextColor(ContextCompat.getColor(this, R.color.main_default));
    }

    /**
     * ViewPager的监听器
     * 当页面在滚动的时候被回调
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * ViewPager的监听器
     * 当页面的滚动状态发生改变时被回调
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        // Example: on a move from page 0 to 1, onPageSelected sets mNextPosition to 1, and at idle
        // page 0 gets false, page 1 gets true and mCurrentPosition becomes 1. Going idle with no
        // new selection sends false then true to the same page.
        switch (state) {
            case ViewPager.SCROLL_STATE_IDLE:
                if (mCurrentPosition >= 0) {
                    sendFragmentVisibilityChange(mCurrentPosition, false);
                }
                if (mNextPosition >= 0) {
                    sendFragmentVisibilityChange(mNextPosition, true);
                }
                mCurrentPosition = mNextPosition;
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == newsTabLayout) {
            setSelectAll(TAB_ID_NEWS);
        } else if (v == marketTabLayout) {
            // The market tab has no pager page. It highlights itself and starts CbhMarketActivity,
            // leaving the pager on its current page.
            resumeTab();
            marketTabImg.setImageResource(R.drawable.tab_icon_store_pre);
            marketTabTv.setTextColor(ContextCompat.getColor(this, R.color.main_selected_blue));

            Intent intent = new Intent(this, CbhMarketActivity.class);
            startActivity(intent);
        } else if (v == userCenterTabLayout) {
            setSelectAll(TAB_ID_USER_CENTER);
        } else if (v == dialogCancelBtn) {//取消更新
            dialogBuilder.dismiss();
            // Only a forced update turns cancel into DOWN_REFUSE, which closes the app through the
            // handler; otherwise the dialog just closes.
            if ("1".equals(isNeeded)) {//强制更新时退出程序
                Message msg = new Message();
                msg.what = DOWN_REFUSE;
                handler.sendMessage(msg);
            }

        } else if (v == dialogUpdateBtn) {//立即更新
            dialogBuilder.dismiss();
            downLoadApk();
        }
    }


    /**
     * 改变Fragment的可见状态
     *
     * @param position  Fragment在ViewPager的位置
     * @param isVisible Fragment是否可见
     */
    private void sendFragmentVisibilityChange(int position, boolean isVisible) {
        // getFragmentAt throws IllegalStateException for an unknown position, and catching it here
        // keeps the scroll callback from crashing.
        try {
            Fragment fragment = getFragmentAt(position);
            if (fragment instanceof ViewPagerVisibilityListener) {
                ((ViewPagerVisibilityListener) fragment).onVisibilityChanged(isVisible);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取位于ViewPager某个位置的Fragment
     *
     * @param position Fragment在ViewPager的位置
     * @return 指定位置的Fragment
     */
    private Fragment getFragmentAt(int position) {
        // Maps the position to a tab id through the adapter and returns the held field for that
        // id. A null id, or an id other than the two tabs, ends in the exception.
        Integer id = viewpagerAdapter.getIdForPosition(position);
        if (id != null) {
            if (id == TAB_ID_NEWS) {
                return newsFragment;
            } else if (id == TAB_ID_USER_CENTER) {
                return userCenterFragment;
            }
        }
        throw new IllegalStateException("Unknown fragment index: " + position);
    }


    @Override
    public void onAttachFragment(Fragment fragment) {
        // May run before initViews and initViewPagers, for instance when fragments are restored
        // during super.onCreate, so the pager and adapter are null-checked and -1 stands for no
        // position.
        int currentPosition = mainViewPager != null ? mainViewPager.getCurrentItem() : -1;
        Integer id = null;
        if (viewpagerAdapter != null) {
            id = viewpagerAdapter.getIdForPosition(currentPosition);
        }
        if (fragment instanceof NewsFragment) {
            // Keeps the held field pointing at the NewsFragment instance the fragment manager
            // actually attached, which getFragmentAt and onKeyDown then use.
            newsFragment = (NewsFragment) fragment;
            if (initTabId == id && id != null && id == TAB_ID_NEWS) {
                initTabId = null;
            }
        }
    }

    /**
     * 设置当前选中Tab
     */
    private void setSelectTab(int i) {

        resumeTab();
        // Any position other than the two tab ids leaves every tab unselected after the reset.
        switch (i) {
            case TAB_ID_NEWS:
                newsTabImg.setImageResource(R.drawable.tab_icon_information_pre);
                newsTabTv.setTextColor(ContextCompat.getColor(this, R.color.main_selected_blue));
                break;
            case TAB_ID_USER_CENTER:
                userCenterTabImg.setImageResource(R.drawable.tab_icon_personal_pre);
                userCenterTabTv.setTextColor(ContextCompat.getColor(this, R.color.main_selected_blue));
                break;

        }
    }

    /**
     * 设置选中
     */
    private void setSelectAll(int i) {
        // Highlights first, then moves the pager. If the page changes, onPageSelected highlights
        // the same position again with the same result.
        this.setSelectTab(i);
        mainViewPager.setCurrentItem(i);
    }

    @Override
    public void onBackPressed() {
        // The first press sets isExit and shows a toast, and a Timer thread clears it after 2000
        // ms, so only a second press inside that window exits and finishes every activity in
        // ActivityCollector.
        if (!isExit) {
            isExit = true;
            ToastUtil.showToast(CbhMainActivity.this, "再按一次退出程序");
            Timer tExit = new Timer();
            tExit.schedule(new TimerTask() {

                @Override
                public void run() {
                    isExit = false;

                }
            }, 2000);
        } else {
            super.onBackPressed();
            ActivityCollector.finishAll();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Uses the news WebView when that fragment's user-visible hint is set and no WebView when
        // the user-center page is visible, otherwise keeping the previous one. Back then walks web
        // history first and falls to the default key handling only when there is none.
        if (newsFragment.getUserVisibleHint()) {
            mWebView = newsFragment.getWebView();
        } else if (userCenterFragment.isVisible()) {
            mWebView = null;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void OnWebViewCanGoBackListener(boolean isBack) {
        // NewsFragment reports its back-navigation state here; the bottom tab bar is hidden while
        // isBack is true and shown otherwise.
        if (isBack) {
            bottomLayout.setVisibility(View.GONE);
        } else {
            bottomLayout.setVisibility(View.VISIBLE);
        }
    }


    //获取服务器版本---------------------------------------------------------
    JsonHttpResponseHandler versionHandler = new JsonHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            Log.d("", "--------------requestVersion-------onSuccess-response.toString(): " + response.toString());
            // Only resultCode "1" counts as a valid reply; any other code stores that there is no
            // new version.
            VersionResponse rsp = new Gson().fromJson(response.toString(), VersionResponse.class);
            if ("1".equals(rsp.resultCode)) {
                String[] versions = Version.getVersion(CbhMainActivity.this);
                String localVersion = versions[0];
                String versionCode = versions[1];
                Log.d("", "----onSuccess-localVersion: " + localVersion + "--versionCode--: " + versionCode);
                // Index 0 of the local version array is compared with newVersion and index 1 is
                // only logged. Any inequality, including a null newVersion, counts as a new
                // version.
                if (!localVersion.equals(rsp.newVersion)) {
                    UserPrefrence.setHasNewVersion(CbhMainActivity.this, true);

                    isNeeded = rsp.isForce;
                    newVersionUrl = rsp.appUrl;
                    List<VersionResponse.VersionExplain> explains = rsp.explain;

                    updateInfos = new ArrayList<>();
                    // Each explanation is numbered from 1, so contents A and B become "1.A" and
                    // "2.B". With a null or empty list the new-version flag is still stored but no
                    // dialog is posted.
                    if (explains != null && explains.size() != 0) {
                        for (int i = 0; i < explains.size(); i++) {
                            String updateInfo = explains.get(i).content;
                            updateInfos.add((i + 1) + "." + updateInfo);
                        }

                        Message msg = new Message();
                        msg.what = UPDATE_CLIENT;
                        handler.sendMessage(msg);
                    }
                }
            } else {
                UserPrefrence.setHasNewVersion(CbhMainActivity.this, false);
            }
        }


        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            super.onFailure(statusCode, headers, responseString, throwable);
        }

    };


    /*
* 更新版本的处理
* */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case UPDATE_NONEED://本地版本和服务器返回的一致时

                case UPDATE_CLIENT://本地版本和服务器返回的版本不一致时

                    //请求服务器的版本信息时，对话框提示用户发现新版本
                    showUpdateVersionDialog(isNeeded);

                    break;
                case GET_UPDATEINFO_ERROR:
                    ToastUtil.showToast(CbhMainActivity.this, "获取服务器更新信息失败");
                    break;
                case DOWN_ERROR:
                    ToastUtil.showToast(CbhMainActivity.this, "下载新版本失败");
                    if (pd != null) {//下载失败或用户取消时，将pd关闭掉
                        pd.dismiss();
                    }
                    break;
                case DOWN_CANCEL:
                    ToastUtil.showToast(CbhMainActivity.this, "下载取消");
                    if (pd != null) {//下载失败或用户取消时，将pd关闭掉
                        pd.dismiss();
                    }
                    break;
                case DOWN_REFUSE:
                    ToastUtil.showToast(CbhMainActivity.this, "取消下载，程序即将退出...");
                    if (pd != null) {//下载失败或用户取消时，将pd关闭掉
                        pd.dismiss();
                    }
                    // Finishes every tracked activity, then sets the transition animation for the
                    // closing screen.
                    ActivityCollector.finishAll();
                    overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
                    break;

                default:
                    break;
            }
        }
    };

    private void requestVersion() {
        String url = "http://app-update.example/app/index.php?c=appUpdate&a=android";
        RequestParams paramsBody = new RequestParams();
        paramsBody.put("", "");
        MyHttpClient.post(url, paramsBody, versionHandler);
    }

    private void showUpdateVersionDialog(String isNeeded) {
        // The views, list adapter and cancel label are set only when the dialog is first built,
        // and later calls show the same dialog again.
        if (dialogBuilder == null) {
            dialogBuilder = new DialogBuilder(this);

            dialogBuilder.setCanceledOnTouchOutside(false);
            View dialogView = LayoutInflater.from(CbhMainActivity.this).inflate(R.layout.dialog_update_version, null);

            dialogBuilder.setContentView(dialogView)
                    .setGravity(Gravity.CENTER) //屏幕居中
                    .setWidthWrapContent();

            dialogCancelBtn = dialogView.findViewById(R.id.dialog_update_later_btn);
            dialogUpdateBtn = dialogView.findViewById(R.id.dialog_update_now_btn);
            versionLv = dialogView.findViewById(R.id.dialog_lv);
            dialogSureBtn = dialogView.findViewById(R.id.dialog_update_sure_btn);
            noNewVersionTv = dialogView.findViewById(R.id.dialog_no_new_version_info_tv);
            btnLayout = dialogView.findViewById(R.id.dialog_update_layout);


            //需要重新设置对话框中的参数
            versionLv.setVisibility(View.VISIBLE);
            btnLayout.setVisibility(View.VISIBLE);
            dialogSureBtn.setVisibility(View.GONE);
            noNewVersionTv.setVisibility(View.GONE);

            // Reads updateInfos, which versionHandler must already have filled before posting
            // UPDATE_CLIENT.
            UpdateTextAdapter tvAdapter = new UpdateTextAdapter(CbhMainActivity.this, updateInfos);
            versionLv.setAdapter(tvAdapter);

            if ("1".equals(isNeeded)) {
                dialogCancelBtn.setText("退出程序");
            } else {
                dialogCancelBtn.setText("稍后再说");
            }

            // All buttons report to the activity's onClick, which matches them against these
            // fields.
            dialogCancelBtn.setOnClickListener(this);
            dialogUpdateBtn.setOnClickListener(this);
            dialogSureBtn.setOnClickListener(this);
        }
        dialogBuilder.show();
    }

    private void downLoadApk() {

        // A new progress dialog per download. It is passed to DownLoadManager and dismissed by the
        // handler on error, cancel or refusal.
        pd = new ProgressDialog(CbhMainActivity.this);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);//设置进度条样式
        if ("1".equals(isNeeded)) {
            pd.setCancelable(false);//强制更新时不可取消
        } else {
            pd.setCancelable(true);
        }
        pd.setCanceledOnTouchOutside(false);
        pd.setMessage("新版本下载更新中...");
        // Shows progress and max as two integers followed by M, taking the values DownLoadManager
        // writes into pd.
        pd.setProgressNumberFormat("%1d M/%2d M");
        // A back-key cancel, possible only when the update is not forced, posts DOWN_CANCEL so the
        // handler shows a toast and dismisses pd.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                Message msg = new Message();
                msg.what = DOWN_CANCEL;
                handler.sendMessage(msg);

            }
        });
        pd.show();
        // The download runs off the main thread. Any exception, including a failed download or an
        // interrupted sleep, becomes DOWN_ERROR through the handler.
        new Thread() {
            public void run() {
                try {
                    File file = DownLoadManager.getFileFromServer(newVersionUrl, pd);
                    sleep(3000);
                    installApk(file);
                    pd.dismiss(); // 结束掉进度条对话框
                } catch (Exception e) {
                    Message msg = new Message();
                    msg.what = DOWN_ERROR;
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        }.start();
    }

    // 安装apk
    private void installApk(File file) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // A file Uri with the APK MIME type lets the system package installer handle the
        // downloaded file.
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        startActivity(intent);

        // Every tracked activity is finished right after the installer is started, so the app
        // closes while installation proceeds.
        ActivityCollector.finishAll();
    }

}
