/*
 * Shows the merchant's orders for the day in three swipeable lists (incoming, delivery, completed)
 * with tab indicators, an appointment-order badge and an offline banner, and lets the merchant
 * open or close the shop. Views are bound in onCreateView before onActivityCreated wires the view
 * model, and onStart/onStop pair the EventBus and network-listener registrations. Opening and
 * closing go through IndexApi: each request shows a loading popup and checks both the response ret
 * and the body code. On success it saves the state in MerchantManager and posts ShopOpenEvent or
 * ShopCloseEvent, so the button label here and in other subscribers follows.
 */
package com.ralbevex.fragment;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralbevex.Injection;
import com.ralbevex.api.ApiCallback;
import com.ralbevex.api.ApiResponse;
import com.ralbevex.api.IndexApi;
import com.ralbevex.bean.Merchant;
import com.ralbevex.event.ShopCloseEvent;
import com.ralbevex.event.ShopOpenEvent;
import com.ralbevex.event.SwitchAppointmentOnEvent;
import com.ralbevex.hemaishop.AppointmentOrderActivity;
import com.ralbevex.hemaishop.R;
import com.ralbevex.manager.HMAVChatManager;
import com.ralbevex.manager.MerchantManager;
import com.ralbevex.manager.NetworkManager;
import com.ralbevex.manager.ToastManager;
import com.ralbevex.ui.TodayOrderViewModel;
import com.ralbevex.utils.AppExecutors;
import com.ralbevex.view.CustomDialog;
import com.ralbevex.view.OrderListView;

import java.io.IOException;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Receives network changes to toggle the offline banner, and order-refresh callbacks through which
 * each OrderListView reports its count back to the matching tab label.
 */
