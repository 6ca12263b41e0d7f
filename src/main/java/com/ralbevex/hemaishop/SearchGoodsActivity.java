/*
 * Shows a search box over a grid of past search keywords, which are kept in shared preferences
 * under "searchKey" as a JSON string array. initView parses that JSON into historyList, which the
 * grid adapter displays. Each search updates historyList, writes it back and refreshes the grid,
 * and tapping a grid entry runs searchResult with that keyword. The edit link opens
 * EditShopActivity with dishesList passed in a Bundle.
 */
package com.ralbevex.hemaishop;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralbevex.adapter.SearchKeyAdapter;
import com.ralbevex.bean.Merchandise;
import com.ralbevex.bean.Merchant;
import com.ralbevex.manager.GsonManager;
import com.ralbevex.manager.MerchantManager;
import com.ralbevex.manager.ToastManager;
import com.ralbevex.utils.SharedHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SearchGoodsActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private EditText search;
    private GridView gridView;
    private ListView lv;
    private LinearLayout ll_result;
    private LinearLayout ll_history;
    /**
     * Newest entries first, at most 9. The list is shared with keyAdapter, so changes show up
     * after notifyDataSetChanged.
     */
    private List<String> historyList;
    private Merchant merchant;
    private List<Merchandise> dishesList;
    private SearchKeyAdapter keyAdapter;
    private Gson gson;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        initView();
    }


    private void initView() {
        findViewById(R.id.iv_search_class_back).setOnClickListener(this);
        search = findViewById(R.id.et_searcha_class);
        findViewById(R.id.tv_search_class_search).setOnClickListener(this);
        gridView = findViewById(R.id.gd_search_class);
        findViewById(R.id.tv_search_class_edit).setOnClickListener(this);
        lv = findViewById(R.id.lv_search_class);
        ll_result = findViewById(R.id.ll_search_class_result);
        ll_history = findViewById(R.id.ll_search_class_history);

        merchant = MerchantManager.getInstance().loadMerchant();
        gson = GsonManager.getInstance();
        // When the key is missing, the default "" applies, so a first launch starts with an empty
        // history.
        String searchKey = (String) SharedHelper.get(this, "searchKey", "");
        if (!TextUtils.isEmpty(searchKey)) {
            // The TypeToken lets Gson build a List<String> from the stored array instead of a raw
            // list.
            historyList = gson.fromJson(searchKey, new TypeToken<List<String>>() {
            }.getType());
        } else {
            historyList = new ArrayList<>();
        }
        keyAdapter = new SearchKeyAdapter(historyList, this);
        gridView.setAdapter(keyAdapter);
        gridView.setOnItemClickListener(this);
        keyAdapter.notifyDataSetChanged();



    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_search_class_back:
                finish();
                break;
            case R.id.tv_search_class_search:
                if (!TextUtils.isEmpty(search.getText().toString())) {
                    String input = search.getText().toString().trim();
                    // A keyword already in the history is neither added again nor moved to the
                    // front; it keeps its place.
                    boolean has = false;
                    for (int i = 0; i < historyList.size(); i++) {
                        if (historyList.get(i).equals(input)) {
                            has = true;
                            break;
                        }
                    }
                    if (!has) {
                        historyList.add(0, input);
                    }
                    // With 9 saved keywords, a new one at the front makes 10, and removing index 9
                    // drops the oldest to bring the count back to 9.
                    if(historyList.size()>9){
                        historyList.remove(9);
                    }

                    // The history is written back after every search, so it survives the activity
                    // being closed.
                    SharedHelper.put(this, "searchKey", gson.toJson(historyList));
                    keyAdapter.notifyDataSetChanged();

                    //获取搜索结果
                    searchResult(search.getText().toString().trim());
                } else {
                    ToastManager.getInstance().showToast("请输入关键字后搜索");
                }
                break;
            case R.id.tv_search_class_edit:
                Bundle bundle = new Bundle();
                // The cast is needed because putSerializable accepts a Serializable and the
                // declared List type is not one.
                bundle.putSerializable("list", (Serializable) dishesList);
                startActivity(EditShopActivity.class, bundle);
                break;

        }
    }


    //获取搜索结果
    private void searchResult(String searchKey) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //点击历史搜索内容直接搜索
        searchResult(historyList.get(position));
    }
}
