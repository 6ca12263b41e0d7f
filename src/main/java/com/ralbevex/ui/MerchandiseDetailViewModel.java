/*
 * Backs the merchandise add, edit and delete screen. Each write replaces the one repository
 * LiveData feeding the result mediator and tags its values with an ACTION_ constant. networkEvent
 * wraps each tagged result in an Event, so a single observer can tell which operation a result
 * belongs to. The class also reads the stall's categories and single merchandise items, passes
 * category adds and deletes on to the repository, and keeps the list of price units both cached in
 * memory and stored in SharedPreferences.
 */
package com.ralbevex.ui;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.Transformations;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.ralbevex.bean.Category;
import com.ralbevex.bean.Merchandise;
import com.ralbevex.repository.CategoryRepository;
import com.ralbevex.repository.MerchandiseRepository;
import com.ralbevex.repository.Resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MerchandiseDetailViewModel extends AndroidViewModel{

    public static final int ACTION_ADD_MERCHANDISE = 0;
    public static final int ACTION_EDIT_MERCHANDISE = 1;
    public static final int ACTION_DELETE_MERCHANDISE = 2;

    private CategoryRepository categoryRepository;
    private MerchandiseRepository merchandiseRepository;

    private List<String> mPriceUnitList;
    /**
     * Only one write is tracked at a time. Starting another operation detaches this one, so the
     * earlier request's results are no longer delivered.
     */
    private LiveData<Resource<Merchandise>> source;
    private final MediatorLiveData<Pair<Integer, Resource<Merchandise>>> result;
    private final LiveData<Event<Pair<Integer, Resource<Merchandise>>>> networkEvent;

    public MerchandiseDetailViewModel(Application application
            , CategoryRepository categoryRepository
            , MerchandiseRepository merchandiseRepository) {
        super(application);
        this.categoryRepository = categoryRepository;
        this.merchandiseRepository = merchandiseRepository;

        result = new MediatorLiveData<>();
        networkEvent = Transformations.map(result, Event::new);
    }

    public LiveData<List<Category>> getCategoryList() {
        return categoryRepository.getStallCategoryList();
    }

    public LiveData<Event<Pair<Integer, Resource<Merchandise>>>> getNetworkEvent() {
        return networkEvent;
    }

    public void editMerchandise(Merchandise merchandise) {
        result.removeSource(source);
        source = merchandiseRepository.editMerchandise(merchandise);
        result.addSource(source, new Observer<Resource<Merchandise>>() {
            @Override
            public void onChanged(@Nullable Resource<Merchandise> merchandiseResource) {
                // postValue hands the tagged pair to the main thread later rather than
                // immediately.
                result.postValue(Pair.create(ACTION_EDIT_MERCHANDISE, merchandiseResource));
            }
        });
    }

    public void addMerchandise(Merchandise merchandise) {
        result.removeSource(source);
        source = merchandiseRepository.addMerchandise(merchandise);
        result.addSource(source, new Observer<Resource<Merchandise>>() {
            @Override
            public void onChanged(@Nullable Resource<Merchandise> merchandiseResource) {
                result.postValue(Pair.create(ACTION_ADD_MERCHANDISE, merchandiseResource));
            }
        });
    }

    public void deleteMerchandise(int mdseid) {
        result.removeSource(source);
        source = merchandiseRepository.deleteMerchandise(mdseid);
        result.addSource(source, new Observer<Resource<Merchandise>>() {
            @Override
            public void onChanged(@Nullable Resource<Merchandise> merchandiseResource) {
                result.postValue(Pair.create(ACTION_DELETE_MERCHANDISE, merchandiseResource));
            }
        });
    }

    public LiveData<Merchandise> getMerchandise(int mdseid) {
        return merchandiseRepository.getMerchandise(mdseid);
    }

    /**
     * Loaded once and then cached, so later calls return the same list object. A caller's changes
     * to that list are seen by later calls but are not stored until savePriceUnitList runs. With
     * nothing stored, the default string splits at its comma into two units.
     */
    public List<String> loadPriceUnitList() {
        if (mPriceUnitList == null) {
            SharedPreferences uploadsp = getApplication().getSharedPreferences("upload-merchandise", Context.MODE_PRIVATE);
            String priceUnit = uploadsp.getString("price-unit", "斤,件");
            mPriceUnitList = new ArrayList<>();
            if (!TextUtils.isEmpty(priceUnit)) {
                // split drops trailing empty strings, so "a,b," gives [a, b] and the trailing
                // comma that savePriceUnitList writes adds no empty unit.
                Collections.addAll(mPriceUnitList, priceUnit.split(","));
            }
        }
        return mPriceUnitList;
    }

    public void savePriceUnitList(List<String> priceUnitList) {
        // The list passed in becomes the cache itself, so later changes to it also show in
        // loadPriceUnitList.
        mPriceUnitList = priceUnitList;

        SharedPreferences uploadsp = getApplication().getSharedPreferences("upload-merchandise", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = uploadsp.edit();
        StringBuilder stringBuilder = new StringBuilder();
        // Every unit is followed by a comma, so [a, b] is stored as "a,b,". An empty list stores
        // "", which loads back as an empty list and not as the default.
        for (String s : mPriceUnitList) {
            stringBuilder.append(s);
            stringBuilder.append(",");
        }
        editor.putString("price-unit", stringBuilder.toString());
        // apply writes to disk asynchronously, but the in-memory cache was already updated above.
        editor.apply();
    }

    public void addCategory(String categoryName) {
        categoryRepository.addStallCategory(categoryName);
    }

    public void deleteCategory(List<Category> list) {
        categoryRepository.deleteStallCategory(list);
    }

}
