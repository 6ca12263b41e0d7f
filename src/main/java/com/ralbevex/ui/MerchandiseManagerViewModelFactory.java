/*
 * Hands the two repositories given at construction to MerchandiseManagerViewModel's
 * package-private constructor whenever ViewModelProvider asks for an instance.
 */
package com.ralbevex.ui;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.support.annotation.NonNull;

import com.ralbevex.repository.CategoryRepository;
import com.ralbevex.repository.MerchandiseRepository;

public class MerchandiseManagerViewModelFactory extends ViewModelProvider.NewInstanceFactory {
    private final CategoryRepository categoryRepository;
    private final MerchandiseRepository merchandiseRepository;

    public MerchandiseManagerViewModelFactory(CategoryRepository categoryRepository, MerchandiseRepository merchandiseRepository) {
        this.categoryRepository = categoryRepository;
        this.merchandiseRepository = merchandiseRepository;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // modelClass is not consulted: a MerchandiseManagerViewModel is built for every request,
        // so the unchecked cast holds only when that class is asked for.
        return (T) new MerchandiseManagerViewModel(categoryRepository, merchandiseRepository);
    }
}
