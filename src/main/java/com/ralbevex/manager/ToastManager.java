/*
 * Shows short messages as Android toasts from any thread, replacing the one still on screen. init
 * must supply a Context before the first showToast, because every toast is made from the static
 * sContext. showToast posts its work to the main thread through AppExecutors, where the single
 * shared toast is cancelled and made again.
 */
package com.ralbevex.manager;

import android.content.Context;
import android.widget.Toast;

import com.ralbevex.utils.AppExecutors;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 消息提示管理类
 * 使用前需要调用init()方法来注入Context
 */
public class ToastManager {
    private static ToastManager sInstance;
    private static Toast toast;
    private static Context sContext;

    public static void init(Context context) {
        sContext = context;
    }

    public static synchronized ToastManager getInstance() {
        if (sInstance == null) {
            sInstance = new ToastManager();
        }
        return sInstance;
    }

    private ToastManager() {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface Duration {
    }

    public static final int LENGTH_SHORT = Toast.LENGTH_SHORT;
    public static final int LENGTH_LONG = Toast.LENGTH_LONG;

    /**
     * 显示消息
     *
     * @param msg      消息内容
     * @param duration 持续时间
     */
    public void showToast(final String msg, @Duration final int duration) {
        AppExecutors.getInstance().mainThread(new Runnable() {
            @Override
            public void run() {
                // Cancelling first means quick calls replace the message instead of queueing one
                // toast after another.
                if (toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(sContext, msg, duration);
                toast.show();
            }
        });
    }


    /**
     * 显示消息
     *
     * @param msg 消息内容
     */
    public void showToast(String msg) {
        showToast(msg, LENGTH_SHORT);
    }
}
