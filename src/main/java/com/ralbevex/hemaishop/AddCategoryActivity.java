/*
 * Screen for creating a category for the current merchant. The name field rejects emoji and a set
 * of punctuation as the user types, and the save button checks for an empty name before
 * addCategory sends it with the merchant to IndexApi. On success, the id returned by the server
 * and the typed name form a Category that is inserted into the local category repository before
 * the screen closes.
 */
package com.ralbevex.hemaishop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralbevex.Injection;
import com.ralbevex.api.ApiCallback;
import com.ralbevex.api.ApiResponse;
import com.ralbevex.api.IndexApi;
import com.ralbevex.bean.Category;
import com.ralbevex.bean.Merchant;
import com.ralbevex.manager.MerchantManager;
import com.ralbevex.manager.ToastManager;

import java.io.IOException;

public class AddCategoryActivity extends BaseActivity {
    private EditText etCategory;
    private TextView tvSave;

    /**
     * Launcher that ignores a null context.
     */
    public static void start(Context context) {
        if (context == null) return;

        Intent intent = new Intent(context, AddCategoryActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_category);
        initView();
    }

    private void initView() {
        tvSave = findViewById(R.id.tv_save);
        // etCategory is read only on click, by which time initView has assigned it below.
        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String category = etCategory.getText().toString().trim();
                if (TextUtils.isEmpty(category)) {
                    ToastManager.getInstance().showToast("分类名称不能为空");
                    return;
                }
                addCategory(category);
            }
        });

        etCategory = findViewById(R.id.et_category);

        // 禁止emoji符号和特殊符号
        etCategory.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                       int dstart, int dend) {
                // Empty source, as on deletion, is kept unchanged.
                if (TextUtils.isEmpty(source)) return null;
                // The string is used as a plain character set, not as a regex: String.contains on
                // a one-character piece matches any character in this literal. That includes the
                // brackets, the vertical bar, space, underscore, backslash, newline, carriage
                // return and tab.
                String chars = "[ _`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]|\n|\r|\t";
                int len = end;
                for (int index = start; index < len; index++) {
                    // Characters outside the Basic Multilingual Plane, such as most emoji, are
                    // stored as surrogate pairs, so any surrogate rejects the input.
                    if (Character.isSurrogate(source.charAt(index))) {
                        return "";
                    }
                }
                while (start < end) {
                    // Advances start one character at a time. Returning "" drops the whole
                    // inserted chunk, so pasting "a b" inserts nothing because of the space.
                    CharSequence ch = source.subSequence(start, ++start);
                    if (chars.contains(ch)) {
                        return "";
                    }
                }
                // Returning null keeps the source as typed.
                return null;
            }
        }});
    }


    private void addCategory(final String category) {
        Merchant merchant = MerchantManager.getInstance().loadMerchant();
        // Without a stored merchant, saving does nothing.
        if (merchant == null) return;
        IndexApi.addCategory(merchant, category, new ApiCallback<String>() {
            @Override
            public void onFailure(IOException e) {
                ToastManager.getInstance().showToast("网络不给力");
            }

            @Override
            public void onResponse(ApiResponse<String> response) {
                if (response.getRet() != 200) {
                    ToastManager.getInstance().showToast(response.getMsg());
                    return;
                }
                if (response.getData().getCode() != 0) {
                    ToastManager.getInstance().showToast(response.getData().getMsg());
                    return;
                }
                // info carries the new id as text, for example "42" becomes 42; parseInt throws if
                // it is not a decimal integer.
                int id = Integer.parseInt(response.getData().getInfo());
                Category catg = new Category();
                catg.setId(id);
                catg.setName(category);
                // Stores the new category through the repository from Injection, so the local data
                // holds the server's id before the screen finishes.
                Injection.provideCategoryRepository(AddCategoryActivity.this).insert(catg);
                finish();
            }
        });
    }
}
