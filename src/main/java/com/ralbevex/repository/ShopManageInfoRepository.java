/*
 * Fetches a shop's management info by pid from the network, stores it through the DAO on the disk
 * executor, then reads it back and posts it to one shared MutableLiveData. Both getShopManageInfo
 * and refreshShopManagerInfo start that load and return the same LiveData, so observers see every
 * later reload. A failed request only shows a toast and leaves the LiveData unchanged. One
 * instance is shared by the whole process and is created on the first getInstance call.
 */
package com.ralbevex.repository;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.text.TextUtils;

import com.ralbevex.api.ApiCallback;
import com.ralbevex.api.ApiResponse;
import com.ralbevex.api.IndexApi;
import com.ralbevex.bean.Merchant;
import com.ralbevex.bean.ShopManageInfo;
import com.ralbevex.db.ShopManageInfoDao;
import com.ralbevex.manager.ToastManager;
import com.ralbevex.utils.AppExecutors;

import java.io.IOException;

public class ShopManageInfoRepository {

    private static ShopManageInfoRepository sInstance;

    private ShopManageInfoDao shopManageInfoDao;
    private AppExecutors executors;

    private MutableLiveData<ShopManageInfo> shopManageInfo;

    /**
     * Only the first call's DAO and executors are used, and arguments to later calls are ignored.
     * The method is synchronized so that two threads cannot both create an instance.
     */
    public synchronized static ShopManageInfoRepository getInstance(ShopManageInfoDao shopManageInfoDao, AppExecutors executors) {
        if (sInstance == null) {
            sInstance = new ShopManageInfoRepository(shopManageInfoDao, executors);
        }

        return sInstance;
    }

    private ShopManageInfoRepository(ShopManageInfoDao shopManageInfoDao, AppExecutors executors) {
        this.shopManageInfoDao = shopManageInfoDao;
        this.executors = executors;

        shopManageInfo = new MutableLiveData<>();
    }

    /**
     * Returns at once, before the load finishes. Until the network call and the DAO read-back
     * complete, the LiveData may still hold an earlier pid's info.
     */
    public LiveData<ShopManageInfo> getShopManageInfo(final int pid) {
        loadShopManageInfo(pid);
        return shopManageInfo;
    }

    private void loadShopManageInfo(final int pid) {
        IndexApi.getShopManageInfo(String.valueOf(pid), new ApiCallback<ShopManageInfo>() {
            @Override
            public void onFailure(IOException exception) {
                ToastManager.getInstance().showToast("网络不给力");
            }

            @Override
            public void onResponse(ApiResponse<ShopManageInfo> result) {
                // Failures are checked at two levels: first the response ret, then the payload's
                // own code. Either failure shows the server message and stops before anything is
                // stored.
                if (result.getRet() != 200) {
                    ToastManager.getInstance().showToast(result.getMsg());
                    return;
                }

                if (result.getData().getCode() != 0) {
                    ToastManager.getInstance().showToast(result.getData().getMsg());
                    return;
                }

                // The pid comes from the request and is stamped on the info because
                // updateShopManageInfo looks the stored row up by it.
                result.getData().getInfo().setPid(pid);
                insert(result.getData().getInfo());
                // The read-back is queued after the insert on the same diskIO executor. It finds
                // the new row as long as that executor runs tasks in the order they were
                // submitted.
                updateShopManageInfo(pid);
            }
        });
    }

    public void insert(final ShopManageInfo shopManageInfo) {
        executors.diskIO(() -> shopManageInfoDao.insert(shopManageInfo));
    }

    private void updateShopManageInfo(int pid) {
        executors.diskIO(() -> {
            ShopManageInfo shopManageInfo = shopManageInfoDao.getShopManageInfo(pid);
            // Uses postValue because this runs on a disk thread. If no row exists for the pid,
            // null is posted.
            this.shopManageInfo.postValue(shopManageInfo);
        });
    }

    public LiveData<ShopManageInfo> refreshShopManagerInfo(Merchant merchant) {
        // A null merchant or a null or empty pid skips the load but still returns the shared
        // LiveData with whatever it last held.
        if (merchant != null && !TextUtils.isEmpty(merchant.getPid())) {
            // Integer.valueOf throws NumberFormatException for a pid that is not numeric.
            loadShopManageInfo(Integer.valueOf(merchant.getPid()));
        }

        return shopManageInfo;
    }
}
