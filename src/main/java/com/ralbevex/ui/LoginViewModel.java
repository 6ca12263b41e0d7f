/*
 * Sends login requests through MerchantRepository and exposes each result as an Event tagged with
 * ACTION_LOGIN. Every login call replaces the repository LiveData that the result mediator
 * observes, and loginEvent maps each mediator value into a new Event. getMerchant passes the
 * repository's merchant straight through.
 */
package com.ralbevex.ui;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.Transformations;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;

import com.ralbevex.Injection;
import com.ralbevex.bean.Merchant;
import com.ralbevex.repository.MerchantRepository;
import com.ralbevex.repository.Resource;

public class LoginViewModel extends AndroidViewModel {

    public static final int ACTION_LOGIN = 0;
    private MerchantRepository merchantRepository;
    private final MediatorLiveData<Pair<Integer, Resource<Merchant>>> result;
    private LiveData<Event<Pair<Integer, Resource<Merchant>>>> loginEvent;
    private LiveData<Resource<Merchant>> source;

    public LoginViewModel(@NonNull Application application) {
        super(application);
        merchantRepository = Injection.provideMerchantRepository(application);

        result = new MediatorLiveData<>();

        // A new Event is created for each value the mediator emits.
        loginEvent = Transformations.map(result, Event::new);
    }

    public void login(String userName, String password) {
        // Drops the previous login's source so its late results no longer reach the mediator. On
        // the first call the source is still null.
        result.removeSource(source);
        source = merchantRepository.login(userName, password);
        result.addSource(source, new Observer<Resource<Merchant>>() {
            @Override
            public void onChanged(@Nullable Resource<Merchant> merchantResource) {
                // postValue delivers the value on the main thread later, so several results
                // arriving quickly can collapse into the last one.
                result.postValue(Pair.create(ACTION_LOGIN, merchantResource));
            }
        });
    }

    public LiveData<Merchant> getMerchant() {
        return merchantRepository.getMerchant();
    }

    public LiveData<Event<Pair<Integer, Resource<Merchant>>>> getLoginEvent() {
        return loginEvent;
    }
}
