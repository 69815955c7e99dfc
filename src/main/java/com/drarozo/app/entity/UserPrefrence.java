/*
 * Keeps the login details and an update flag in one private SharedPreferences file. Every method
 * opens that file through getPreferences, so all of them read and write the same store. The String
 * getters return null for a key that was never written, and hasNewVersion returns false.
 */
package com.drarozo.app.entity;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存用户的登录信息
 */
public class UserPrefrence {

    /**
     * Reads look only under the current names, so renaming this file or any key below leaves
     * values already saved on devices unreachable.
     */
    private static final String PREFERENCE_NAME = "user_prefrence";
    private static final String USER_PHONE = "user_phone";
    private static final String PASSWORD = "password";
    private static final String COOKIE = "cookie";
    private static final String USER_ID = "user_id";
    private static final String USER_POWER = "user_power";
    private static final String HAS_NEW_VERSION = "has_new_version";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    private static void putString(Context context, String key, String value) {
        // apply updates the in-memory store at once and writes to disk in the background, so a
        // getter called right after already sees the new value.
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static void putUserPhone(Context context, String phone) {
        putString(context, USER_PHONE, phone);
    }

    public static String getUserPhone(Context context) {
        return getPreferences(context).getString(USER_PHONE, null);
    }

    public static void putPassword(Context context, String password) {
        putString(context, PASSWORD, password);
    }

    public static String getPassword(Context context) {
        return getPreferences(context).getString(PASSWORD, null);
    }

    public static void putCookie(Context context, String cookie) {
        putString(context, COOKIE, cookie);
    }

    public static String getCookie(Context context) {
        return getPreferences(context).getString(COOKIE, null);
    }

    public static void putUserId(Context context, String userId) {
        putString(context, USER_ID, userId);
    }

    public static String getUserId(Context context) {
        return getPreferences(context).getString(USER_ID, null);
    }

    public static void putUserPower(Context context, String userPower) {
        putString(context, USER_POWER, userPower);
    }

    public static void setHasNewVersion(Context context, boolean hasNewVersion) {
        // Stored with putBoolean rather than putString, so the key must be read with getBoolean,
        // as hasNewVersion does; reading it as a String throws ClassCastException.
        getPreferences(context).edit().putBoolean(HAS_NEW_VERSION, hasNewVersion).apply();
    }

    public static boolean hasNewVersion(Context context) {
        return getPreferences(context).getBoolean(HAS_NEW_VERSION, false);
    }
}
