/*
 * Pairs the logged-in merchant with its shop-management info for a stall management screen, and
 * wraps three merchant requests as one-shot events. Each non-null merchant emission switches to a
 * fresh shop-info refresh. A MediatorLiveData then merges both streams into one pair that keeps
 * the other side's last value. refresh() re-runs login with the stored phone and password and
 * relays the result into refreshResult. The appointment open flag and the delivery start time each
 * go through switchMap into a repository call, and every result is wrapped in an Event.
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

public class StallManagerViewModel extends ViewModel {
    private MerchantRepository merchantRepository;
    private ShopManageInfoRepository shopManageInfoRepository;
    /**
     * Latest merchant and shop info; either side stays null until its first non-null value
     * arrives.
     */
    private MediatorLiveData<Pair<Merchant, ShopManageInfo>> shopInfoLiveData;

    private final MediatorLiveData<Resource<Merchant>> refreshResult;
    private LiveData<Event<Resource<Merchant>>> refreshEvent;
    /**
     * Current login LiveData feeding refreshResult, kept so the next refresh can detach it.
     */
    private LiveData<Resource<Merchant>> source;

    private final MutableLiveData<Calendar> appointmentDeliveryStart;
    private final LiveData<Resource<Merchant>> appointmentDeliveryStartResult;
    private final LiveData<Event<Resource<Merchant>>> appointmentDeliveryStartNetworkEvent;

    private final MutableLiveData<Boolean> appointmentOpen;
    private final LiveData<Event<Resource<Merchant>>> appointmentOpenNetworkEvent;

    public StallManagerViewModel(MerchantRepository merchantRepository, ShopManageInfoRepository shopManageInfoRepository) {
        this.merchantRepository = merchantRepository;
        this.shopManageInfoRepository = shopManageInfoRepository;

        LiveData<Merchant> merchant = merchantRepository.getMerchant();
        LiveData<ShopManageInfo> shopManageInfo = Transformations.switchMap(merchant, input -> {
            // A null merchant switches to a LiveData that never emits, so shop info for the
            // previous merchant stops arriving.
            if (input == null) return new MutableLiveData<>();
            return shopManageInfoRepository.refreshShopManagerInfo(input);
        });

        shopInfoLiveData = new MediatorLiveData<>();
        refreshResult = new MediatorLiveData<>();
        refreshEvent = Transformations.map(refreshResult, Event::new);

        // Null merchants are skipped so the pair is not wiped; reading the current pair lets each
        // source replace only its own side.
        shopInfoLiveData.addSource(merchant, input -> {
            if (input == null) {
                return;
            }
            Pair<Merchant, ShopManageInfo> old = shopInfoLiveData.getValue();
            if (old == null) {
                // Before the mediator's first value there is no pair, so an empty one supplies the
                // missing other side.
                old = Pair.create(null, null);
            }
            // Example: shop info arriving first gives (null, info); a later merchant M gives (M,
            // info).
            shopInfoLiveData.setValue(new Pair<>(input, old.second));
        });

        shopInfoLiveData.addSource(shopManageInfo, input -> {
            if (input == null) {
                return;
            }
            Pair<Merchant, ShopManageInfo> old = shopInfoLiveData.getValue();
            if (old == null) {
                old = Pair.create(null, null);
            }
            shopInfoLiveData.setValue(new Pair<>(old.first, input));
        });

        this.appointmentDeliveryStart = new MutableLiveData<>();
        this.appointmentDeliveryStartResult = Transformations.switchMap(appointmentDeliveryStart, merchantRepository::setAppointmentDeliveryStartTime);
        this.appointmentDeliveryStartNetworkEvent = Transformations.map(appointmentDeliveryStartResult, Event::new);

        this.appointmentOpen = new MutableLiveData<>();
        LiveData<Resource<Merchant>> appointmentOpenResult = Transformations.switchMap(appointmentOpen, merchantRepository::setAppointmentOpen);
        this.appointmentOpenNetworkEvent = Transformations.map(appointmentOpenResult, Event::new);
    }

    public LiveData<Pair<Merchant, ShopManageInfo>> getShopInfo() {
        return shopInfoLiveData;
    }

    public void refresh() {
        // Uses the cached value only; if the merchant LiveData holds nothing yet, refresh does
        // nothing.
        Merchant merchant = merchantRepository.getMerchant().getValue();
        if (merchant != null) {
            // Detaching the previous login source keeps only the latest refresh feeding
            // refreshResult; on the first call source is null and nothing is removed.
            refreshResult.removeSource(source);
            source = merchantRepository.login(merchant.getPhone(), merchant.getPassword(), false);
            // Each login emission is relayed with postValue and then turned into an Event by
            // refreshEvent.
            refreshResult.addSource(source, refreshResult::postValue);
        }
    }

    public LiveData<Event<Resource<Merchant>>> getRefreshEvent() {
        return refreshEvent;
    }

    public void setAppointmentOpen(boolean open) {
        // setValue must run on the main thread; each call starts a new repository request, and
        // switchMap stops listening to the previous one.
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
