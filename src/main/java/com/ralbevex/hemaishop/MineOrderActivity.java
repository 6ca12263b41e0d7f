/*
 * Shows the merchant's bill list by month in a pull-to-refresh list. initView reads the merchant
 * pid, sets up refreshing and sends the first request; every pull, in either direction, repeats
 * the same request. A successful reply replaces the whole list with a new MonthsAdapter, and each
 * failure path stops the refresh indicator and shows a toast.
 */
package com.ralbevex.hemaishop;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralbevex.adapter.MonthsAdapter;
import com.ralbevex.api.ApiCallback;
import com.ralbevex.api.ApiResponse;
import com.ralbevex.api.WithdrawApi;
import com.ralbevex.bean.MonthsBillBean;
import com.ralbevex.manager.MerchantManager;
import com.ralbevex.manager.ToastManager;

import java.io.IOException;
import java.util.List;

public class MineOrderActivity extends BaseActivity implements View.OnClickListener{

    private PullToRefreshListView plv;

    /**
     * Read once in initView and reused for every refresh request.
     */
    private String pid;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_order);

        initView();
    }

    private void initView() {

        findViewById(R.id.iv_title_back).setOnClickListener(this);
        TextView tvTitle = findViewById(R.id.tv_title);
        plv = findViewById(R.id.plv_mine_order);

        tvTitle.setText("账单");
        pid = MerchantManager.getInstance().loadMerchant().getPid();
        initRefresh();
        initHTTP();
    }

    /**
     * Each success builds a new adapter over the full list rather than appending, then ends the
     * refresh indicator.
     */
    private void initData(List<MonthsBillBean> beanList) {
        MonthsAdapter monthsAdapter = new MonthsAdapter(beanList,this);
        plv.setAdapter(monthsAdapter);
        plv.onRefreshComplete();
    }

    private void initHTTP() {

        WithdrawApi.getListWithdraw(pid, new ApiCallback<List<MonthsBillBean>>() {
            @Override
            public void onFailure(IOException e) {
                plv.onRefreshComplete();
                ToastManager.getInstance().showToast("网络不给力");
            }

            @Override
            public void onResponse(ApiResponse<List<MonthsBillBean>> response) {
                // Checks two levels in order: the response ret must be 200 and the inner code must
                // be 0; either failure stops the refresh and shows the message from the level that
                // failed.
                if (response.getRet() != 200){
                    plv.onRefreshComplete();
                    ToastManager.getInstance().showToast(response.getMsg());
                    return;
                }

                if (response.getData().getCode() != 0){
                    plv.onRefreshComplete();
                    ToastManager.getInstance().showToast(response.getData().getMsg());
                    return;
                }

                List<MonthsBillBean> data = response.getData().getInfo();

                initData(data);
            }
        });
    }

    private void initRefresh() {
        // With BOTH, a pull down and a pull up each call initHTTP, which reloads the full list;
        // there is no paging.
        plv.setMode(PullToRefreshBase.Mode.BOTH);
        plv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                initHTTP();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the back arrow is registered with this listener, and it closes the screen.
        switch (v.getId()){
            case R.id.iv_title_back:
                finish();
                break;
        }
    }
}
