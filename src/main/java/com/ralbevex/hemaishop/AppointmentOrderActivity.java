/*
 * Shows a merchant's appointment orders as four swipeable lists, one per order status from 10 to
 * 13, under a row of four tab labels that each have an indicator bar. initView links tabs and
 * pager both ways: tapping a label moves the pager, and onPageSelected shows only the matching
 * indicator. The adapter builds each page as an OrderListView for the stored merchant's pid and
 * that page's status. Those lists call onOrderRefresh so the matching label shows its count.
 * Positions 0 to 3 map to statuses 10 to 13 in the same order in the adapter, the tab listeners
 * and onOrderRefresh, so all three must change together.
 */
package com.ralbevex.hemaishop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralbevex.bean.Merchant;
import com.ralbevex.manager.MerchantManager;
import com.ralbevex.view.OrderListView;

import java.util.Locale;

/**
 * 预约订单页面
 */

public class AppointmentOrderActivity extends BaseActivity implements OrderListView.OnOrderRefreshListener{
    /**
     * Each tab is a label plus an indicator view; in field order the pairs belong to pager
     * positions 0, 1, 2 and 3.
     */
    private TextView mPrintingOrderTextView;
    private View mPrintingOrderIndicatorView;
    private TextView mIncomingOrderTextView;
    private View mIncomingOrderIndicatorView;
    private TextView mDeliveryOrderTextView;
    private View mDeliveryOrderIndicatorView;
    private TextView mCompletedOrderTextView;
    private View mCompletedOrderIndicatorView;
    private ViewPager mOrderListContainerViewPager;

    /**
     * A null context is ignored and nothing is started.
     */
    public static void start(Context context) {
        if (context != null) {
            context.startActivity(new Intent(context, AppointmentOrderActivity.class));
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointment_order);
        initView();
    }

    private void initView() {
        mPrintingOrderTextView = findViewById(R.id.tv_printing_order);
        mPrintingOrderIndicatorView = findViewById(R.id.v_printing_order_indicator);
        mIncomingOrderTextView = findViewById(R.id.tv_incoming_order);
        mIncomingOrderIndicatorView = findViewById(R.id.v_incoming_order_indicator);
        mDeliveryOrderTextView = findViewById(R.id.tv_delivery_order);
        mDeliveryOrderIndicatorView = findViewById(R.id.v_delivery_order_indicator);
        mCompletedOrderTextView = findViewById(R.id.tv_completed_order);
        mCompletedOrderIndicatorView = findViewById(R.id.v_completed_order_indicator);
        // Position 0 is the first page shown, so only its indicator starts visible. This matches
        // the state onPageSelected would set for position 0, so the tab row is correct before any
        // swipe.
        mPrintingOrderIndicatorView.setVisibility(View.VISIBLE);
        mIncomingOrderIndicatorView.setVisibility(View.INVISIBLE);
        mDeliveryOrderIndicatorView.setVisibility(View.INVISIBLE);
        mCompletedOrderIndicatorView.setVisibility(View.INVISIBLE);
        mOrderListContainerViewPager = findViewById(R.id.vp_order_list_container);
        mOrderListContainerViewPager.setAdapter(new ViewPagerAdapter());
        //设置缓存数量，避免销毁其他页面的View
        mOrderListContainerViewPager.setOffscreenPageLimit(4);
        mOrderListContainerViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Each branch leaves exactly one indicator visible. A position outside 0 to 3
                // changes nothing, but the adapter never yields one.
                if (position == 0) {
                    mPrintingOrderIndicatorView.setVisibility(View.VISIBLE);
                    mIncomingOrderIndicatorView.setVisibility(View.INVISIBLE);
                    mDeliveryOrderIndicatorView.setVisibility(View.INVISIBLE);
                    mCompletedOrderIndicatorView.setVisibility(View.INVISIBLE);
                } else if (position == 1) {
                    mPrintingOrderIndicatorView.setVisibility(View.INVISIBLE);
                    mIncomingOrderIndicatorView.setVisibility(View.VISIBLE);
                    mDeliveryOrderIndicatorView.setVisibility(View.INVISIBLE);
                    mCompletedOrderIndicatorView.setVisibility(View.INVISIBLE);
                } else if (position == 2) {
                    mPrintingOrderIndicatorView.setVisibility(View.INVISIBLE);
                    mIncomingOrderIndicatorView.setVisibility(View.INVISIBLE);
                    mDeliveryOrderIndicatorView.setVisibility(View.VISIBLE);
                    mCompletedOrderIndicatorView.setVisibility(View.INVISIBLE);
                } else if (position == 3) {
                    mPrintingOrderIndicatorView.setVisibility(View.INVISIBLE);
                    mIncomingOrderIndicatorView.setVisibility(View.INVISIBLE);
                    mDeliveryOrderIndicatorView.setVisibility(View.INVISIBLE);
                    mCompletedOrderIndicatorView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        findViewById(R.id.iv_back).setOnClickListener(view -> finish());
        // The scroll is animated, and the indicator changes through onPageSelected rather than
        // here.
        mPrintingOrderTextView.setOnClickListener(view -> mOrderListContainerViewPager.setCurrentItem(0, true));
        mIncomingOrderTextView.setOnClickListener(view -> mOrderListContainerViewPager.setCurrentItem(1, true));
        mDeliveryOrderTextView.setOnClickListener(view -> mOrderListContainerViewPager.setCurrentItem(2, true));
        mCompletedOrderTextView.setOnClickListener(view -> mOrderListContainerViewPager.setCurrentItem(3, true));
    }

    @Override
    public void onOrderRefresh(int status, int count) {
        switch (status) {
            case 10:
                mPrintingOrderTextView.setText(String.format(Locale.getDefault(), "待打印(%d)", count));
                break;
            case 11:
                mIncomingOrderTextView.setText(String.format(Locale.getDefault(), "待配货(%d)", count));
                break;
            case 12:
                mDeliveryOrderTextView.setText(String.format(Locale.getDefault(), "配送中(%d)", count));
                break;
            case 13:
                mCompletedOrderTextView.setText(String.format(Locale.getDefault(), "已完成(%d)", count));
                break;
        }
    }

    /**
     * Has a fixed count of four pages. Each page object is the view itself, which is why
     * isViewFromObject compares by identity.
     */
    private class ViewPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        //实例化对应位置的订单列表并加入容器
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Each page reads the stored merchant again to get the pid it passes to its list.
            Merchant merchant = MerchantManager.getInstance().loadMerchant();
            View itemView = getLayoutInflater().inflate(R.layout.view_order_list, container, false);
            // If the inflated root is not an OrderListView, the view is still added but gets no
            // status and no refresh listener.
            if (itemView instanceof OrderListView) {
                OrderListView orderListView = (OrderListView) itemView;
                orderListView.setOnOrderRefreshListener(AppointmentOrderActivity.this);
                if (position == 0) {
                    orderListView.setInfo(merchant.getPid(), 10);
                } else if (position == 1) {
                    orderListView.setInfo(merchant.getPid(), 11);
                } else if (position == 2) {
                    orderListView.setInfo(merchant.getPid(), 12);
                } else if (position == 3) {
                    orderListView.setInfo(merchant.getPid(), 13);
                }
            }
            // The view is both added to the container and returned as the page key, so destroyItem
            // can cast the key back to a View and remove it.
            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View)object);
        }
    }
}
