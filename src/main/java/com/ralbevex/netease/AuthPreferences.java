package com.ralbevex.netease;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The IM login state, account and token, kept in SharedPreferences through DemoCache's context,
 * so the next start can log in to IM with the saved account and token.
 */
public class AuthPreferences {

    private static final String KEY_USER_ACCOUNT = "account";
    private static final String KEY_USER_TOKEN = "token";
    private static final String KEY_LOGIN = "login";

    public static void setLogin(boolean login) {
        getSharedPreferences().edit().putBoolean(KEY_LOGIN, login).apply();
    }

    public static void saveUserAccount(String account) {
        getSharedPreferences().edit().putString(KEY_USER_ACCOUNT, account).apply();
    }

    public static String getUserAccount() {
        return getSharedPreferences().getString(KEY_USER_ACCOUNT, null);
    }

    public static void saveUserToken(String token) {
        getSharedPreferences().edit().putString(KEY_USER_TOKEN, token).apply();
    }

    public static String getUserToken() {
        return getSharedPreferences().getString(KEY_USER_TOKEN, null);
    }

    private static SharedPreferences getSharedPreferences() {
        return DemoCache.getContext().getSharedPreferences("nim_auth", Context.MODE_PRIVATE);
    }
}
