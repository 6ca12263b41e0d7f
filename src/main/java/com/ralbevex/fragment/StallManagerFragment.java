/*
 * Shows a stall's dashboard: turnover, order counts, balance and withdrawable amount, plus links
 * to other screens and a switch with a start time for appointment delivery. The view model
 * supplies a pair of merchant and shop statistics through live data, and reports each appointment
 * request's outcome as a one-shot event. The view is built in onCreateView, the view model and its
 * observers are attached in onActivityCreated, and onStart asks for a refresh. Turning
 * appointments on goes to the server first, and the start-time picker appears only after that
 * request succeeds with the appointment flag set.
 */
package com.ralbevex.fragment;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbevex.Injection;
import com.ralbevex.bean.Merchant;
import com.ralbevex.bean.ShopManageInfo;
import com.ralbevex.hemaishop.MerchandiseManagerActivity;
import com.ralbevex.hemaishop.OrdersActivity;
import com.ralbevex.hemaishop.PrinterManagerActivity;
import com.ralbevex.hemaishop.R;
import com.ralbevex.hemaishop.StallInfoActivity;
import com.ralbevex.manager.DialogManager;
import com.ralbevex.manager.MerchantManager;
import com.ralbevex.manager.ToastManager;
import com.ralbevex.repository.Resource;
import com.ralbevex.repository.Status;
import com.ralbevex.ui.EventObserver;
import com.ralbevex.ui.StallManagerViewModel;
import com.ralbevex.view.AppointmentDeliveryStartTimePicker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class StallManagerFragment extends BaseFragment {

    private TextView tvTurnoverToday;
    private TextView tvTurnoverYesterday;
    private TextView tvOrderCountToday;
    private TextView tvOrderCountYesterday;
    private TextView tvBalance;
    private TextView tvMerchandiseManager;
    private TextView tvStallInfo;
    private TextView tvOrders;
    private TextView tvPrinterManager;
    private TextView tvWithdraw;
    /**
     * Its activated state is the on or off look of the appointment switch, and the click handler
     * reads that state back to decide which request to send.
     */
    private TextView tvAppointmentSwitch;
    private TextView tvAppointmentDeliveryStart;
    private LinearLayout llAppointmentDeliveryStart;

    /**
     * Created in onActivityCreated, so it is null until then; onStart, the click handlers and
     * switchAppointmentOn all rely on that order.
     */
    private StallManagerViewModel viewModel;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shop_manager, container, false);
        initView(view);
        initListener();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getContext() == null) {
            return;
        }

        // The factory needs a context, which is why the method returns early above when there is
        // none.
        viewModel = ViewModelProviders.of(this, Injection.provideStallManagerViewModelFactory(getContext())).get(StallManagerViewModel.class);

        // Either half of the pair may be null, and each half updates only its own views, so a
        // missing half leaves the earlier values on screen.
        viewModel.getShopInfo().observe(this, new Observer<Pair<Merchant, ShopManageInfo>>() {
            @Override
            public void onChanged(@Nullable Pair<Merchant, ShopManageInfo> pair) {
                if (pair == null) {
                    return;
                }

                if (pair.first != null) {
                    tvAppointmentDeliveryStart.setText(pair.first.getStart_time());
                    tvAppointmentSwitch.setActivated(pair.first.getIs_appointment() == 1);
                    llAppointmentDeliveryStart.setVisibility(pair.first.getIs_appointment() == 1 ? View.VISIBLE : View.INVISIBLE);

                    // This block sets the switch and the time row last, so it decides what they
                    // show. Both show as on only when the shop is not currently open, the
                    // appointment flag is nonzero and a start time exists. Otherwise both are
                    // turned off and hidden.
                    boolean isOpen = MerchantManager.getInstance().loadShopOpen();
                    if (!isOpen && pair.first != null && pair.first.getIs_appointment() != 0 && !TextUtils.isEmpty(pair.first.getStart_time())) {
                        tvAppointmentSwitch.setActivated(true);
                        llAppointmentDeliveryStart.setVisibility(View.VISIBLE);
                        try {
                            Calendar calendar = Calendar.getInstance();
                            // The start time is read as seconds since the epoch and multiplied by
                            // 1000 to get milliseconds. If it is not a number, the exception is
                            // swallowed and the label keeps the raw text set earlier.
                            calendar.setTimeInMillis(Long.parseLong(pair.first.getStart_time()) * 1000);
                            // The pattern is month-day hour:minute, with no year.
                            DateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
                            tvAppointmentDeliveryStart.setText(dateFormat.format(calendar.getTime()));
                        } catch (Exception exception) {
                        }
                    } else {
                        tvAppointmentSwitch.setActivated(false);
                        llAppointmentDeliveryStart.setVisibility(View.INVISIBLE);
                    }
                }

                if (pair.second != null) {
                    tvTurnoverToday.setText(pair.second.getTurnoverNow());
                    // Yesterday's figures and the withdrawable amount get fixed text prefixes,
                    // while today's figures and the balance are shown as returned.
                    tvTurnoverYesterday.setText("昨日 " + pair.second.getTurnoverYes());
                    tvOrderCountToday.setText(pair.second.getCountNow());
                    tvOrderCountYesterday.setText("昨日 " + pair.second.getCountYes());
                    tvBalance.setText(pair.second.getBalance());
                    tvWithdraw.setText("可提现 " + pair.second.getWithdraw());
                }
            }
        });

        viewModel.getAppointmentDeliveryStartNetworkEvent().observe(this, new EventObserver<Resource<Merchant>>() {
            @Override
            public void onEvent(Resource<Merchant> resource) {
                if (resource == null) {
                    return;
                }

                // Loading states are ignored. A success shows a generic success toast and an error
                // shows the server's message.
                if (resource.status != Status.LOADING) {
                    if (resource.status == Status.SUCCESS) {
                        ToastManager.getInstance().showToast("操作成功");
                    } else if (resource.status == Status.ERROR) {
                        ToastManager.getInstance().showToast(resource.message);
                    }
                }
            }
        });

        viewModel.getAppointmentOpenNetworkEvent().observe(this, new EventObserver<Resource<Merchant>>() {
            @Override
            public void onEvent(Resource<Merchant> resource) {
                if (resource == null) {
                    return;
                }

                if (resource.status != Status.LOADING) {
                    if (resource.status == Status.SUCCESS) {
                        ToastManager.getInstance().showToast("操作成功");
                        // When an open request succeeds and comes back with the appointment flag
                        // set, the picker opens straight away, so enabling appointments is
                        // followed by choosing a start time.
                        if (resource.data != null && resource.data.getIs_appointment() != 0) {
                            selectAppointmentDeliveryStartTime();
                        }
                    } else if (resource.status == Status.ERROR) {
                        ToastManager.getInstance().showToast(resource.message);
                    }
                }
            }
        });

        viewModel.getRefreshEvent().observe(this, new EventObserver<Resource<Merchant>>() {
            @Override
            public void onEvent(Resource<Merchant> resource) {
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, not only the first, so returning from the linked screens reloads
        // the figures.
        viewModel.refresh();
    }

    private void initView(View view) {
        tvTurnoverToday = view.findViewById(R.id.tv_turnover_today);
        tvTurnoverYesterday = view.findViewById(R.id.tv_turnover_yesterday);
        tvOrderCountToday = view.findViewById(R.id.tv_order_count_today);
        tvOrderCountYesterday = view.findViewById(R.id.tv_order_count_yesterday);
        tvBalance = view.findViewById(R.id.tv_balance);
        tvMerchandiseManager = view.findViewById(R.id.tv_merchandise_manager);
        tvStallInfo = view.findViewById(R.id.tv_stall_info);
        tvOrders = view.findViewById(R.id.tv_orders);
        tvPrinterManager = view.findViewById(R.id.tv_printer_manager);
        tvWithdraw = view.findViewById(R.id.tv_withdraw);
        tvAppointmentSwitch = view.findViewById(R.id.tv_appointment_switch);
        tvAppointmentDeliveryStart = view.findViewById(R.id.tv_appointment_delivery_start);
        llAppointmentDeliveryStart = view.findViewById(R.id.ll_appointment_delivery_start);
    }

    private void initListener() {
        tvMerchandiseManager.setOnClickListener(v -> MerchandiseManagerActivity.start(getContext()));
        tvStallInfo.setOnClickListener(v -> StallInfoActivity.start(getContext()));
        tvOrders.setOnClickListener(v -> OrdersActivity.start(getContext()));
        tvPrinterManager.setOnClickListener(v -> PrinterManagerActivity.start(getContext()));
        // Turning off updates the switch and hides the time row right away, before the request.
        // Turning on only sends the request, and leaves the view to the refreshed shop info and
        // the open-event handler.
        tvAppointmentSwitch.setOnClickListener(v -> {
            if (tvAppointmentSwitch.isActivated()) {
                tvAppointmentSwitch.setActivated(false);
                llAppointmentDeliveryStart.setVisibility(View.INVISIBLE);
                viewModel.setAppointmentOpen(false);
            } else {
                viewModel.setAppointmentOpen(true);
            }
        });
        // Tapping the time row reopens the picker so an existing start time can be changed.
        llAppointmentDeliveryStart.setOnClickListener(v -> selectAppointmentDeliveryStartTime());
    }

    private void selectAppointmentDeliveryStartTime() {
        // The picker starts at the current time, not at the saved start time.
        DialogManager.getInstance().showAppointmentDeliveryStartDialog(getActivity(), Calendar.getInstance().getTime(), new AppointmentDeliveryStartTimePicker.TimePickerListener() {
            @Override
            public void onConfirmSelectedTime(Calendar calendar) {
                // The chosen time goes to the view model, and the outcome comes back through the
                // delivery-start event as a toast.
                viewModel.setAppointmentDeliveryStartTime(calendar);
            }

            @Override
            public void onCancelSelectedTime() {
                // Cancelling matters only when no start time has been saved. In that case
                // appointments are switched back off and a tip says a start time is required; with
                // a saved time, cancelling changes nothing. The guards stop early when the view
                // model or shop info is missing.
                if (viewModel == null || viewModel.getShopInfo() == null || viewModel.getShopInfo().getValue() == null) {
                    return;
                }
                Merchant merchant = viewModel.getShopInfo().getValue().first;
                if (merchant == null || TextUtils.isEmpty(merchant.getStart_time())) {
                    viewModel.setAppointmentOpen(false);
                    if (getActivity() == null) {
                        return;
                    }
                    DialogManager.getInstance().showTipDialog(getActivity(), "提示", "需要选择预约配送起始时间才能开启预约", (dialog, which) -> {

                    });
                }
            }
        });
    }

    /**
     * Lets the host turn appointments on from outside, by the same path as tapping an inactive
     * switch, so a time picker follows on success. onActivityCreated must have run first so that
     * the view model exists.
     */
    public void switchAppointmentOn() {
        viewModel.setAppointmentOpen(true);
    }
}
