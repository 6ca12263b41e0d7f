/*
 * Builds MerchandiseDetailViewModel with the Application and its category and merchandise
 * repositories, which the default factory cannot pass. Each create call makes a new ViewModel from
 * the same three stored references.
 */
package com.ralbevex.ui;

import android.app.Application;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.support.annotation.NonNull;

import com.ralbevex.repository.CategoryRepository;
import com.ralbevex.repository.MerchandiseRepository;

public class MerchandiseDetailViewModelFactory extends ViewModelProvider.NewInstanceFactory {
    private final Application application;
    private final CategoryRepository categoryRepository;
    private final MerchandiseRepository merchandiseRepository;

    public MerchandiseDetailViewModelFactory(Application application
            , CategoryRepository categoryRepository
            , MerchandiseRepository merchandiseRepository) {
        this.application = application;
        this.categoryRepository = categoryRepository;
        this.merchandiseRepository = merchandiseRepository;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // modelClass is ignored, so this factory only ever builds MerchandiseDetailViewModel. The
        // unchecked cast to T gives a ClassCastException at the caller if another class is
        // requested.
        return (T) new MerchandiseDetailViewModel(application, categoryRepository, merchandiseRepository);
    }


}
