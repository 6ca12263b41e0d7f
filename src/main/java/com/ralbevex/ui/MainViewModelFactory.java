/*
 * Builds MainViewModel with its two repositories, which the default factory cannot supply because
 * MainViewModel has no no-argument constructor.
 */
package com.ralbevex.ui;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.support.annotation.NonNull;

import com.ralbevex.repository.MerchantRepository;
import com.ralbevex.repository.ShopManageInfoRepository;

public class MainViewModelFactory extends ViewModelProvider.NewInstanceFactory {
    private final MerchantRepository merchantRepository;
    private final ShopManageInfoRepository shopManageInfoRepository;

    public MainViewModelFactory(MerchantRepository merchantRepository
            , ShopManageInfoRepository shopManageInfoRepository) {
        this.merchantRepository = merchantRepository;
        this.shopManageInfoRepository = shopManageInfoRepository;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // modelClass is ignored and a MainViewModel is always built. The cast to T is unchecked,
        // so requesting any other class from this factory fails with a ClassCastException where
        // the caller uses the result.
        return (T) new MainViewModel(merchantRepository, shopManageInfoRepository);
    }
}
