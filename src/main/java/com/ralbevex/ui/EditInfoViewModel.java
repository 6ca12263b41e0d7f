/*
 * Backs a generic single-field edit screen. init reads a "field" code from the Intent and
 * publishes an EditInfo holding that field's title, length, hint and starting text. input keeps
 * the text in step as the user types, and save sends the final text to the merchant or category
 * repository that matches the field. Only the category-edit path reports a result, through
 * networkStatus; the other saves give nothing back here. init must run before save, because save
 * branches on the field that init stored.
 */
package com.ralbevex.ui;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.ralbevex.Injection;
import com.ralbevex.bean.Category;
import com.ralbevex.repository.CategoryRepository;
import com.ralbevex.repository.MerchantRepository;
import com.ralbevex.repository.Resource;

import java.util.Objects;

public class EditInfoViewModel extends AndroidViewModel {

    /**
     * These codes travel in the Intent extra "field", and 2 is unused. Any other value, including
     * the default -1, leaves the EditInfo unset and makes save do nothing.
     */
    public static final int EDIT_MERCHANT_STALL_NAME = 0;
    public static final int EDIT_MERCHANT_STALL_ADDRESS_DETAIL = 1;
    public static final int ADD_CATEGORY_NAME = 3;
    public static final int EDIT_CATEGORY_NAME = 4;

    private MutableLiveData<EditInfo> editInfoLiveData = new MutableLiveData<>();
    private int field;

    private LiveData<?> source;
    /**
     * Receives results only from EDIT_CATEGORY_NAME saves, each one wrapped in a new Event.
     */
    private MediatorLiveData<Event<Resource<?>>> networkStatus = new MediatorLiveData<>();
    private Category category;

    public EditInfoViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<EditInfo> getEditInfo() {
        return editInfoLiveData;
    }

    public void input(String inputText) {
        // Skips the update when no EditInfo exists yet or the text has not changed, so observers
        // are not notified about text they already show.
        if (editInfoLiveData.getValue() != null && !Objects.equals(editInfoLiveData.getValue().getText(), inputText)) {
            EditInfo editInfo = editInfoLiveData.getValue();
            // The same EditInfo object is changed and set again, so observers receive the same
            // instance carrying the new text.
            editInfo.setText(inputText);
            editInfoLiveData.setValue(editInfo);
        }
    }

    public void init(Intent intent) {
        field = intent.getIntExtra("field", -1);
        if (field == EDIT_MERCHANT_STALL_NAME) {
            editInfoLiveData.setValue(new EditInfo("店铺名称", 10
                    , "请输入店铺名称"
                    , intent.getStringExtra("text")));
        } else if (EDIT_MERCHANT_STALL_ADDRESS_DETAIL == field) {
            editInfoLiveData.setValue(new EditInfo("详细地址", 20
                    , "请输入详细地址/楼层"
                    , intent.getStringExtra("text")));
        } else if (ADD_CATEGORY_NAME == field) {
            editInfoLiveData.setValue(new EditInfo("新增品类", 10
                    , "请输入品类名称"
                    , ""));
        } else if (EDIT_CATEGORY_NAME == field) {
            // The category is kept because save renames this same object. If the extra is missing,
            // getName throws a NullPointerException.
            category = (Category) intent.getSerializableExtra("category");
            editInfoLiveData.setValue(new EditInfo("编辑品类", 10
                    , "请输入品类名称"
                    , category.getName()));
        }
    }


    public void save(String finalText) {
        MerchantRepository merchantRepository = Injection.provideMerchantRepository(getApplication());
        CategoryRepository categoryRepository = Injection.provideCategoryRepository(getApplication());
        if (field == EDIT_MERCHANT_STALL_NAME) {
            merchantRepository.updateStallName(finalText);
        } else if (EDIT_MERCHANT_STALL_ADDRESS_DETAIL == field) {
            merchantRepository.updateDetailAddress(finalText);
        } else if (ADD_CATEGORY_NAME == field) {
            categoryRepository.addStallCategory(finalText);

        } else if (EDIT_CATEGORY_NAME == field) {
            // Detaches the previous edit's LiveData before attaching the new one, so results from
            // an earlier save stop reaching networkStatus.
            networkStatus.removeSource(source);
            category.setName(finalText);
            source = categoryRepository.editStallCategory(category);
            // Values that are not a Resource are ignored.
            networkStatus.addSource(source, o -> {
                if (o instanceof Resource) {
                    networkStatus.setValue(new Event<>((Resource<?>) o));
                }
            });
        }
    }

    public LiveData<Event<Resource<?>>> getNetworkStatus() {
        return networkStatus;
    }

    /**
     * Plain holder for the edit screen's settings. length carries the 10 or 20 that init passes
     * in.
     */
    public static class EditInfo {
        private String title;
        private int length;
        private String hint;
        private String text;

        public EditInfo(String title, int length, String hint, String text) {
            this.title = title;
            this.length = length;
            this.hint = hint;
            this.text = text;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public int getLength() {
            return length;
        }

        public void setLength(int length) {
            this.length = length;
        }

        public String getHint() {
            return hint;
        }

        public void setHint(String hint) {
            this.hint = hint;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }
}
