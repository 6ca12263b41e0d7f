/*
 * Shows the merchant's orders grouped by month in a pull-to-refresh list, and lets the user pick a
 * day of the current year from a calendar popup to open that day's orders in another screen. The
 * field page is shared by refresh and loadMore: both send it with PAGE_SIZE to
 * OrderApi.getListOrder, refresh replacing the list and loadMore appending to it. Each successful
 * response sets the pull mode, so pull-up stays available only while a full page came back. The
 * calendar path calls searchOrderOfDate, which on success closes the popup and passes the orders
 * on in an Intent.
 */
package com.ralbevex.hemaishop;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralbevex.adapter.MonthOrderAdapter;
import com.ralbevex.api.ApiCallback;
import com.ralbevex.api.ApiResponse;
import com.ralbevex.api.OrderApi;
import com.ralbevex.bean.DailyOrderList;
import com.ralbevex.bean.Merchant;
import com.ralbevex.bean.MonthsOrderBean;
import com.ralbevex.bean.Order;
import com.ralbevex.bean.OrderList;
import com.ralbevex.manager.MerchantManager;
import com.ralbevex.manager.ToastManager;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class OrdersActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Page length sent with each list request, and the threshold for more pages: a response
     * shorter than this is treated as the last page.
     */
    private static final int PAGE_SIZE = 20;

    private TextView tvLatest;
    private TextView tvSelectDate;
    private TextView tvEmpty;
    private PullToRefreshListView plv;
    private Merchant merchant;
    /**
     * Month groups of the latest first-page response; cleared and refilled on each refresh and
     * handed to a new adapter.
     */
    private ArrayList<MonthsOrderBean> orderList;
    /**
     * One-based page number for the next list request; reset to 1 by pull-down and onStart, raised
     * by pull-up and lowered again when that load fails.
     */
    private int page = 1;
    private MonthOrderAdapter adapter;
    /**
     * Calendar popup from the latest showPopwindow call; searchOrderOfDate dismisses it once a
     * day's orders arrive.
     */
    private PopupWindow pop;
    public static void start(Context context){
        if(context != null){
            context.startActivity(new Intent(context,OrdersActivity.class));

        }
    }
    @Override
    public void onClick(View v) {
        //点击了搜索按钮
        if(v.getId() == R.id.iv_main_search){
            startActivity(SearchOrderActivity.class);
        }
    }

    /**
     * Replaces the list with the first page; the empty label shows only when the page has no month
     * groups. The pull mode then follows the page length: with 12 groups, 12 < 20, so only
     * pull-down stays; with 20 groups pull-up is enabled to fetch page 2.
     */
    private void handleRefreshResponse(@NonNull List<MonthsOrderBean> list){
        orderList.clear();
        if(!list.isEmpty()){
            tvEmpty.setVisibility(View.GONE);
        }else{
            tvEmpty.setVisibility(View.VISIBLE);
        }
        orderList.addAll(list);
        adapter = new MonthOrderAdapter(orderList,this);
        adapter.notifyDataSetChanged();
        plv.setAdapter(adapter);

        if(list.size()<PAGE_SIZE){
            plv.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }else{
            plv.setMode(PullToRefreshBase.Mode.BOTH);
        }
    }

    /**
     * Appends a later page, and returns without change if no refresh has built the adapter yet.
     * The same length rule applies: a page of fewer than PAGE_SIZE groups turns pull-up off, so no
     * page past the end is requested.
     */
    private void handleLoadMoreResponse(@NonNull List<MonthsOrderBean> list){
        if(adapter == null){
            return;
        }
        adapter.addAll(list);
        adapter.notifyDataSetChanged();
        if(list.size()<PAGE_SIZE){
            plv.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }else{
            plv.setMode(PullToRefreshBase.Mode.BOTH);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_order_list);
        initView();
    }

    /**
     * Binds views, listeners and the merchant; runs from onCreate, before onStart's first refresh,
     * which needs plv, tvEmpty and merchant set here.
     */
    private void initView(){
        findViewById(R.id.iv_back).setOnClickListener(v -> finish());
        tvLatest = findViewById(R.id.tv_latest);

        tvSelectDate = findViewById(R.id.tv_select_date);

        tvLatest.setSelected(true);

        tvLatest.setOnClickListener(v -> {

        });

        tvSelectDate.setOnClickListener(v -> showPopwindow());
        tvEmpty = findViewById(R.id.tv_empty);
        plv = findViewById(R.id.plv_fragment_order);
        merchant = MerchantManager.getInstance().loadMerchant();
        orderList = new ArrayList<>();
        initRefresh();
        findViewById(R.id.iv_main_search).setOnClickListener(this);

    }

    /**
     * Starts in BOTH mode so pull-up works before the first response sets the mode from the page
     * size.
     */
    private void initRefresh(){
        plv.setMode(PullToRefreshBase.Mode.BOTH);
        plv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down restarts at page 1 and empties the held list; the spinner is closed at
                // once, before the request, because refresh never closes it itself.
                page = 1;
                orderList.clear();
                plv.onRefreshComplete();
                refresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Advanced before the request so loadMore asks for the next page number; a failed
                // load steps it back.
                page ++;
                loadMore();
            }
        });

    }

    /**
     * Reloads the first page every time the screen becomes visible again, for example after
     * returning from the search or calendar screens.
     */
    @Override
    public void onStart() {
        super.onStart();
        page = 1;
        refresh();
    }

    /**
     * Requests the page held in page and, on ret 200 with code 0, hands the month groups to
     * handleRefreshResponse; a null list becomes an empty one, so the empty label shows. Any other
     * outcome only shows a toast and keeps the current list.
     */
    private void refresh(){
        OrderApi.getListOrder(merchant, page, PAGE_SIZE, new ApiCallback<DailyOrderList>() {
            @Override
            public void onFailure(IOException e) {
                ToastManager.getInstance().showToast("网络不给力");
            }
            @Override
            public void onResponse(ApiResponse<DailyOrderList> response) {
                if(response.getRet() == 200){
                    if(response.getData().getCode()==0){
                        List<MonthsOrderBean> list = response.getData().getInfo().getMonthsOrderBeans();
                        if(list==null){
                            list =new ArrayList<>();
                        }
                        handleRefreshResponse(list);
                    }else{
                        ToastManager.getInstance().showToast(response.getData().getMsg());
                    }
                }else{
                    ToastManager.getInstance().showToast(response.getMsg());
                }
            }
        });
    }

    /**
     * Requests the page that onPullUpToRefresh has just raised. The spinner is closed on every
     * outcome, and each failure path (network, ret other than 200, nonzero code) steps page back
     * by one: after a failed page 3, page returns to 2 and the next pull asks for 3 again.
     */
    private void loadMore(){
        OrderApi.getListOrder(merchant, page, PAGE_SIZE, new ApiCallback<DailyOrderList>() {
            @Override
            public void onFailure(IOException e) {
                page --;
                plv.onRefreshComplete();
                ToastManager.getInstance().showToast("网络不给力");
            }
            @Override
            public void onResponse(ApiResponse<DailyOrderList> response) {
                plv.onRefreshComplete();
                if(response.getRet() == 200){
                    if(response.getData().getCode()==0){
                        List<MonthsOrderBean> list = response.getData().getInfo().getMonthsOrderBeans();
                        if(list==null){
                            list =new ArrayList<>();
                        }
                        handleLoadMoreResponse(list);
                    }else{
                        page --;
                        ToastManager.getInstance().showToast(response.getData().getMsg());
                    }
                }else{
                    page --;
                    ToastManager.getInstance().showToast(response.getMsg());
                }
            }
        });
    }

    /**
     * Builds a new popup on each call, holding a calendar limited to the current year with today
     * selected; choosing a date runs searchOrderOfDate for it. The activity window is dimmed while
     * the popup is open and restored when it is dismissed.
     */
    private void showPopwindow(){
        View layout = LayoutInflater.from(this).inflate(R.layout.pop_order_search, null);
        pop = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pop.setContentView(layout);
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setOutsideTouchable(true);
        MaterialCalendarView calendarView = layout.findViewById(R.id.calendarView);
        calendarView.setShowOtherDates(MaterialCalendarView.SHOW_ALL);
        calendarView.setSelectedDate(Calendar.getInstance().getTime());

        Calendar instance = Calendar.getInstance();
        Calendar minDate = Calendar.getInstance();
        // Calendar months are zero-based, so 0 and 11 give 1 January and 31 December of this year,
        // with the time of day kept from now.
        minDate.set(instance.get(Calendar.YEAR),0,1);
        Calendar maxDate = Calendar.getInstance();
        maxDate.set(instance.get(Calendar.YEAR),11,31);

        calendarView.state().edit()
                .setMinimumDate(minDate.getTime())
                .setMaximumDate(maxDate.getTime())
                .commit();

        calendarView.setOnDateChangedListener((widget, date, selected) -> {
            searchOrderOfDate(date.getDate());
        });

        darkenBackground(0.2f);
        pop.setOnDismissListener(() -> {
            darkenBackground(1f);
            pop.dismiss();
        });

        View rootview = LayoutInflater.from(this).inflate(R.layout.activity_main, null);
        pop.showAtLocation(rootview, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Sets the alpha of this activity's whole window, with dimming behind enabled; skipped when
     * there is no window.
     */
    private void darkenBackground(Float alpha) {
        if (getWindow() != null) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.alpha = alpha;
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            getWindow().setAttributes(lp);
        }
    }

    /**
     * Fetches the first PAGE_SIZE orders for the chosen date. Only when the response has ret 200,
     * code 0 and non-null info does it close the popup and start CalendarSearchOrderActivity with
     * the orders under "todayOrders" and the date as yyyy-MM-dd under "time"; with null info
     * nothing happens and the popup stays open.
     */
    private void searchOrderOfDate(Date date){

        OrderApi.searchOrder(merchant.getPid(), date, 1, PAGE_SIZE, new ApiCallback<OrderList>() {
            @Override
            public void onFailure(IOException e) {
                ToastManager.getInstance().showToast("网络不给力");
            }
            @Override
            public void onResponse(ApiResponse<OrderList> response) {
                if(response.getRet() == 200){
                    if(response.getData().getCode() == 0){

                        if(response.getData().getInfo() != null){
                            List<Order> todayOrders = response.getData().getInfo().getList();
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd" , Locale.getDefault());

                            pop.dismiss();
                            Intent intent = new Intent(OrdersActivity.this,CalendarSearchOrderActivity.class);
                            // The list goes into the Intent as Serializable, so its runtime type
                            // and its elements must be serializable for the extra to be written.
                            intent.putExtra("todayOrders", (Serializable) todayOrders);
                            intent.putExtra("time",simpleDateFormat.format(date));
                            startActivity(intent);
                        }
                    }else{
                        ToastManager.getInstance().showToast(response.getData().getMsg());
                    }
                }else{
                    ToastManager.getInstance().showToast(response.getMsg());
                }
            }
        });
    }
}
