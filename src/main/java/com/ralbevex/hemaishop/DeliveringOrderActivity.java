/*
 * Shows the merchant's delivering, not-yet-credited orders as a paged pull-to-refresh list and
 * opens a full-screen detail popup when an order row is tapped. initView wires the list, then
 * initRefresh installs the pull handlers and refresh loads page 1; pull-down calls refresh again
 * and pull-up calls loadMore. Both requests share pageNo and PAGE_SIZE. handleRefreshResponse
 * replaces the adapter and resets paging, and handleLoadMoreResponse appends to that adapter; each
 * uses the page size to decide whether pull-up stays enabled. OrderAdapter renders each order's
 * number, status, joined goods names and total.
 */
package com.ralbevex.hemaishop;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralbevex.adapter.GoodsAdapter;
import com.ralbevex.api.ApiCallback;
import com.ralbevex.api.ApiResponse;
import com.ralbevex.api.OrderApi;
import com.ralbevex.bean.Good;
import com.ralbevex.bean.Order;
import com.ralbevex.bean.OrderList;
import com.ralbevex.manager.MerchantManager;
import com.ralbevex.manager.ToastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * @describe 配送中-未到账
 */

public class DeliveringOrderActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Page length sent to the server and also the test for more data: a page shorter than this is
     * taken as the last one.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Number of the page loadMore will request next; only the response handlers change it, so it
     * moves on only after a full page has arrived.
     */
    private int pageNo = 1;
    private PullToRefreshListView plv;
    private LinearLayout llEmpty;
    /**
     * Created anew on each successful refresh and null until the first one, so
     * handleLoadMoreResponse drops any page that arrives before then.
     */
    private OrderAdapter mOrderAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_order);
        initView();
    }

    private void initView() {
        findViewById(R.id.iv_title_back).setOnClickListener(this);
        TextView tv_title = findViewById(R.id.tv_title);
        llEmpty = findViewById(R.id.ll_empty);
        plv = findViewById(R.id.plv_mine_order);

        plv.setOnItemClickListener((parent, view, position, id) -> {
            // Only rows backed by an Order open the popup; the instanceof test already excludes
            // null as well.
            if (parent.getItemAtPosition(position) != null && parent.getItemAtPosition(position) instanceof Order) {
                Order order = (Order) parent.getItemAtPosition(position);
                showOrderDetailPopwindow(order);
            }
        });
        tv_title.setText("未到账");
        initRefresh();
        refresh();
    }

    /**
     * 点击每个进行中订单项弹出详情
     *
     * @param order
     */
    private void showOrderDetailPopwindow(Order order) {
        ToastManager.getInstance().showToast("可按返回键退出弹框");
        //设置布局文件
        final View contentView = LayoutInflater.from(this).inflate(R.layout.pop_in_processing_order_detail, null);
        final PopupWindow pop = new PopupWindow(contentView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        pop.setContentView(contentView);
        // Focus together with the non-null background set below lets the popup take the back key
        // and close, as the toast above tells the user.
        pop.setFocusable(true);
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setOnDismissListener(() -> pop.dismiss());
        // Alpha 100 out of 255 makes the outer layer's background see-through, and tapping that
        // outer layer dismisses the popup.
        contentView.findViewById(R.id.ll_pop_order).getBackground().setAlpha(100);
        contentView.findViewById(R.id.ll_pop_order).setOnClickListener(v -> pop.dismiss());
        // An empty listener still makes the inner detail area clickable, so taps on it are
        // consumed there instead of reaching the outer layer and closing the popup.
        contentView.findViewById(R.id.ll_detail).setOnClickListener(v -> {

        });

        TextView order_sn = contentView.findViewById(R.id.tv_pop_order_sn);
        TextView order_time = contentView.findViewById(R.id.tv_pop_order_time);
        TextView order_total = contentView.findViewById(R.id.tv_pop_order_total);
        RecyclerView detailOrderRecycler = contentView.findViewById(R.id.recycler_pop_order);
        TextView order_status = contentView.findViewById(R.id.btn_pop_order_unpaid);
        order_status.setVisibility(View.VISIBLE);
        // Status codes "0" and "1" both read as awaiting packing and "6" as out for delivery; any
        // other code leaves the label's layout text.
        if ("0".equals(order.getOrder_status()) || "1".equals(order.getOrder_status())) {
            order_status.setText("订单待配货");
        } else if ("6".equals(order.getOrder_status())) {
            order_status.setText("订单配送中");
        }
        order_sn.setText(order.getOrder_sn());
        order_time.setText(order.getCtime());
        order_total.setText(order.getTotal() + "元");
        //recyclerView
        List<Good> list = order.getGoods();
        detailOrderRecycler.setLayoutManager(new LinearLayoutManager(this));
        GoodsAdapter goodsAdapter = new GoodsAdapter(list, this, "todayOrder");
        detailOrderRecycler.setAdapter(goodsAdapter);
        goodsAdapter.notifyDataSetChanged();

        View rootView = LayoutInflater.from(this).inflate(R.layout.activity_onlive, null);
        pop.showAtLocation(rootView, Gravity.CENTER, 0, 0);
    }

    private void refresh() {
        // Always asks for page 1 whatever pageNo holds; pageNo itself is reset only when the
        // response is handled.
        OrderApi.getUnlistOrder(MerchantManager.getInstance().loadMerchant(), 1, PAGE_SIZE, new ApiCallback<OrderList>() {
            @Override
            public void onFailure(IOException e) {
                // The pull indicator is closed on both failure and response, so the list does not
                // stay in its refreshing state.
                plv.onRefreshComplete();
                ToastManager.getInstance().showToast("网络不给力");
            }

            @Override
            public void onResponse(ApiResponse<OrderList> response) {
                plv.onRefreshComplete();
                if (response.getRet() == 200) {
                    if (response.getData().getCode() == 0) {
                        List<Order> list = response.getData().getInfo().getList();
                        // A missing list is treated as an empty page, which shows the empty view
                        // and turns pull-up off.
                        if (list == null) {
                            list = new ArrayList<>();
                        }
                        handleRefreshResponse(list);
                    } else {
                        ToastManager.getInstance().showToast(response.getData().getMsg());
                    }
                } else {
                    ToastManager.getInstance().showToast(response.getMsg());
                }
            }
        });
    }

    private void loadMore() {
        // Requests the page pageNo points at; after a full first page of 20 that is page 2.
        OrderApi.getUnlistOrder(MerchantManager.getInstance().loadMerchant(), pageNo, PAGE_SIZE, new ApiCallback<OrderList>() {
            @Override
            public void onFailure(IOException e) {
                plv.onRefreshComplete();
                ToastManager.getInstance().showToast("网络不给力");
            }

            @Override
            public void onResponse(ApiResponse<OrderList> response) {
                plv.onRefreshComplete();
                if (response.getRet() == 200) {
                    if (response.getData().getCode() == 0) {
                        List<Order> list = response.getData().getInfo().getList();
                        if (list == null) {
                            list = new ArrayList<>();
                        }
                        handleLoadMoreResponse(list);
                    } else {
                        ToastManager.getInstance().showToast(response.getData().getMsg());
                    }
                } else {
                    ToastManager.getInstance().showToast(response.getMsg());
                }
            }
        });
    }

    /**
     * Trace: 20 orders back is a full page, so pull-up is enabled and pageNo goes from 1 to 2; 7
     * orders back is the end, so only pull-down remains and pageNo stays 1.
     */
    private void handleRefreshResponse(@NonNull List<Order> list) {
        //刷新加载的是第一页，分页从头计数
        pageNo = 1;
        if (list.size() == 0) {
            llEmpty.setVisibility(View.VISIBLE);
        } else {
            llEmpty.setVisibility(View.INVISIBLE);
        }
        // The new adapter keeps this list as its backing list, and later pages are appended into
        // it by addAll.
        mOrderAdapter = new OrderAdapter(list);
        plv.setAdapter(mOrderAdapter);
        if (list.size() < PAGE_SIZE) {
            plv.setMode(PullToRefreshBase.Mode.PULL_FROM_START);//即只能下拉刷新
        } else {
            plv.setMode(PullToRefreshBase.Mode.BOTH);//即可以上下都刷新
            pageNo++;
        }
    }

    /**
     * Appends a page. With pageNo 2, a 20-order page moves it to 3 and keeps pull-up, while a
     * 5-order page leaves it at 2 and turns pull-up off.
     */
    private void handleLoadMoreResponse(@NonNull List<Order> list) {
        if (mOrderAdapter == null) {
            return;
        }
        mOrderAdapter.addAll(list);
        if (list.size() < PAGE_SIZE) {
            plv.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        } else {
            plv.setMode(PullToRefreshBase.Mode.BOTH);
            pageNo++;
        }
    }

    private void initRefresh() {
        // Both directions are allowed until the first response narrows the mode.
        plv.setMode(PullToRefreshBase.Mode.BOTH);
        plv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Each pull starts a request, and the matching callback ends the refresh animation
                // through onRefreshComplete.
                runOnUiThread(() -> refresh());
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                runOnUiThread(() -> loadMore());
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_title_back:
                finish();
                break;
        }
    }

    private class OrderAdapter extends BaseAdapter {

        private List<Order> orders;

        /**
         * Adds to the list given at construction, then tells the ListView to redraw.
         */
        public void addAll(List<Order> list) {
            orders.addAll(list);
            notifyDataSetChanged();
        }

        public OrderAdapter(@NonNull List<Order> list) {
            this.orders = list;
        }

        @Override
        public int getCount() {
            return orders.size();
        }

        @Override
        public Object getItem(int position) {
            return orders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        class ViewHolder {

            private TextView id;
            private TextView total;
            private TextView status;
            private TextView goods;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated only when no recycled view is supplied; the ViewHolder stored in
            // the tag spares repeated findViewById calls on reuse.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_today_orderlist, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.id = convertView.findViewById(R.id.tv_item_to_id);
                holder.total = convertView.findViewById(R.id.tv_item_to_total);
                holder.status = convertView.findViewById(R.id.tv_item_to_status);
                holder.goods = convertView.findViewById(R.id.tv_item_to_goods);
                convertView.setTag(holder);
            }
            Order order = orders.get(position);
            ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.id.setText(order.getOrder_sn());
            // Only codes "0", "1" and "6" set the status text here.
            if ("0".equals(order.getOrder_status()) || "1".equals(order.getOrder_status())) {
                holder.status.setText("待配货");
            } else if ("6".equals(order.getOrder_status())) {
                holder.status.setText("配送中");
            }

            // Joins goods names with "+" and adds none after the last: names Milk, Eggs, Rice give
            // "Milk+Eggs+Rice", and an empty goods list gives an empty string.
            String good = "";
            List<Good> goods = order.getGoods();
            for (int i = 0; i < goods.size(); i++) {
                String gname = goods.get(i).getGname();
                if (i + 1 == goods.size()) {
                    good = good + gname;
                } else {
                    good = good + gname + "+";
                }
            }
            holder.goods.setText(good);
            holder.total.setText(order.getTotal() + "元");

            return convertView;
        }
    }
}
