// Stand-in for Tencent MID (com.tencent.mid.api): a device id, made once and kept in SharedPreferences "mid".
package com.tencent.mid.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class MidService {

    public static void requestMid(Context context, MidCallback callback) {
        String mid;
        try {
            SharedPreferences preferences = context.getSharedPreferences("mid", Context.MODE_PRIVATE);
            mid = preferences.getString("mid", null);
            if (mid == null) {
                mid = UUID.randomUUID().toString().replace("-", "");
                preferences.edit().putString("mid", mid).apply();
            }
        } catch (Exception e) {
            callback.onFail(-1, String.valueOf(e));
            return;
        }
        callback.onSuccess(mid);
    }
}
