/*
 * Lets ViewModelProvider build UploadCredentialPhotoViewModel, which has no no-argument
 * constructor, from the Application and MerchantRepository given at construction. create ignores
 * modelClass and returns that view model type cast to T. Because that cast is unchecked, the
 * warning is suppressed.
 */
package com.ralbevex.ui;

import android.app.Application;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.support.annotation.NonNull;

import com.ralbevex.repository.MerchantRepository;

public class UploadCredentialPhotoViewModelFactory extends ViewModelProvider.NewInstanceFactory {

    private final Application application;
    private final MerchantRepository merchantRepository;

    public UploadCredentialPhotoViewModelFactory(Application application, MerchantRepository merchantRepository) {
        this.application = application;
        this.merchantRepository = merchantRepository;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        return (T) new UploadCredentialPhotoViewModel(this.application, this.merchantRepository);
    }
}
