/*
 * Shows a pull-to-refresh grid of banks loaded from BankApi and hands the tapped bank back to the
 * screen that opened this one. onCreate inflates the layout, then initView wires the back button,
 * configures refreshing and starts the first load through getBankName. A pull down reloads the
 * list after a 2000 ms delay on the main thread, while a pull up only stops the refresh indicator
 * after the same delay. Each successful load installs a new adapter and click listener, and a
 * click returns the chosen ItemBank and closes the activity.
 */
package com.ralbevex.hemaishop;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.ralbevex.adapter.BankNameAdapter;
import com.ralbevex.api.ApiCallback;
import com.ralbevex.api.ApiResponse;
import com.ralbevex.api.BankApi;
import com.ralbevex.bean.ItemBank;
import com.ralbevex.manager.ToastManager;
import com.ralbevex.utils.AppExecutors;

import java.io.IOException;
import java.util.List;

public class BankNameActivity extends BaseActivity implements View.OnClickListener {

    private PullToRefreshGridView gridView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_name);
        initView();
    }

    private void initView() {
        TextView title = findViewById(R.id.tv_title);
        findViewById(R.id.iv_title_back).setOnClickListener(this);
        gridView = findViewById(R.id.pull_gridview);
        // initRefresh dereferences gridView, so it must run after the assignment above.
        initRefresh();
        title.setText("选择银行");
        getBankName();
    }

    private void initRefresh() {
        // BOTH enables pulling in either direction; the pull-up handler loads nothing and only
        // clears the spinner.
        gridView.setMode(PullToRefreshBase.Mode.BOTH);
        gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                AppExecutors.getInstance().mainThread(new Runnable() {
                    @Override
                    public void run() {
                        getBankName();
                    }
                }, 2000);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                AppExecutors.getInstance().mainThread(new Runnable() {
                    @Override
                    public void run() {
                        gridView.onRefreshComplete();
                    }
                }, 2000);
            }
        });
    }

    private void getBankName() {
        BankApi.getBankName(new ApiCallback<List<ItemBank>>() {
            @Override
            public void onFailure(IOException e) {
                // The refresh indicator is stopped first in both callbacks, so it also stops on
                // network errors and on the early returns below.
                gridView.onRefreshComplete();
                ToastManager.getInstance().showToast("网络不给力");
            }

            @Override
            public void onResponse(ApiResponse<List<ItemBank>> response) {
                gridView.onRefreshComplete();

                // A result is accepted only when the transport status is 200 and the payload code
                // is 0; otherwise the message is toasted and the grid keeps its current adapter.
                if (response.getRet() != 200) {
                    ToastManager.getInstance().showToast(response.getMsg());
                    return;
                }

                if (response.getData().getCode() != 0) {
                    ToastManager.getInstance().showToast(response.getData().getMsg());
                    return;
                }
                List<ItemBank> itemBankList = response.getData().getInfo();

                BankNameAdapter adapter = new BankNameAdapter(itemBankList, BankNameActivity.this);
                gridView.setAdapter(adapter);

                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        // The click position indexes the same itemBankList that was given to the
                        // adapter, so each row maps to its own bank.
                        bundle.putSerializable("bank", itemBankList.get(position));
                        intent.putExtras(bundle);
                        // The caller receives result code 111 and reads the bank from the extras
                        // under the key "bank".
                        setResult(111, intent);
                        finish();
                    }
                });

            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_title_back) {
            finish();
        }
    }
}
