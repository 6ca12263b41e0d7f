/*
 * Accepts exactly eleven digits starting with 1; null or empty input returns false.
 */
package com.ralbevex.utils;

import android.text.TextUtils;

/**
 * 手机号码工具类
 */
public class PhoneUtils {
    public static boolean isMobile(String phoneNumber) {
        return !TextUtils.isEmpty(phoneNumber) && phoneNumber.matches("^[1]\\d{10}$");
    }
}
