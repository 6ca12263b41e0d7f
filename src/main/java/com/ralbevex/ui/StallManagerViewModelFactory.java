/*
 * Hands the two repositories given at construction to StallManagerViewModel whenever
 * ViewModelProvider asks for an instance.
 */
package com.ralbevex.ui;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.support.annotation.NonNull;

import com.ralbevex.repository.MerchantRepository;
import com.ralbevex.repository.ShopManageInfoRepository;

public class StallManagerViewModelFactory extends ViewModelProvider.NewInstanceFactory {
    private final MerchantRepository merchantRepository;
    private final ShopManageInfoRepository shopManageInfoRepository;

    public StallManagerViewModelFactory(MerchantRepository merchantRepository, ShopManageInfoRepository shopManageInfoRepository) {
        this.merchantRepository = merchantRepository;
        this.shopManageInfoRepository = shopManageInfoRepository;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // modelClass is not consulted: a StallManagerViewModel is built for every request, so the
        // unchecked cast holds only when that class is asked for.
        return (T) new StallManagerViewModel(merchantRepository, shopManageInfoRepository);
    }
}
