/*
 * Searches the merchant's orders by the entered text and lists the matches page by page in a
 * pull-to-refresh list. A search tap or a pull-down runs searchOrder, which always fetches page 1
 * and replaces the list. A pull-up runs loadMore, which fetches page pageNo and appends it. Both
 * paths share orders, pageNo and the list's mode: once the loaded count reaches the server's
 * total, pull-up is switched off, so loadMore only runs while more pages remain.
 */
package com.ralbevex.hemaishop;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralbevex.adapter.MonthOrderAdapter;
import com.ralbevex.api.ApiCallback;
import com.ralbevex.api.ApiResponse;
import com.ralbevex.api.OrderApi;
import com.ralbevex.bean.DailyOrderList;
import com.ralbevex.bean.Merchant;
import com.ralbevex.bean.MonthsOrderBean;
import com.ralbevex.manager.MerchantManager;
import com.ralbevex.manager.ToastManager;

import java.io.IOException;
import java.util.ArrayList;

public class SearchOrderActivity extends BaseActivity implements View.OnClickListener {

    private EditText search;
    private Merchant merchant;
    private PullToRefreshListView ptrlvOrder;
    private MonthOrderAdapter searchOrderAdapter;
    /**
     * The next page to request. searchOrder resets it to 1, and each response that leaves orders
     * still unloaded advances it.
     */
    private int pageNo = 1;
    /**
     * Also the adapter's backing list; both load paths change it in place and then notify the
     * adapter.
     */
    private ArrayList<MonthsOrderBean> orders = new ArrayList<>();
    private static final int PAGE_SIZE = 20;//每页20个
    private LinearLayout llResult;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_order);
        initView();
        initListener();
    }

    private void initView() {
        findViewById(R.id.iv_search_order_back).setOnClickListener(this);
        findViewById(R.id.tv_search_order_search).setOnClickListener(this);
        search = findViewById(R.id.et_searcha_order);
        llResult = findViewById(R.id.ll_search_order_result);
        ptrlvOrder = findViewById(R.id.lv_search_order);

        merchant = MerchantManager.getInstance().loadMerchant();

        searchOrderAdapter = new MonthOrderAdapter(orders, this);
        ptrlvOrder.setAdapter(searchOrderAdapter);

    }

    private void initListener() {
        // OnRefreshListener2 gives separate callbacks, so pull-down restarts the search and
        // pull-up appends the next page.
        ptrlvOrder.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                searchOrder();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadMore();

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_search_order_back:
                finish();
                break;

            case R.id.tv_search_order_search:
                if (TextUtils.isEmpty(search.getText().toString())) {
                    ToastManager.getInstance().showToast("请输入订单后搜索");
                } else {
                    searchOrder();
                }
                break;
        }
    }

    private void searchOrder() {
        // Always asks for page 1, whatever pageNo currently holds.
        OrderApi.searchOrdersn(merchant, 1, PAGE_SIZE, search.getText().toString().trim(), new ApiCallback<DailyOrderList>() {
            @Override
            public void onFailure(IOException e) {
                // The refresh indicator is stopped first in every callback, so it ends on failure
                // as well as success.
                ptrlvOrder.onRefreshComplete();
                ToastManager.getInstance().showToast("网络不给力");
            }

            @Override
            public void onResponse(ApiResponse<DailyOrderList> response) {
                ptrlvOrder.onRefreshComplete();
                if (response.getRet() != 200) {
                    ToastManager.getInstance().showToast(response.getMsg());
                } else {
                    if (response.getData().getCode() != 0) {
                        ToastManager.getInstance().showToast(response.getData().getMsg());
                    } else {

                        // The reset happens only on success, so a failed search keeps the previous
                        // results and paging.
                        pageNo = 1;
                        orders.clear();
                        DailyOrderList orderList = response.getData().getInfo();
                        orders.addAll(orderList.getMonthsOrderBeans());
                        if(orders.isEmpty()){
                            // The result area is hidden when the search found nothing.
                            llResult.setVisibility(View.GONE);
                            ToastManager.getInstance().showToast("无可查询订单");
                        }else {
                            llResult.setVisibility(View.VISIBLE);
                        }
                        searchOrderAdapter.notifyDataSetChanged();
                        // With a total of 45, this first page loads 20, so the mode becomes BOTH
                        // and pageNo becomes 2. loadMore then brings the count to 40 and pageNo to
                        // 3, and the next call reaches 45, which turns pull-up off.
                        if (orderList.getTotal() <= orders.size()) {
                            ptrlvOrder.setMode(PullToRefreshBase.Mode.PULL_FROM_START);//禁用加载功能
                        } else {
                            ptrlvOrder.setMode(PullToRefreshBase.Mode.BOTH);
                            pageNo++;
                        }

                    }
                }
            }
        });
    }

    /**
     * 加载更多数据
     */
    private void loadMore() {

        // Uses the pageNo that the last success advanced. A failure leaves pageNo unchanged, so
        // pulling up again requests the same page.
        OrderApi.searchOrdersn(merchant, pageNo, PAGE_SIZE, search.getText().toString().trim(), new ApiCallback<DailyOrderList>() {
            @Override
            public void onFailure(IOException e) {
                ptrlvOrder.onRefreshComplete();
                ToastManager.getInstance().showToast("网络不给力");
            }

            @Override
            public void onResponse(ApiResponse<DailyOrderList> response) {
                ptrlvOrder.onRefreshComplete();
                if (response.getRet() != 200) {
                    ToastManager.getInstance().showToast(response.getMsg());
                } else {
                    if (response.getData().getCode() != 0) {
                        ToastManager.getInstance().showToast(response.getData().getMsg());
                    } else {

                        DailyOrderList orderList = response.getData().getInfo();
                        orders.addAll(orderList.getMonthsOrderBeans());
                        searchOrderAdapter.notifyDataSetChanged();

                        // No switch back to BOTH is needed here, because pull-up can only fire
                        // when the mode is already BOTH.
                        if (orderList.getTotal() <= orders.size()) {
                            ptrlvOrder.setMode(PullToRefreshBase.Mode.PULL_FROM_START);//禁用加载功能

                        } else {
                            pageNo++;
                        }
                    }
                }
            }
        });

    }
}
