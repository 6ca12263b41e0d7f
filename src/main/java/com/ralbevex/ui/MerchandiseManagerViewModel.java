/*
 * Exposes one category's merchandise list and a shelf action to the UI as LiveData chains over the
 * merchandise repository. Posting a category makes switchMap start a repository load. Its result
 * feeds both a plain list and a one-shot event tagged ACTION_MERCHANDISE_LIST. Submitting a
 * merchandise likewise triggers the repository's shelf call, and that result is surfaced as an
 * event tagged ACTION_SHELF. The category list is passed straight through from the category
 * repository.
 */
package com.ralbevex.ui;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Transformations;
import android.arch.lifecycle.ViewModel;
import android.support.v4.util.Pair;

import com.ralbevex.bean.Category;
import com.ralbevex.bean.Merchandise;
import com.ralbevex.repository.CategoryRepository;
import com.ralbevex.repository.MerchandiseRepository;
import com.ralbevex.repository.Resource;

import java.util.List;

public class MerchandiseManagerViewModel extends ViewModel {
    /**
     * Tags carried as the first element of each event pair, so an observer can tell which request
     * a result came from.
     */
    public static final int ACTION_SHELF = 0;
    public static final int ACTION_MERCHANDISE_LIST = 1;

    private final CategoryRepository categoryRepository;
    private final MerchandiseRepository merchandiseRepository;

    private final LiveData<List<Merchandise>> merchandiseList;
    private final LiveData<Resource<List<Merchandise>>> result;
    private final LiveData<Event<Pair<Integer, Resource<List<Merchandise>>>>> merchandiseListNetworkEvent;
    private MutableLiveData<Category> categoryLiveData;

    private MutableLiveData<Merchandise> shelfMerchandise;
    private final LiveData<Resource<Merchandise>> shelfResult;
    private final LiveData<Event<Pair<Integer, Resource<Merchandise>>>> shelfNetworkEvent;

    MerchandiseManagerViewModel(CategoryRepository categoryRepository, MerchandiseRepository merchandiseRepository) {
        this.categoryRepository = categoryRepository;
        this.merchandiseRepository = merchandiseRepository;
        this.categoryLiveData = new MutableLiveData<>();
        // switchMap stops listening to the previous load when a new category arrives, so only the
        // latest category's results reach observers; nothing loads until a category is posted.
        this.result = Transformations.switchMap(categoryLiveData, merchandiseRepository::loadMerchandiseListByCategory);
        // Strips the Resource wrapper and keeps only its data field.
        this.merchandiseList = Transformations.map(result, input -> input.data);
        // Each emission of the same result is wrapped in a fresh Event paired with its action tag.
        this.merchandiseListNetworkEvent = Transformations.map(result, input -> new Event<>(Pair.create(ACTION_MERCHANDISE_LIST, input)));

        this.shelfMerchandise = new MutableLiveData<>();
        this.shelfResult = Transformations.switchMap(shelfMerchandise, merchandiseRepository::shelfMerchandise);
        this.shelfNetworkEvent = Transformations.map(shelfResult, input -> new Event<>(Pair.create(ACTION_SHELF, input)));
    }

    public LiveData<List<Category>> getCategoryList() {
        return categoryRepository.getStallCategoryList();
    }

    public LiveData<List<Merchandise>> getMerchandiseList() {
        return merchandiseList;
    }

    public LiveData<Event<Pair<Integer, Resource<List<Merchandise>>>>> getMerchandiseListNetworkEvent() {
        return merchandiseListNetworkEvent;
    }

    public void loadMerchandiseListByCategory(Category category) {
        // postValue may be called from any thread; the switch to a new load happens later on the
        // main thread, and several quick posts collapse into the last category.
        categoryLiveData.postValue(category);
    }

    public void shelfMerchandise(Merchandise merchandise) {
        // setValue must run on the main thread; the new value drives the shelf request through the
        // switchMap built in the constructor.
        shelfMerchandise.setValue(merchandise);
    }

    public LiveData<Event<Pair<Integer, Resource<Merchandise>>>> getShelfNetworkEvent() {
        return shelfNetworkEvent;
    }
}
