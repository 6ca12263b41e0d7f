/*
 * Lets ViewModelProvider build a CategoryManagerViewModel, whose constructor takes a repository,
 * which the no-argument default factory cannot supply.
 */
package com.ralbevex.ui;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.support.annotation.NonNull;

import com.ralbevex.repository.CategoryRepository;

/**
 * Passes the repository it was built with to every view model it creates.
 */
public class CategoryManagerViewModelFactory extends ViewModelProvider.NewInstanceFactory {
    private final CategoryRepository categoryRepository;

    public CategoryManagerViewModelFactory(CategoryRepository categoryRepository) {
        this.categoryRepository = categoryRepository;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // modelClass is not consulted: each call returns a new CategoryManagerViewModel, cast
        // unchecked to T.
        return (T) new CategoryManagerViewModel(categoryRepository);
    }
}
