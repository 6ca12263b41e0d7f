/*
 * Lists a day's orders, lets the merchant pick another date from a calendar popup, and shows a
 * tapped order's details in a second popup. initView reads the order list and title text from the
 * launching intent and loads the stored merchant, whose pid every date search uses. The search
 * icon opens showPopwindow; choosing a date there calls searchOrderOfDate, which on success closes
 * the calendar, retitles the screen with the date and refills the list through setdata. Both
 * popups dim the window with darkenBackground when opened and restore full opacity when dismissed.
 */
package com.ralbevex.hemaishop;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralbevex.adapter.CalendarSearchAdapter;
import com.ralbevex.adapter.GoodsAdapter;
import com.ralbevex.api.ApiCallback;
import com.ralbevex.api.ApiResponse;
import com.ralbevex.api.OrderApi;
import com.ralbevex.bean.Good;
import com.ralbevex.bean.Merchant;
import com.ralbevex.bean.Order;
import com.ralbevex.bean.OrderList;
import com.ralbevex.manager.MerchantManager;
import com.ralbevex.manager.ToastManager;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CalendarSearchOrderActivity extends BaseActivity implements View.OnClickListener {

    private TextView title;
    private ListView lv;
    private LinearLayout ll;
    private Merchant merchant;
    private PopupWindow pop;
    private PopupWindow popupWindow;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_search_order);
        initView();
    }

    private void initView() {
        findViewById(R.id.iv_calendar_title_back).setOnClickListener(this);
        title = findViewById(R.id.tv_calendar_title);
        findViewById(R.id.iv_calendar_search).setOnClickListener(this);
        lv = findViewById(R.id.lv_calendar_search_order);
        ll = findViewById(R.id.ll_calendar_search_result);
        TextView tv_empty = findViewById(R.id.tv_empty);
        // ListView shows tv_empty whenever the attached adapter has no rows.
        lv.setEmptyView(tv_empty);

        Intent intent = getIntent();
        // The launching intent must carry a serialized List<Order> under "todayOrders" and the
        // heading text under "time".
        List<Order> todayOrders = (List<Order>) intent.getSerializableExtra("todayOrders");
        String time = intent.getStringExtra("time");
        title.setText(time);
        merchant = MerchantManager.getInstance().loadMerchant();

        // An empty list skips setdata, so no adapter is attached here and the result container is
        // not made visible by this code.
        if (!todayOrders.isEmpty()) {
            setdata(todayOrders);
        }
    }

    private void setdata(List<Order> todayOrders) {
        // Each call builds a fresh adapter for the given list and makes the result container
        // visible.
        ll.setVisibility(View.VISIBLE);
        CalendarSearchAdapter calendarSearchAdapter = new CalendarSearchAdapter(todayOrders, this);
        lv.setAdapter(calendarSearchAdapter);
        calendarSearchAdapter.notifyDataSetChanged();

        // The listener is replaced on every setdata call and captures that call's list, so a
        // position always refers to the list currently displayed.
        lv.setOnItemClickListener((parent, view, position, id) -> {
            Order todayOrder = todayOrders.get(position);
            showUnpaidPopwindow(todayOrder);
        });
    }

    private void showUnpaidPopwindow(Order order) {
        View contentView = LayoutInflater.from(this).inflate(R.layout.pop_order1, null);
        // Passing true makes the full-screen popup focusable when it is created.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setContentView(contentView);
        // 设置背景颜色变暗
        darkenBackground(0.2f);
        LinearLayout ll_pop = contentView.findViewById(R.id.ll_pop_order1);
        // Drawable alpha runs from 0 to 255, so 100 leaves the card background partly transparent.
        ll_pop.getBackground().setAlpha(100);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Whatever closes the popup, this listener brings the window back to full opacity.
        popupWindow.setOnDismissListener(() -> {
            darkenBackground(1f);
            popupWindow.dismiss();
        });
        TextView tv_order_sn = contentView.findViewById(R.id.tv_pop_order_sn1);
        TextView tv_time = contentView.findViewById(R.id.tv_pop_order_time1);
        TextView tv_total = contentView.findViewById(R.id.tv_pop_order_total1);
        RecyclerView mRecycler = contentView.findViewById(R.id.recycler_pop_order1);
        TextView pop_order = contentView.findViewById(R.id.tv_pop_order);

        // pay_status must be non-null because equals is called on it; "0", "1" and "2" select
        // unfinished, finished and timed-out text, and any other value keeps the layout's default
        // text.
        if (order.getPay_status().equals("0")) {
            pop_order.setText("订单未完成");
        } else if (order.getPay_status().equals("1")) {
            pop_order.setText("订单完成");
        } else if (order.getPay_status().equals("2")) {
            pop_order.setText("订单超时");
        }

        // Tapping the status label closes the popup as well.
        pop_order.setOnClickListener(v -> {
            darkenBackground(1f);
            popupWindow.dismiss();
        });

        tv_order_sn.setText(order.getOrder_sn());
        tv_time.setText(order.getCtime());
        // The total is shown with the currency character appended, so a total of 12.5 becomes
        // "12.5元".
        tv_total.setText(order.getTotal() + "元");

        List<Good> unorderGoods = order.getGoods();
        mRecycler.setLayoutManager(new LinearLayoutManager(this));
        GoodsAdapter goodsAdapter = new GoodsAdapter(unorderGoods, this, "orderList");
        mRecycler.setAdapter(goodsAdapter);
        goodsAdapter.notifyDataSetChanged();

        View rootView = LayoutInflater.from(this).inflate(R.layout.activity_calendar_search_order, null);
        // The popup is centered in the screen.
        popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_calendar_title_back:
                finish();
                break;
            case R.id.iv_calendar_search:
                showPopwindow();
                break;
            default:
                break;
        }
    }

    /**
     * Changes the alpha of the activity's whole window: popups pass 0.2f to dim it and their
     * dismiss listeners pass 1f to restore it.
     */
    private void darkenBackground(Float alpha) {
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.alpha = alpha;
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        this.getWindow().setAttributes(lp);
    }

    private void showPopwindow() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.pop_order_search, null);
        // This popup is created without focus and is outside-touchable, so a tap outside it is the
        // expected way to dismiss it.
        pop = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pop.setContentView(contentView);
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setOutsideTouchable(true);
        MaterialCalendarView calendarView = contentView.findViewById(R.id.calendarView);
        calendarView.setShowOtherDates(MaterialCalendarView.SHOW_ALL);
        // Today is preselected, so the first date change the user makes triggers a search.
        calendarView.setSelectedDate(Calendar.getInstance().getTime());

        //设置日历可以切换范围：开始时间为当前年的1月1日，结束时间为当前年的12月31日
        Calendar startOfYear = Calendar.getInstance();
        //设置开始时间：当前的年，1月，1日
        startOfYear.set(startOfYear.get(Calendar.YEAR), Calendar.JANUARY, 1);
        //设置结束时间：当前的年，12月，31日
        Calendar endOfYear = Calendar.getInstance();
        // set(year, month, day) changes only the date fields, so the range runs from January 1 to
        // December 31 of the current year and months outside it cannot be browsed.
        endOfYear.set(endOfYear.get(Calendar.YEAR), Calendar.DECEMBER, 31);
        calendarView.state().edit()
                .setMinimumDate(startOfYear.getTime())
                .setMaximumDate(endOfYear.getTime())
                .commit();

        // Every date change starts a new search; nothing cancels an earlier request that is still
        // running.
        calendarView.setOnDateChangedListener((widget, date, selected) -> {
            Date selectDate = date.getDate();
            searchOrderOfDate(selectDate);
        });

        darkenBackground(0.2f);
        pop.setOnDismissListener(() -> {
            darkenBackground(1f);
            pop.dismiss();
        });
        View rootView = LayoutInflater.from(this).inflate(R.layout.activity_main, null);
        pop.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    private void searchOrderOfDate(final Date date) {
        // The request is tied to the merchant loaded in initView, with the chosen date and the
        // fixed numbers 1 and 1000.
        OrderApi.searchOrder(merchant.getPid(), date, 1, 1000, new ApiCallback<OrderList>() {
            @Override
            public void onFailure(IOException e) {
                ToastManager.getInstance().showToast("网络不给力");
            }

            @Override
            public void onResponse(ApiResponse<OrderList> response) {
                if (response.getRet() != 200) {
                    ToastManager.getInstance().showToast(response.getMsg());
                    return;
                }

                if (response.getData().getCode() != 0) {
                    ToastManager.getInstance().showToast(response.getData().getMsg());
                    return;
                }
                // A null info leaves the calendar open and the list unchanged, with no message
                // shown.
                if (response.getData().getInfo() != null) {
                    OrderList orderList = response.getData().getInfo();
                    List<Order> todayOrders = orderList.getList();
                    // Dismissing fires the popup's dismiss listener, which restores the window's
                    // opacity.
                    pop.dismiss();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

                    // Formats with zero-padded month and day, so the fifth of March appears as its
                    // year followed by "-03-05".
                    title.setText(sdf.format(date));

                    // Unlike initView, an empty result still reaches setdata, which attaches an
                    // empty adapter so tv_empty appears.
                    setdata(todayOrders);
                }

            }
        });
    }

}
