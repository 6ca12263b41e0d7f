package com.ralbevex.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 网络状态管理类
 * Answers whether a network is connected, from any thread, and tells the listeners on the main
 * thread whenever connectivity changes. init() must be called first (by the Application);
 * before it, no network counts as available.
 */
public class NetworkManager {

    private static NetworkManager sInstance;

    private ConnectivityManager connectivityManager;
    private final List<OnNetworkStatusChangeListener> listeners = new CopyOnWriteArrayList<>();

    public interface OnNetworkStatusChangeListener {
        void onNetworkStatusChange();
    }

    private NetworkManager() {
    }

    public static synchronized NetworkManager getInstance() {
        if (sInstance == null) {
            sInstance = new NetworkManager();
        }
        return sInstance;
    }

    public void init(Context context) {
        Context appContext = context.getApplicationContext();
        connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The receiver runs on the main thread, so listeners are told there.
        appContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                for (OnNetworkStatusChangeListener listener : listeners) {
                    listener.onNetworkStatusChange();
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public boolean isNetworkAvailable() {
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void addOnNetworkStatusChangedListener(OnNetworkStatusChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeOnNetworkStatusChangedListener(OnNetworkStatusChangeListener listener) {
        listeners.remove(listener);
    }
}
