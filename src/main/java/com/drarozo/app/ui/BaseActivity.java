/*
 * Base for the app's screens that ties three concerns to the activity lifecycle. onCreate adds the
 * activity to ActivityCollector and registers a receiver for connectivity broadcasts, and
 * onDestroy undoes both. Each screen is therefore listed, and listening, only while it lives.
 * Subclasses get the current network type, or -1 without a connection, through
 * onNetworkStateChanged. requestRuntimePermission stores one listener and either answers at once
 * or asks the system, whose reply arrives in onRequestPermissionsResult and goes to that stored
 * listener.
 */
package com.drarozo.app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import com.drarozo.app.tools.ActivityCollector;
import com.drarozo.app.tools.PermissionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 所有界面的基类：记录打开的界面，监听网络变化，申请运行时权限
 */
public abstract class BaseActivity extends FragmentActivity {

    private static final int PERMISSION_REQUEST_CODE = 1;

    /**
     * Holds only the latest listener: a second request made before the first reply replaces it,
     * and both replies then go to the second listener.
     */
    private PermissionListener mPermissionListener;

    /**
     * Kept as a field so that the same instance is passed to both registerReceiver and
     * unregisterReceiver; the system service is taken from the activity, not from the broadcast's
     * context.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            // A null active network and a present but unconnected one both map to -1; otherwise
            // the ConnectivityManager type constant is passed on.
            onNetworkStateChanged(info != null && info.isConnected() ? info.getType() : -1);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCollector.addActivity(this);
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(networkReceiver);
        ActivityCollector.removeActivity(this);
    }

    /**
     * 网络变化时调用
     *
     * @param networkType 当前网络的类型，无网络时为-1
     */
    protected abstract void onNetworkStateChanged(int networkType);

    /**
     * 申请运行时权限，全部已授予时直接回调onGranted
     */
    public void requestRuntimePermission(String[] permissions, PermissionListener listener) {
        mPermissionListener = listener;
        List<String> permissionList = new ArrayList<>();
        for (String permission : permissions) {
            // Only permissions not yet held are asked for. For example, {CAMERA,
            // READ_EXTERNAL_STORAGE} with CAMERA already granted requests just
            // READ_EXTERNAL_STORAGE, and if that is refused, onDenied receives
            // [READ_EXTERNAL_STORAGE].
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }
        if (permissionList.isEmpty()) {
            // Answered synchronously, before this method returns, with no system prompt.
            listener.onGranted();
        } else {
            ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]),
                    PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Replies with other request codes are left to super. permissions and grantResults share
        // indexes, so each refused result picks out its permission by position.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            List<String> deniedPermissions = new ArrayList<>();
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissions.add(permissions[i]);
                }
            }
            if (deniedPermissions.isEmpty()) {
                mPermissionListener.onGranted();
            } else {
                mPermissionListener.onDenied(deniedPermissions);
            }
        }
    }
}
