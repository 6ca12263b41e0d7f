/*
 * Foreground service that keeps an "open for business" notification showing while the shop is
 * operating. Callers use the static start and stop helpers, which do nothing when given a null
 * Context. onStartCommand builds the notification, whose tap opens OnLiveActivity, and promotes
 * the service to the foreground. No client can bind, and START_STICKY asks the system to recreate
 * the service after it is killed.
 */
package com.ralbevex.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.ralbevex.hemaishop.OnLiveActivity;
import com.ralbevex.hemaishop.R;
import com.ralbevex.utils.log.LogUtils;

public class ShopOpenService extends Service {
    private static final String TAG = "ShopOpenService";
    private static final String MERCHANT_TAG = "[MERCHANT]" + TAG;

    /**
     * The ID is fixed, so each repeated onStartCommand replaces the same notification instead of
     * adding another.
     */
    private static final int NOTIFICATION_ID_SHOP_OPENING = 1;

    public static void start(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, ShopOpenService.class);
        context.startService(intent);
    }

    public static void stop(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, ShopOpenService.class);
        context.stopService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.d(MERCHANT_TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.d(MERCHANT_TAG, "onStartCommand");
        Intent onLiveIntent = new Intent(this, OnLiveActivity.class);
        // NEW_TASK is needed to start an activity from a service context. CLEAR_TOP together with
        // SINGLE_TOP reuses an existing OnLiveActivity instead of stacking a new copy.
        onLiveIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, onLiveIntent, 0);
        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.logo_shop)
                .setContentTitle("倪的菜商户端")
                .setContentText("正在营业")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(pendingIntent)
                .build();
        startForeground(NOTIFICATION_ID_SHOP_OPENING, notification);
        // A sticky restart may deliver a null intent, which does not matter here because
        // onStartCommand never reads the intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        LogUtils.d(MERCHANT_TAG, "onDestroy");
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
