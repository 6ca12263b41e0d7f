/*
 * Shows the merchant's orders in a pull-to-refresh list that loads PAGE_SIZE rows per page.
 * onStart and a pull-down set page to 1 and call refresh, whose rows replace the contents of
 * orderList through handleRefreshResponse. A pull-up raises page and calls loadMore, and
 * handleLoadMoreResponse appends those rows through the adapter. Both handlers allow pull-down
 * only when a page comes back shorter than PAGE_SIZE, and allow both directions otherwise. page,
 * orderList, adapter and plv are shared by all of these callbacks.
 */
package com.ralbevex.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dou361.dialogui.DialogUIUtils;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralbevex.adapter.MonthOrderAdapter;
import com.ralbevex.api.ApiCallback;
import com.ralbevex.api.ApiResponse;
import com.ralbevex.api.OrderApi;
import com.ralbevex.bean.DailyOrderList;
import com.ralbevex.bean.Merchant;
import com.ralbevex.bean.MonthsOrderBean;
import com.ralbevex.hemaishop.R;
import com.ralbevex.manager.MerchantManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OrderListFragment extends Fragment {

    /**
     * Sent as the page size on every request. A shorter page is taken as the last one.
     */
    private static final int PAGE_SIZE = 20;

    private View view;
    private PullToRefreshListView plv;
    private MonthOrderAdapter adapter;
    private ArrayList<MonthsOrderBean> orderList;
    private Merchant merchant;


    /**
     * The page to request next. It is reset to 1 on pull-down and on start, increased before each
     * pull-up and stepped back when that pull-up fails.
     */
    private int page = 1;

    /**
     * The rows are cleared first. A new MonthOrderAdapter over orderList is set only when the
     * result is non-empty; an empty result sets no adapter and only stops the indicator. For
     * example, 20 rows keep both directions, while 7 rows allow pull-down only.
     */
    private void handleRefreshResponse(@NonNull List<MonthsOrderBean> monthOrders) {
        orderList.clear();
        if (!monthOrders.isEmpty()) {
            orderList.addAll(monthOrders);
            adapter = new MonthOrderAdapter(orderList, getActivity());
            adapter.notifyDataSetChanged();
            plv.setAdapter(adapter);
            plv.onRefreshComplete();
        } else {
            plv.onRefreshComplete();
        }
        // a short page means there is nothing more to load
        if (monthOrders.size() < PAGE_SIZE)
            plv.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        else
            plv.setMode(PullToRefreshBase.Mode.BOTH);
    }

    /**
     * Rows are appended only if a refresh has already created an adapter. Otherwise they are
     * dropped and the mode is left as it was, but the indicator still stops. For example, a third
     * page of 5 rows turns off pull-up.
     */
    private void handleLoadMoreResponse(@NonNull List<MonthsOrderBean> monthOrders) {
        if (adapter != null) {
            adapter.addAll(monthOrders);
            adapter.notifyDataSetChanged();
            if (monthOrders.size() < PAGE_SIZE)
                plv.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            else
                plv.setMode(PullToRefreshBase.Mode.BOTH);
        }
        plv.onRefreshComplete();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating with the container but attachToRoot false gives layout params from the parent
        // and leaves attaching to the fragment manager.
        view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_order_list, container, false);
        initView();
        return view;
    }

    private void initView() {
        plv = view.findViewById(R.id.plv_fragment_order);

        // The merchant is loaded once when the view is created and reused for every page request.
        merchant = MerchantManager.getInstance().loadMerchant();

        orderList = new ArrayList<>();
        initRefresh();
    }

    private void initRefresh() {
        ILoadingLayout startLabel = plv.getLoadingLayoutProxy();
        startLabel.setPullLabel("你可劲拉,拉...");//刚下拉时，显示的提示
        startLabel.setRefreshingLabel("好勒,正在刷新...");//刷新时
        startLabel.setReleaseLabel("你敢放,我就敢刷新...");//下来达到一定距离时，显示的提示

        //上拉+下拉
        plv.setMode(PullToRefreshBase.Mode.BOTH);
        plv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down restarts at page 1. The list is cleared here and is cleared again when
                // handleRefreshResponse gets the result.
                page = 1;
                orderList.clear();
                refresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // page is raised before the request. If it fails, loadMore lowers it again: page 2
                // becomes 3, and on failure goes back to 2.
                page++;
                loadMore();

            }
        });

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Orders reload from page 1 on every start of the fragment.
        page = 1;
        refresh();
    }

    private void refresh() {
        // The request uses the current page and PAGE_SIZE, and its result goes to
        // handleRefreshResponse.
        OrderApi.getListOrder(merchant, page, PAGE_SIZE, new ApiCallback<DailyOrderList>() {
            @Override
            public void onFailure(IOException e) {
                // A network failure only stops the indicator and shows a toast; the rows already
                // shown stay.
                plv.onRefreshComplete();
                DialogUIUtils.showToast("网络不给力");
            }

            @Override
            public void onResponse(ApiResponse<DailyOrderList> response) {
                // The transport ret must be 200 and the business code 0; otherwise the message is
                // shown, the indicator stopped and the list is not changed.
                if (response.getRet() != 200) {
                    plv.onRefreshComplete();
                    DialogUIUtils.showToast(response.getMsg());
                    return;
                }

                if (response.getData().getCode() != 0) {
                    plv.onRefreshComplete();
                    DialogUIUtils.showToast(response.getData().getMsg());
                    return;
                }
                // The rows from a valid response replace the list's contents and decide whether
                // pull-up stays on.
                List<MonthsOrderBean> monthsOrderBeans = response.getData().getInfo().getMonthsOrderBeans();
                handleRefreshResponse(monthsOrderBeans);
            }
        });
    }

    private void loadMore() {
        // This sends the same request as refresh, but with the page already raised by
        // onPullUpToRefresh.
        OrderApi.getListOrder(merchant, page, PAGE_SIZE, new ApiCallback<DailyOrderList>() {
            @Override
            public void onFailure(IOException e) {
                // Lowering page undoes the increase from the pull-up, so a retry asks for the same
                // page.
                page--;
                plv.onRefreshComplete();
                DialogUIUtils.showToast("网络不给力");
            }

            @Override
            public void onResponse(ApiResponse<DailyOrderList> response) {
                // Same two checks as refresh; on failure no rows are appended and the page number
                // steps back, so the next pull-up asks for the same page again.
                if (response.getRet() != 200) {
                    page--;
                    plv.onRefreshComplete();
                    DialogUIUtils.showToast(response.getMsg());
                    return;
                }

                if (response.getData().getCode() != 0) {
                    page--;
                    plv.onRefreshComplete();
                    DialogUIUtils.showToast(response.getData().getMsg());
                    return;
                }

                // These rows are appended after the ones already shown instead of replacing them.
                List<MonthsOrderBean> monthsOrderBeans = response.getData().getInfo().getMonthsOrderBeans();
                handleLoadMoreResponse(monthsOrderBeans);
            }
        });
    }
}
