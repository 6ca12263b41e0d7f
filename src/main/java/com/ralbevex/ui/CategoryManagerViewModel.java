/*
 * Exposes the stall's category list from CategoryRepository and deletes one category at a time. It
 * wraps that category in a one-element list for the repository's list-based delete.
 */
package com.ralbevex.ui;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import com.ralbevex.bean.Category;
import com.ralbevex.repository.CategoryRepository;

import java.util.Collections;
import java.util.List;

public class CategoryManagerViewModel extends ViewModel {

    private CategoryRepository categoryRepository;

    public CategoryManagerViewModel(CategoryRepository categoryRepository) {
        this.categoryRepository = categoryRepository;
    }

    public LiveData<List<Category>> getCategory() {
        return categoryRepository.getStallCategoryList();
    }

    public void deleteCategory(Category category) {
        // singletonList is immutable, so the repository gets an UnsupportedOperationException if
        // it tries to change the list.
        List<Category> list = Collections.singletonList(category);
        categoryRepository.deleteStallCategory(list);
    }
}
