/*
 * Keeps one shared repository that serves the appointment order count for the current merchant.
 * Each call to getAppointmentOrderCount starts a new request and returns the same MutableLiveData
 * at once. That LiveData is updated only when the transport ret is 200 and the payload code is 0;
 * otherwise a toast shows the message. Without a merchant or a pid, it is returned as is and no
 * request is made.
 */
package com.ralbevex.repository;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.text.TextUtils;

import com.ralbevex.api.ApiCallback;
import com.ralbevex.api.OrderApi;
import com.ralbevex.bean.AppointmentOrderCount;
import com.ralbevex.bean.Merchant;
import com.ralbevex.db.OrderDao;
import com.ralbevex.manager.MerchantManager;
import com.ralbevex.manager.ToastManager;
import com.ralbevex.utils.AppExecutors;

import java.io.IOException;

/**
 * Merger of all data
 */
public class OrderRepository {
    private static OrderRepository sInstance;
    /**
     * One LiveData shared by every caller, so each new response replaces the value that all
     * observers see.
     */
    private MutableLiveData<AppointmentOrderCount> appointmentOrderCountLiveData;
    private OrderDao orderDao;
    private AppExecutors executors;

    /**
     * Synchronized lazy creation; only the first call's DAO and executors are kept.
     */
    public static synchronized OrderRepository getInstance(OrderDao orderDao, AppExecutors executors) {
        if (sInstance == null) {
            sInstance = new OrderRepository(orderDao, executors);
        }
        return sInstance;
    }

    /**
     * Constructor
     */
    private OrderRepository(OrderDao orderDao, AppExecutors executors) {
        this.orderDao = orderDao;
        this.executors = executors;
        appointmentOrderCountLiveData = new MutableLiveData<>();
    }

    public LiveData<AppointmentOrderCount> getAppointmentOrderCount() {
        // Reads the merchant from MerchantManager, not from any DAO.
        final Merchant merchant = MerchantManager.getInstance().loadMerchant();
        if (null == merchant ||
                TextUtils.isEmpty(merchant.getPid())) {
            return appointmentOrderCountLiveData;
        }

        OrderApi.getAppointmentOrderCount(merchant.getPid(), new ApiCallback<AppointmentOrderCount>() {
            @Override
            public void onFailure(IOException e) {
                ToastManager.getInstance().showToast("网络不给力");
            }

            @Override
            public void onResponse(com.ralbevex.api.ApiResponse<AppointmentOrderCount> response) {
                if (response.getRet() != 200) {
                    ToastManager.getInstance().showToast(response.getMsg());
                    return;
                }

                if (response.getData().getCode() != 0) {
                    ToastManager.getInstance().showToast(response.getData().getMsg());
                    return;
                }

                // Only reached after both the ret check and the code check pass, so a failed
                // request leaves the previous count in place.
                appointmentOrderCountLiveData.setValue(response.getData().getInfo());
            }
        });
        // Returned before the response arrives, so until then observers see the previous count, if
        // any.
        return appointmentOrderCountLiveData;
    }
}
