/*
 * Combines the current merchant and that merchant's shop management info into one Pair for the
 * main screen. It also turns the appointment-open flag and the delivery start time into request
 * streams. Each merchant change drives a switchMap that calls refreshShopManagerInfo, and a
 * MediatorLiveData merges each non-null merchant or info into the Pair while keeping the other
 * half. Setting either appointment input triggers a repository call through switchMap, and each
 * result is wrapped in an Event.
 */
package com.ralbevex.ui;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Transformations;
import android.arch.lifecycle.ViewModel;
import android.support.v4.util.Pair;

import com.ralbevex.bean.Merchant;
import com.ralbevex.bean.ShopManageInfo;
import com.ralbevex.repository.MerchantRepository;
import com.ralbevex.repository.Resource;
import com.ralbevex.repository.ShopManageInfoRepository;

import java.util.Calendar;

public class MainViewModel extends ViewModel {
    private MerchantRepository merchantRepository;
    private ShopManageInfoRepository shopManageInfoRepository;
    private MediatorLiveData<Pair<Merchant, ShopManageInfo>> shopInfoLiveData;

    private final MutableLiveData<Calendar> appointmentDeliveryStart;
    private final LiveData<Resource<Merchant>> appointmentDeliveryStartResult;
    private final LiveData<Event<Resource<Merchant>>> appointmentDeliveryStartNetworkEvent;

    private final MutableLiveData<Boolean> appointmentOpen;
    private final LiveData<Event<Resource<Merchant>>> appointmentOpenNetworkEvent;

    public MainViewModel(MerchantRepository merchantRepository
            , ShopManageInfoRepository shopManageInfoRepository) {
        this.merchantRepository = merchantRepository;
        this.shopManageInfoRepository = shopManageInfoRepository;

        LiveData<Merchant> merchantLiveData = merchantRepository.getMerchant();
        // Each new merchant value starts a reload, and because the repository returns its one
        // shared LiveData, switchMap keeps observing that same object. A null merchant maps to an
        // empty LiveData that never emits.
        LiveData<ShopManageInfo> shopInfoLiveData = Transformations.switchMap(merchantLiveData
                , merchant -> {
                    if (merchant == null) {
                        return new MutableLiveData<>();
                    }

                    return shopManageInfoRepository.refreshShopManagerInfo(merchant);
                });
        this.shopInfoLiveData = new MediatorLiveData<>();
        // A null merchant is ignored, so the pair keeps the last merchant it had.
        this.shopInfoLiveData.addSource(merchantLiveData, merchant -> {
            if (merchant == null) {
                return;
            }

            Pair<Merchant, ShopManageInfo> pair = this.shopInfoLiveData.getValue();
            if (pair == null) {
                pair = Pair.create(null, null);
            }

            this.shopInfoLiveData.setValue(new Pair<>(merchant, pair.second));
        });
        this.shopInfoLiveData.addSource(shopInfoLiveData, shopManageInfo -> {
            if (shopManageInfo == null) {
                return;
            }

            Pair<Merchant, ShopManageInfo> pair = this.shopInfoLiveData.getValue();
            if (pair == null) {
                pair = Pair.create(null, null);
            }

            this.shopInfoLiveData.setValue(new Pair<>(pair.first, shopManageInfo));
        });

        appointmentDeliveryStart = new MutableLiveData<>();
        // switchMap calls the repository once for each setValue and follows only the latest call's
        // LiveData. These chains run only while their Event LiveData is observed.
        appointmentDeliveryStartResult = Transformations.switchMap(appointmentDeliveryStart
                , merchantRepository::setAppointmentDeliveryStartTime);
        appointmentDeliveryStartNetworkEvent = Transformations.map(appointmentDeliveryStartResult, Event::new);

        appointmentOpen = new MutableLiveData<>();
        LiveData<Resource<Merchant>> appointmentOpenResult = Transformations.switchMap(appointmentOpen
                , merchantRepository::setAppointmentOpen);
        appointmentOpenNetworkEvent = Transformations.map(appointmentOpenResult, Event::new);
    }

    public LiveData<Pair<Merchant, ShopManageInfo>> getShopInfo() {
        return shopInfoLiveData;
    }

    /**
     * Does nothing until the pair holds a value. If only the info half is set, first is null and
     * the repository skips the load; otherwise the reload updates the shared LiveData that is
     * already merged into the pair.
     */
    public void refresh() {
        if (shopInfoLiveData == null) {
            return;
        }

        if (shopInfoLiveData.getValue() == null) {
            return;
        }

        shopManageInfoRepository.refreshShopManagerInfo(shopInfoLiveData.getValue().first);
    }

    public void setAppointmentOpen(boolean open) {
        appointmentOpen.setValue(open);
    }

    public void setAppointmentDeliveryStartTime(Calendar calendar) {
        appointmentDeliveryStart.setValue(calendar);
    }

    public LiveData<Event<Resource<Merchant>>> getAppointmentDeliveryStartNetworkEvent() {
        return appointmentDeliveryStartNetworkEvent;
    }

    public LiveData<Event<Resource<Merchant>>> getAppointmentOpenNetworkEvent() {
        return appointmentOpenNetworkEvent;
    }
}
