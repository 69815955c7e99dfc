/*
 * Shows the signed-in user's profile and account figures, opens related web pages, logs out, and
 * checks for and installs app updates. When the activity is ready, the fragment binds its views,
 * then posts a user-info request and a version request; the JSON handlers fill fields and update
 * the UI on success. The version handler stores the forced-update flag, download address and
 * numbered release notes, which the update dialog and the download thread read later. The download
 * runs on a background thread, checks the APK's package name and signature against the installed
 * app, and reports failure or cancel through the Handler.
 */
package com.drarozo.app.ui.Fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarozo.app.R;
import com.drarozo.app.entity.User;
import com.drarozo.app.entity.UserPrefrence;
import com.drarozo.app.entity.VersionResponse;
import com.drarozo.app.tools.ActivityCollector;
import com.drarozo.app.tools.BitmapHandler;
import com.drarozo.app.tools.DialogBuilder;
import com.drarozo.app.tools.DownLoadManager;
import com.drarozo.app.tools.MyHttpClient;
import com.drarozo.app.tools.ToastUtil;
import com.drarozo.app.tools.Version;
import com.drarozo.app.ui.LoadWebViewActivity;
import com.drarozo.app.ui.LoginActivity;
import com.drarozo.app.ui.adapter.UpdateTextAdapter;
import com.google.gson.Gson;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class UserCenterFragment extends Fragment implements View.OnClickListener {

    private ImageView headImg;
    private TextView nameTv;
    private TextView stateTv;
    private TextView balanceTv;
    private TextView pointsTv;
    private View infoLayout;
    private View businessLayout;
    private View companyLayout;
    private View activityLayout;
    private View logoutLayout;
    private View btnLayout;
    /**
     * Profile values copied from the last successful user-info response; setUserUi reads them, so
     * they must be assigned before it runs.
     */
    private String userName;
    private String headUrl;
    private String currentCash;
    private String integral;
    private String userIdentity;
    private BitmapUtils mBitmapUtils;
    private TextView noNewVersionTv;
    private ImageView newImg;
    private ImageView versionNewImg;
    private TextView versionNewTv;
    private Button dialogCancelBtn;
    private Button dialogUpdateBtn;
    private Button dialogSureBtn;
    private ListView versionLv;
    //更新的说明信息
    private List<String> updateInfos;
    //app更新文件下载地址
    private String newVersionUrl;

    /**
     * Values for Message.what, shared by the download thread, the cancel listener, the version
     * handler and the Handler below.
     */
    private static final int UPDATE_NONEED = 0; //无需更新应用
    private static final int UPDATE_CLIENT = 1; //需要更新应用
    private static final int GET_UPDATEINFO_ERROR = 2; //获取服务器更新信息失败
    private static final int DOWN_ERROR = 3; //下载新版本失败
    private static final int DOWN_CANCEL = 4; //下载取消
    private static final int DOWN_REFUSE = 5;
    /**
     * Forced-update flag taken from the version response; "1" relabels the dialog's cancel button
     * and makes the progress dialog non-cancelable. It stays null until a newer version is
     * reported.
     */
    private String isNeeded;

    /**
     * Callback for the user-info post; it fills the profile fields and redraws them, or handles
     * the server's error message.
     */
    JsonHttpResponseHandler userInfoHandler = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            // A response can arrive after the fragment has detached, when getActivity() returns
            // null and every later call would fail.
            if (getActivity() == null) {
                return;
            }
            Log.d("", "-----91-----onSuccess--response: "+response.toString());
            User rsp = new Gson().fromJson(response.toString(), User.class);
            // Only resultCode "1" counts as success; any other code shows the server's msg as a
            // toast.
            if ("1".equals(rsp.resultCode)) {
                userName = rsp.nName;
                // Relative avatar paths are turned into absolute addresses; a null headUrl stays
                // null and is passed to the image loader as it is.
                headUrl = rsp.headUrl == null ? null : containHttp(rsp.headUrl);
                currentCash = rsp.currentcash;
                integral = rsp.integral;
                userIdentity = rsp.userIdentity;

                setUserUi();

            } else {
                ToastUtil.showToast(getActivity(), rsp.msg);
                // When the server reports that the user does not exist, the login screen opens and
                // the stored phone and password are blanked, so they are not reused.
                if ("用户不存在".equals(rsp.msg)) {
                   getActivity() .startActivity(new Intent(getActivity(), LoginActivity.class));
                    UserPrefrence.putUserPhone(getActivity(), "");
                    UserPrefrence.putPassword(getActivity(), "");
                }
            }


        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            super.onFailure(statusCode, headers, responseString, throwable);
        }
    };

    /**
     * Receives the result codes on the thread that created the fragment, so toasts and
     * progress-dialog dismissal do not run on the download thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case GET_UPDATEINFO_ERROR:
                    ToastUtil.showToast(getActivity(), "获取服务器更新信息失败");
                    break;
                case DOWN_ERROR:
                    ToastUtil.showToast(getActivity(), "下载新版本失败");
                    if (pd != null) {
                        pd.dismiss();
                    }
                    break;
                case DOWN_CANCEL:
                    ToastUtil.showToast(getActivity(), "下载取消");
                    if (pd != null) {
                        pd.dismiss();
                    }
                    break;
                // Dismisses the progress dialog, finishes every activity tracked by
                // ActivityCollector, then sets the exit animation.
                case DOWN_REFUSE:
                    ToastUtil.showToast(getActivity(), "取消下载，程序即将退出...");
                    if (pd != null) {
                        pd.dismiss();
                    }
                    ActivityCollector.finishAll();
                    getActivity() .overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
                    break;
                case UPDATE_NONEED:

                    break;

            }
        }
    };
    /**
     * Progress dialog for the current download; downLoadApk creates a new one each time, and the
     * download thread and the Handler both use it.
     */
    private ProgressDialog pd;
    /**
     * Created on the first call to showUpdateVersionDialog and reused afterwards, so the dialog
     * views are looked up only once.
     */
    private DialogBuilder dialogBuilder;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_center, container, false);
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mBitmapUtils = new BitmapUtils(getActivity()); // 使用之前把图片放到初始化中。实际开发中避免多个组件,重复创建;
        // initViews must run before either request, because the user-info callback writes into the
        // views it binds.
        initViews();
        requestUserInfoFromService();
        requestVersion();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also runs right after onActivityCreated on first display, so two user-info
        // requests go out at startup; later resumes refresh the data.
        requestUserInfoFromService();
    }

    private void setUserUi() {
        nameTv.setText(userName);
        stateTv.setText(userIdentity);
        balanceTv.setText(currentCash);
        pointsTv.setText(integral);

        Log.d("ContentValues", "setUserUi---headUrl: "+headUrl);
        // The callback crops a successful load into a circle before showing it; a failed load
        // leaves the image view unchanged.
        mBitmapUtils.display(headImg, headUrl,
                new BitmapLoadCallBack<View>() {
                    @Override
                    public void onLoadFailed(View container, String uri,
                                             Drawable drawable) {
                    }

                    @Override
                    public void onLoadCompleted(View container, String uri,
                                                Bitmap bitmap,
                                                BitmapDisplayConfig config,
                                                BitmapLoadFrom from) {
                        //加载成功，裁成圆形后显示
                        bitmap = BitmapHandler.createCircleBitmap(bitmap);
                        ((ImageView) container).setImageBitmap(bitmap);
                    }
                });

    }

    /**
     * Posts the stored user id; the reply goes to userInfoHandler.
     */
    private void requestUserInfoFromService() {
        String url = "http://app-server.example/app/index.php?i=3&c=entry&m=ewei_shopv2&do=mobile&r=account.appGetMemberInfo";
        RequestParams paramsBody = new RequestParams();
        paramsBody.put("id", UserPrefrence.getUserId(getActivity()));
        MyHttpClient.post(url, paramsBody, userInfoHandler);
    }

    private String containHttp(String headUrl) {
        if (!headUrl.contains("http://") && !headUrl.contains("https://")) {
            headUrl = "http://app-server.example" + headUrl;
        }
        return headUrl;
    }

    private void initViews() {
        // Views are looked up through the activity, so this works only after the fragment's layout
        // has been attached to the activity's view tree.
        headImg = getActivity().findViewById(R.id.user_center_headimg);
        nameTv = getActivity().findViewById(R.id.user_center_username_tv);
        stateTv = getActivity().findViewById(R.id.user_center_user_state_tv);
        balanceTv = getActivity().findViewById(R.id.user_center_user_balance_tv);
        pointsTv = getActivity().findViewById(R.id.user_center_user_points_tv);

        infoLayout = getActivity().findViewById(R.id.user_center_info_layout);
        businessLayout = getActivity().findViewById(R.id.user_center_business_layout);
        companyLayout = getActivity().findViewById(R.id.user_center_companyinfo_layout);
        activityLayout = getActivity().findViewById(R.id.user_center_user_activities_layout);
        logoutLayout = getActivity().findViewById(R.id.user_center_log_out_layout);
        newImg = getActivity().findViewById(R.id.user_center_new_img);

        versionNewImg = getActivity().findViewById(R.id.user_center_version_update_img);
        versionNewTv = getActivity().findViewById(R.id.user_center_version_update_tv);

        // The stored new-version flag was set by an earlier version check; the check started in
        // this call has not finished yet, so the badges can lag one launch behind.
        if (UserPrefrence.hasNewVersion(getActivity())) {
            versionNewTv.setVisibility(View.VISIBLE);
            newImg.setVisibility(View.VISIBLE);
        } else {
            versionNewTv.setVisibility(View.INVISIBLE);
            newImg.setVisibility(View.INVISIBLE);
        }

        infoLayout.setOnClickListener(this);
        businessLayout.setOnClickListener(this);
        companyLayout.setOnClickListener(this);
        activityLayout.setOnClickListener(this);
        logoutLayout.setOnClickListener(this);
        versionNewImg.setOnClickListener(this);
        versionNewTv.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each web-page entry passes a title and an address to LoadWebViewActivity, which loads
        // them.
        if (v == infoLayout) {
            Intent intent = new Intent(getActivity(), LoadWebViewActivity.class);
            intent.putExtra("title", "个人资料");
            intent.putExtra("url", "http://app-server.example/app/index.php?i=3&c=entry&m=ewei_shopv2&do=mobile&r=member.info");
            startActivity(intent);
        } else if (v == businessLayout) {
            Intent intent = new Intent(getActivity(), LoadWebViewActivity.class);
            intent.putExtra("title", "商务合作");
            intent.putExtra("url", "http://app-server.example/app/index.php?i=3&c=site&a=site&do=detail&id=7");
            startActivity(intent);
        } else if (v == companyLayout) {
            Intent intent = new Intent(getActivity(), LoadWebViewActivity.class);
            intent.putExtra("title", "企业介绍");
            intent.putExtra("url", "http://app-server.example/app/index.php?i=3&c=site&a=site&do=detail&id=9");
            startActivity(intent);
        } else if (v == activityLayout) {
            Intent intent = new Intent(getActivity(), LoadWebViewActivity.class);
            intent.putExtra("title", "活动发布");
            intent.putExtra("url", "http://app-server.example/app/index.php?i=3&c=site&a=site&do=detail&id=10");
            startActivity(intent);
        } else if (v == logoutLayout) {
            // 退出后清空存储的登录信息
            UserPrefrence.putUserPhone(getActivity(), "");
            UserPrefrence.putPassword(getActivity(), "");
            UserPrefrence.putCookie(getActivity(), "");
            UserPrefrence.putUserId(getActivity(), "");
            UserPrefrence.putUserPower(getActivity(), "");

            // Logout then returns to login and finishes the host activity, so the back button
            // cannot reach the logged-in screen.
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivity(intent);
            getActivity().finish();
        } else if (v == versionNewImg || v == versionNewTv) {
            // With a stored new version, the dialog shows release notes and update buttons;
            // otherwise it shows the no-new-version text and a single confirm button.
            if (UserPrefrence.hasNewVersion(getActivity())) {
                showUpdateVersionDialog(isNeeded,true);
            } else {
                showUpdateVersionDialog(null,false);
            }
        } else if (v == dialogCancelBtn || v == dialogSureBtn) {
            //暂不更新
            dialogBuilder.dismiss();
        } else if (v == dialogUpdateBtn) {
            // The dialog closes before the download starts, so only the progress dialog stays on
            // screen.
            dialogBuilder.dismiss();
            downLoadApk();
        }
    }


    /**
     * Reconfigures one shared dialog for either mode. Every view it toggles must be set again in
     * both branches, because the dialog keeps its last state between calls.
     */
    private void showUpdateVersionDialog(String isNeeded,boolean newVersion) {
        if (dialogBuilder == null) {
            dialogBuilder = new DialogBuilder(getActivity());
            dialogBuilder.setCanceledOnTouchOutside(false);

            // 设置Dialog的样式
            View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_update_version, null);
            dialogBuilder.setContentView(dialogView)
                    .setGravity(Gravity.CENTER)
                    .setWidthWrapContent();

            dialogCancelBtn = dialogView.findViewById(R.id.dialog_update_later_btn);
            dialogUpdateBtn = dialogView.findViewById(R.id.dialog_update_now_btn);
            versionLv = dialogView.findViewById(R.id.dialog_lv);
            dialogSureBtn = dialogView.findViewById(R.id.dialog_update_sure_btn);
            noNewVersionTv = dialogView.findViewById(R.id.dialog_no_new_version_info_tv);
            btnLayout = dialogView.findViewById(R.id.dialog_update_layout);
        }

            // Inside the new-version branch, isNeeded "1" (forced) only changes the cancel
            // button's label; both the cancel and confirm buttons just dismiss the dialog through
            // onClick.
            if (newVersion) {
                if ("1".equals(isNeeded)) {
                    dialogCancelBtn.setText("退出程序");
                } else {
                    dialogCancelBtn.setText("稍后再说");
                }
            versionLv.setVisibility(View.VISIBLE);
            btnLayout.setVisibility(View.VISIBLE);
            dialogSureBtn.setVisibility(View.GONE);
            noNewVersionTv.setVisibility(View.GONE);
            // updateInfos comes from the version response; it is null if no newer version was
            // reported during this fragment's life.
            UpdateTextAdapter tvAdapter = new UpdateTextAdapter(getActivity(),updateInfos);
            versionLv.setAdapter(tvAdapter);
            } else {
            versionLv.setVisibility(View.GONE);
            btnLayout.setVisibility(View.GONE);
            dialogSureBtn.setVisibility(View.VISIBLE);
            noNewVersionTv.setVisibility(View.VISIBLE);
            }
            // Listeners are set again on every call; onClick tells the buttons apart by identity.
            dialogCancelBtn.setOnClickListener(this);
            dialogUpdateBtn.setOnClickListener(this);
            dialogSureBtn.setOnClickListener(this);
        dialogBuilder.show();
    }

    /**
     * 从服务器中下载集成最新的APK包
     */
    private void downLoadApk() {
        // The progress dialog is passed to DownLoadManager, which updates it while the download
        // runs.
        pd = new ProgressDialog(getActivity());
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // A forced update ("1") cannot be cancelled with the back key; any other value allows
        // cancelling, which sends DOWN_CANCEL.
        if ("1".equals(isNeeded)) {
            pd.setCancelable(false);
        } else {
            pd.setCancelable(true);
        }
        pd.setCanceledOnTouchOutside(false);
        pd.setMessage("新版本下载更新中...");
        // Format for the progress numbers; the two placeholders are the current and the maximum
        // progress values.
        pd.setProgressNumberFormat("%1d M/%2d M");
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Message msg = new Message();
                msg.what = DOWN_CANCEL;
                handler.sendMessage(msg);
            }
        });
        pd.show();

        // 开启一个新的子线程进行下载
        new Thread() {
            @Override
            public void run() {
                File file = null;
                try {
                    // Blocks this background thread until the file is fetched from newVersionUrl;
                    // any exception here or below leads to DOWN_ERROR.
                    file = DownLoadManager.getFileFromServer(newVersionUrl, pd);
                    // Waits three seconds after the download returns, before the signature check.
                    sleep(3000);
                    // The APK is installed only if its package name and signatures match the
                    // running app; otherwise the thrown exception is reported as a download error.
                    if (!isSignedAsInstalledApp(file)) {
                        throw new IllegalStateException("APK package or signature does not match the installed application");
                    }
                    // 安装APK文件
                    installApk(file);
                    // Runs after installApk has already started the installer and finished all
                    // tracked activities.
                    pd.dismiss();
                } catch (Exception e) {
                    // 下载文件异常
                    Message msg = new Message();
                    // A new Message is sent for each failure; the Handler shows the error and
                    // dismisses pd on its own thread.
                    msg.what = DOWN_ERROR;
                    handler.sendMessage(msg);

                    e.printStackTrace();
                }
            }
        }.start();
    }


    /**
     * Returns true only when the archive parses, declares this app's package name, and carries a
     * non-empty signature array equal element by element, in order, to the installed app's array.
     * For example, one matching signature against one installed gives true, and an archive for
     * another package gives false.
     */
    private boolean isSignedAsInstalledApp(File file) throws PackageManager.NameNotFoundException {
        if (file == null || getActivity() == null) {
            return false;
        }
        PackageManager pm = getActivity().getPackageManager();
        String packageName = getActivity().getPackageName();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // getPackageArchiveInfo returns null for a file that does not parse as an APK; in that
        // case, and when there are no signatures, the method returns false.
        if (archive == null || !packageName.equals(archive.packageName) || archive.signatures == null) {
            return false;
        }
        // NameNotFoundException is declared rather than caught here, so the download thread's
        // catch turns it into DOWN_ERROR.
        PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        // The length check stops an empty archive array from matching.
        return installed.signatures != null && archive.signatures.length > 0
                && Arrays.equals(archive.signatures, installed.signatures);
    }

    /**
     * 安装APK文件
     */
    private void installApk(File file) {
        // 通过Intent来进行跳转
        Intent installIntent = new Intent();
        // The file is handed to the system installer as a package-archive MIME type through a file
        // Uri.
        installIntent.setAction(Intent.ACTION_VIEW);
        installIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        startActivity(installIntent);

        // Every tracked activity is finished right after the installer starts.
        ActivityCollector.finishAll();
    }

    /**
     * 检查软件是否有更新版本
     */
    private void requestVersion() {
        String url = "http://app-server.example/app/index.php?c=appUpdate&a=android";
        RequestParams paramsBody = new RequestParams();
        // The request carries a single empty key and value; the endpoint identifies the platform
        // through its query parameters.
        paramsBody.put("", "");
        MyHttpClient.post(url, paramsBody, versionHandler);
    }

    /**
     * Callback for the version check; it records whether the server's version name differs from
     * the local one and keeps the update details.
     */
    JsonHttpResponseHandler versionHandler = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            if (getActivity() == null) {
                return;
            }
            Log.d("", "--------------requestVersion-------onSuccess-response.toString(): "+response.toString());
            VersionResponse rsp = new Gson().fromJson(response.toString(), VersionResponse.class);
            // Any resultCode other than "1" clears the stored new-version flag.
            if ("1".equals(rsp.resultCode)) {
                String[] version = Version.getVersion(getActivity());
                String localVersion = version[0];
                String versionCode = version[1];
                Log.d("", "----onSuccess-localVersion: "+localVersion+"--versionCode--: "+versionCode);
                // Version names are compared as plain strings, so any difference, including an
                // older server version, counts as a new version.
                if (!localVersion.equals(rsp.newVersion)) {
                        UserPrefrence.setHasNewVersion(getActivity(),true);
                        // These fields are stored before the release notes are read, so the flag,
                        // address and isForce are kept even when the notes are empty.
                        isNeeded = rsp.isForce;
                        newVersionUrl = rsp.appUrl;
                        List<VersionResponse.VersionExplain> explains = rsp.explain;
                        updateInfos = new ArrayList<String>();
                        // With no release notes, the method returns here, leaving updateInfos
                        // empty and sending no UPDATE_CLIENT message.
                        if (explains == null || explains.size() == 0) {
                            return;
                        }
                        for (int i = 0; i < explains.size(); i++) {
                            String updateInfo = explains.get(i).content;
                            // Notes are numbered from 1; for example, two notes "A" and "B" become
                            // "1.A" and "2.B".
                            updateInfos.add((i + 1) + "." + updateInfo);
                        }
                        // UPDATE_CLIENT reaches the Handler, whose switch has no case for it, so
                        // the update dialog opens only when the user taps the version entry.
                        Message msg = new Message();
                        msg.what = UPDATE_CLIENT;
                        handler.sendMessage(msg);
                }
            } else {
                //无更新
                UserPrefrence.setHasNewVersion(getActivity(),false);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            super.onFailure(statusCode, headers, responseString, throwable);
        }
    };

}