public class OrderFragment extends BaseFragment implements
        NetworkManager.OnNetworkStatusChangeListener, OrderListView.OnOrderRefreshListener {
    private static final String TAG = "OrderFragment";
    private static final String MERCHANT_TAG = "[MERCHANT]" + TAG;

    private TextView tvAppointmentOrderCount;
    private TextView tvAppointmentOrder;
    private TextView tvNetworkStatus;
    private TextView mIncomingOrderTextView;
    private View mIncomingOrderIndicatorView;
    private TextView mDeliveryOrderTextView;
    private View mDeliveryOrderIndicatorView;
    private TextView mCompletedOrderTextView;
    private View mCompletedOrderIndicatorView;
    private ViewPager mOrderListContainerViewPager;
    /**
     * Created only in onActivityCreated, and only when a context is present; onStart dereferences
     * it, so it must exist by then.
     */
    private TodayOrderViewModel viewModel;
    /**
     * Shared by the close confirmation, the open-success dialog and the after-close appointment
     * prompt; the listeners dismiss whichever dialog the field holds when they run, so showing a
     * new dialog replaces the reference.
     */
    private CustomDialog dialog;
    private TextView tvOpen;
    /**
     * Recreated by every open or close request; the API callbacks dismiss the latest popup after a
     * 1000 ms delay.
     */
    private PopupWindow shopOpLoading;
    private CustomDialog openShopErrorDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getContext() != null) {
            // Scoped to this fragment through the injected factory, so the same
            // TodayOrderViewModel instance is returned across configuration changes.
            viewModel = ViewModelProviders
                    .of(this, Injection.provideTodayOrderViewModelFactory(getContext()))
                    .get(TodayOrderViewModel.class);
            // 监听预约单数量
            viewModel.getAppointmentOrderCount().observe(this, count -> {
                // A null emission is skipped and leaves the badge as it was.
                if (count == null) {
                    return;
                }
                // For example, a total of 3 shows the badge with "3"; a total of 0 hides it with
                // GONE, so it takes no layout space.
                if (count.getOrderTotal() > 0) {
                    tvAppointmentOrderCount.setVisibility(View.VISIBLE);
                    tvAppointmentOrderCount.setText(String.valueOf(count.getOrderTotal()));
                } else {
                    tvAppointmentOrderCount.setVisibility(View.GONE);
                }
            });
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        tvAppointmentOrderCount = view.findViewById(R.id.tv_appointment_order_count);
        tvNetworkStatus = view.findViewById(R.id.tv_network_status);
        // Run once here so the banner matches the current network state as soon as tvNetworkStatus
        // is bound; later changes arrive through the listener registered in onStart.
        onNetworkStatusChange();
        // 三个指示器
        mIncomingOrderTextView = view.findViewById(R.id.tv_incoming_order);
        mIncomingOrderIndicatorView = view.findViewById(R.id.v_incoming_order_indicator);
        mDeliveryOrderTextView = view.findViewById(R.id.tv_delivery_order);
        mDeliveryOrderIndicatorView = view.findViewById(R.id.v_delivery_order_indicator);
        mCompletedOrderTextView = view.findViewById(R.id.tv_completed_order);
        mCompletedOrderIndicatorView = view.findViewById(R.id.v_completed_order_indicator);
        // The starting indicator state matches page 0, which the pager shows first.
        mIncomingOrderIndicatorView.setVisibility(View.VISIBLE);
        mDeliveryOrderIndicatorView.setVisibility(View.INVISIBLE);
        mCompletedOrderIndicatorView.setVisibility(View.INVISIBLE);
        // 三个列表
        mOrderListContainerViewPager = view.findViewById(R.id.vp_order_list_container);
        mOrderListContainerViewPager.setAdapter(new ViewPagerAdapter());
        // With only three pages, a limit of 3 keeps every page alive once created, so switching
        // tabs does not re-inflate or reset an OrderListView.
        mOrderListContainerViewPager.setOffscreenPageLimit(3);
        mOrderListContainerViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Positions map to tabs in the same order as the adapter's list types: 0 is
                // incoming (type 1), 1 is delivery (type 2) and 2 is completed (type 3).
                if (position == 0) {
                    mIncomingOrderIndicatorView.setVisibility(View.VISIBLE);
                    mDeliveryOrderIndicatorView.setVisibility(View.INVISIBLE);
                    mCompletedOrderIndicatorView.setVisibility(View.INVISIBLE);
                } else if (position == 1) {
                    mIncomingOrderIndicatorView.setVisibility(View.INVISIBLE);
                    mDeliveryOrderIndicatorView.setVisibility(View.VISIBLE);
                    mCompletedOrderIndicatorView.setVisibility(View.INVISIBLE);
                } else if (position == 2) {
                    mIncomingOrderIndicatorView.setVisibility(View.INVISIBLE);
                    mDeliveryOrderIndicatorView.setVisibility(View.INVISIBLE);
                    mCompletedOrderIndicatorView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // A tab tap scrolls the pager with animation, and onPageSelected then moves the indicator.
        mIncomingOrderTextView.setOnClickListener(v -> mOrderListContainerViewPager.setCurrentItem(0, true));
        mDeliveryOrderTextView.setOnClickListener(v -> mOrderListContainerViewPager.setCurrentItem(1, true));
        mCompletedOrderTextView.setOnClickListener(v -> mOrderListContainerViewPager.setCurrentItem(2, true));
        //开店
        tvOpen = view.findViewById(R.id.tv_open);
        tvOpen.setOnClickListener(v -> {
            if (getActivity() != null) {
                // Reads the locally saved open flag. A closed shop opens at once without
                // confirmation; an open shop first gets a confirmation dialog, whose confirm
                // button runs closeShop.
                if (!MerchantManager.getInstance().loadShopOpen()) {
                    OrderFragment.this.openShop();
                } else {
                    dialog = showTwoDialog(getActivity(), "打烊", "关闭后顾客将无法光顾，是否打烊?", "关门休息", "不打烊", closesureListener, closecancelListener);
                }
            }
        });
        // 预约单
        tvAppointmentOrder = view.findViewById(R.id.tv_appointment_order);
        tvAppointmentOrder.setOnClickListener(v -> {
            if (getActivity() != null) {
                AppointmentOrderActivity.start(getActivity());
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop, so shop events and network changes reach this fragment only while it
        // is started.
        EventBus.getDefault().register(this);
        NetworkManager.getInstance().addOnNetworkStatusChangedListener(this);
        // 刷新
        viewModel.getAppointmentOrderCount();
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        NetworkManager.getInstance().removeOnNetworkStatusChangedListener(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShopOpen(ShopOpenEvent event) {
        // The null check covers an event that arrives before initView has bound the button.
        if (tvOpen != null) {
            tvOpen.setText("打烊");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShopClose(ShopCloseEvent event) {
        if (tvOpen != null) {
            tvOpen.setText("开店");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-syncs the label from the saved flag on every resume; this covers changes made while
        // the fragment was stopped and not registered for shop events.
        if (MerchantManager.getInstance().loadShopOpen()) {
            tvOpen.setText("打烊");
        } else {
            tvOpen.setText("开店");
        }
    }

    @Override
    public void onNetworkStatusChange() {
        // Returns quietly if the view has not been bound yet.
        if (tvNetworkStatus == null) {
            return;
        }
        if (NetworkManager.getInstance().isNetworkAvailable()) {
            tvNetworkStatus.setVisibility(View.GONE);
        } else {
            tvNetworkStatus.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dismisses the open-success dialog shown by openShop.
     */
    View.OnClickListener opencancelListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dialog.dismiss();
        }
    };

    /**
     * Confirm button of the close prompt. It starts the close request and dismisses the prompt;
     * the request's response later dismisses the dialog field again and replaces it with the
     * appointment prompt.
     */
    View.OnClickListener closesureListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            closeShop();
            dialog.dismiss();
        }
    };

    View.OnClickListener closecancelListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dialog.dismiss();
        }
    };

    /**
     * Guarded because openShopErrorDialog is assigned only when an activity was available.
     */
    View.OnClickListener confirmListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (openShopErrorDialog != null) {
                openShopErrorDialog.dismiss();
            }
        }
    };

    /**
     * 开店的loading弹窗
     */
    public void showShopOpLoadingDialog() {
        // Inflated with no parent, so the popup sizes itself to the content with WRAP_CONTENT.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.item_popwindow_loading, null);
        //PopupWindow 点击区域外，是否消失；
        shopOpLoading = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        shopOpLoading.setContentView(view);

        ProgressBar bar = view.findViewById(R.id.pb_pop_loading);
        TextView tvPopBack = view.findViewById(R.id.tv_pop_back);
        // Only the text is shown; the progress bar stays hidden.
        bar.setVisibility(View.GONE);

        // The saved flag is read before the server call, so it names the action in progress:
        // closed means opening, open means closing.
        if (!MerchantManager.getInstance().loadShopOpen()) {
            tvPopBack.setText("开业中...");
        } else {
            tvPopBack.setText("打烊中.....");
        }
        // Centred on the activity's decor view.
        shopOpLoading.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

    }


    /**
     * 开店
     */
    private void openShop() {
        // 获取商家信息
        Merchant merchant = MerchantManager.getInstance().loadMerchant();
        // 弹框显示loading
        showShopOpLoadingDialog();

        // 调用开店
        IndexApi.openShop(merchant.getPid(), new ApiCallback<Boolean>() {

            // Network-level failure: the open flag and label stay unchanged, the popup is
            // dismissed on the main thread after 1000 ms, and a retry dialog appears only if the
            // fragment still has an activity.
            @Override
            public void onFailure(IOException e) {
                if (shopOpLoading != null) {
                    AppExecutors.getInstance().mainThread(() -> {
                        shopOpLoading.dismiss();
                    }, 1000);
                }
                if (OrderFragment.this.getActivity() != null) {
                    openShopErrorDialog = showSingleDialog(OrderFragment.this.getActivity(), "开业失败！", "开业失败请重试！", "确定", confirmListener);
                }
            }

            @Override
            public void onResponse(ApiResponse<Boolean> response) {
                if (shopOpLoading != null) {
                    AppExecutors.getInstance().mainThread(() -> {
                        shopOpLoading.dismiss();
                    }, 1000);
                }
                // Success takes two checks. ret must be 200, and then the body code must be 0.
                // Failing either shows the server message as a toast plus the same retry dialog,
                // and returns without touching the saved state.
                if (response.getRet() != 200) {
                    ToastManager.getInstance().showToast(response.getMsg());
                    if (OrderFragment.this.getActivity() != null) {
                        openShopErrorDialog = showSingleDialog(OrderFragment.this.getActivity(), "开业失败！", "开业失败请重试！", "确定", confirmListener);
                    }
                    return;
                }
                if (response.getData().getCode() != 0) {
                    ToastManager.getInstance().showToast(response.getData().getMsg());
                    if (OrderFragment.this.getActivity() != null) {
                        openShopErrorDialog = showSingleDialog(OrderFragment.this.getActivity(), "开业失败！", "开业失败请重试！", "确定", confirmListener);
                    }
                    return;
                }
                // isAdded guards against a response that arrives after the fragment has been
                // removed. The flag is saved before ShopOpenEvent is posted, so subscribers that
                // call loadShopOpen already see true.
                if (tvOpen != null && isAdded()) {
                    tvOpen.setText("打烊");
                }
                // 保存开店状态
                MerchantManager.getInstance().saveShopOpen(true);
                // 通知商家开店了
                EventBus.getDefault().post(new ShopOpenEvent());
                // The success dialog goes into the shared dialog field, and opencancelListener
                // dismisses it.
                if (OrderFragment.this.getActivity() != null) {
                    dialog = showSingleDialog(OrderFragment.this.getActivity(), "营业", "您的店铺已开张，请做好接单准备！", "确定", opencancelListener);
                }
            }
        });
    }

    private void closeShop() {
        // 获取商家
        Merchant merchant = MerchantManager.getInstance().loadMerchant();
        // 显示Loading框
        showShopOpLoadingDialog();

        // Same callback shape as openShop, except that failures only show a toast and no dialog.
        IndexApi.closeShop(merchant.getPid(), new ApiCallback<Boolean>() {

            @Override
            public void onFailure(IOException e) {
                if (shopOpLoading != null) {
                    AppExecutors.getInstance().mainThread(() -> {
                                shopOpLoading.dismiss();
                    }, 1000);
                }
                ToastManager.getInstance().showToast("关店失败");
            }

            @Override
            public void onResponse(ApiResponse<Boolean> response) {
                if (shopOpLoading != null) {
                    AppExecutors.getInstance().mainThread(() -> {
                            shopOpLoading.dismiss();
                    }, 1000);
                }
                // 如果提交失败
                if (response.getRet() != 200) {
                    ToastManager.getInstance().showToast(response.getMsg());
                    return;
                }

                // A non-zero body code shows the server's message and leaves the shop marked open.
                if (response.getData().getCode() != 0) {
                    ToastManager.getInstance().showToast(response.getData().getMsg());
                    return;
                }
                // The close is applied only if the local flag still says open, so the flag change,
                // ShopCloseEvent, the chat close message and the label update happen once even if
                // the state changed while the request was running.
                if (MerchantManager.getInstance().loadShopOpen()) {
                    MerchantManager.getInstance().saveShopOpen(false);
                    // 通知关店
                    EventBus.getDefault().post(new ShopCloseEvent());
                    // 打烊消息
                    HMAVChatManager.getInstance().sendCloseShop();
                    if (tvOpen != null && isAdded()) {
                        tvOpen.setText("开店");
                    }
                }
                // Dismisses the close confirmation if it is still showing, before the field is
                // reused for the next prompt.
                if (dialog != null) {
                    dialog.dismiss();
                }
                // A late callback after the fragment is detached has no activity for the prompt.
                if (getActivity() == null) {
                    return;
                }
                // Both lambdas read the dialog field when clicked, and by then it holds this
                // prompt. Confirming posts SwitchAppointmentOnEvent for whichever subscriber turns
                // appointments on.
                dialog = showTwoDialog(getActivity(), "打烊成功", "您已打烊，是否立即开启预约", "开启预约", "暂不开启", v -> {
                    dialog.dismiss();
                    EventBus.getDefault().post(new SwitchAppointmentOnEvent());
                }, v -> {
                    dialog.dismiss();
                });
            }
        });
    }

    @Override
    public void onOrderRefresh(int type, int count) {
        // The types match those passed to setInfo in the adapter; for example, type 2 with a count
        // of 5 shows "配送中(5)". Any other type is ignored.
        if (type == 1) {
            mIncomingOrderTextView.setText(String.format(Locale.getDefault(), "待配货(%d)", count));
        } else if (type == 2) {
            mDeliveryOrderTextView.setText(String.format(Locale.getDefault(), "配送中(%d)", count));
        } else if (type == 3) {
            mCompletedOrderTextView.setText(String.format(Locale.getDefault(), "已完成(%d)", count));
        }
    }

    /**
     * 每日订单ViewPager的适配器
     */
    private class ViewPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // The page count is fixed at three, one per order status.
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is keyed by its root view, because instantiateItem returns that view as
            // the page object.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The merchant is reloaded for each page, and its pid is paired with list type
            // position + 1.
            Merchant merchant = MerchantManager.getInstance().loadMerchant();
            View view = getLayoutInflater().inflate(R.layout.view_order_list, container, false);
            // If the layout root is not an OrderListView, the page is still added but gets no
            // listener or info.
            if (view instanceof OrderListView) {
                OrderListView listView = (OrderListView) view;
                listView.setOnOrderRefreshListener(OrderFragment.this);
                if (position == 0) {
                    listView.setInfo(merchant.getPid(), 1);
                } else if (position == 1) {
                    listView.setInfo(merchant.getPid(), 2);
                } else if (position == 2) {
                    listView.setInfo(merchant.getPid(), 3);
                }
            }
            // PagerAdapter does not attach pages itself, so the view has to be added here and
            // removed in destroyItem.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Reverses the addView in instantiateItem; the object is the page view that
            // instantiateItem returned.
            container.removeView((View) object);
        }
    }
}
