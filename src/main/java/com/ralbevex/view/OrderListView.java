/*
 * Shows a pull-to-refresh list of orders for one pid and one type, fetched a page at a time from
 * OrderApi. Types of 10 and above go to the appointment endpoint with 10 subtracted; lower types
 * go to the status endpoint. setInfo stores the query and calls refresh, which always asks for
 * page 1, replaces the adapter and reports the total to the listener. loadMore asks for pageNo and
 * appends to the adapter, and both responses use the same rule to set the pull mode and advance
 * pageNo. Tapping a row opens a full-screen detail popup whose print button can post a
 * RefreshOrderEvent, and while attached the view reloads on that event.
 */
package com.ralbevex.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralbevex.adapter.GoodsAdapter;
import com.ralbevex.api.ApiCallback;
import com.ralbevex.api.ApiResponse;
import com.ralbevex.api.Null;
import com.ralbevex.api.OrderApi;
import com.ralbevex.bean.Good;
import com.ralbevex.bean.Order;
import com.ralbevex.bean.OrderList;
import com.ralbevex.bean.OrderPrintData;
import com.ralbevex.event.RefreshOrderEvent;
import com.ralbevex.hemaishop.R;
import com.ralbevex.manager.HMAVChatManager;
import com.ralbevex.manager.PrinterManager;
import com.ralbevex.manager.ToastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OrderListView extends FrameLayout {
    private PullToRefreshListView mListView;

    /**
     * Rows requested per page. A response with at least this many rows is taken to mean another
     * page may follow, and only then is pull-up enabled.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Order type for the query. Values of 10 and above select appointment orders with status mType
     * - 10, so 11 queries status 1. The same value picks the row label and the popup's print
     * button.
     */
    private int mType;

    private String mPid;

    /**
     * Next page that loadMore asks for. refresh sets it to 1 and raises it to 2 after a full page.
     * For example, if refresh returns 20 rows it becomes 2, a 20-row load-more makes it 3, and a
     * 7-row load-more leaves it at 3 and turns pull-up off. It is not changed on failure, so the
     * next pull asks for the same page again.
     */
    private int pageNo = 1;

    /**
     * Null until the first refresh response arrives. handleLoadMoreResponse uses it without a
     * check, so loadMore is only safe after a refresh has succeeded. Pull-up is first enabled in
     * handleRefreshResponse.
     */
    private OrderAdapter mOrderAdapter;

    private LinearLayout mEmptyView;

    public OrderListView(@NonNull Context context) {
        super(context);
    }

    public OrderListView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public OrderListView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Views are looked up only after inflation, because initRefresh needs mListView to exist.
        mListView = findViewById(R.id.list_view);
        mEmptyView = findViewById(R.id.ll_empty);
        initRefresh();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering here and unregistering in onDetachedFromWindow limits event delivery to the
        // time the view is on screen. Every attached instance receives the same RefreshOrderEvent.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    /**
     * MAIN mode makes refresh start on the UI thread, even though printAppointmentOrder posts the
     * event from inside a network callback.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshOrderEvent(RefreshOrderEvent event) {
        refresh();
    }

    /**
     * 设置刷新逻辑
     */
    private void initRefresh() {
        mListView = findViewById(R.id.list_view);
        // Starts with pull-down only, as pull-up appends to the rows of a first page; each
        // response narrows or widens this by page size.
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                //  下拉刷新时清空之前的数据,并从第一页开始查询
                OrderListView.this.refresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Reachable only while the mode is BOTH, which is set after a response returns a
                // full page.
                OrderListView.this.loadMore();
            }
        });
    }

    /**
     * Called unguarded from handleRefreshResponse, so it must be set before setInfo or refresh is
     * called.
     */
    private OnOrderRefreshListener onOrderRefreshListener;

    public interface OnOrderRefreshListener {
        /**
         * @param status 订单类型
         * @param total  订单数量
         */
        void onOrderRefresh(int status, int total);
    }

    public void setOnOrderRefreshListener(OnOrderRefreshListener onOrderRefreshListener) {
        this.onOrderRefreshListener = onOrderRefreshListener;
    }

    /**
     * Each call restarts from page 1 with the new pid and type. Rows from the previous query stay
     * on screen until the response replaces them.
     */
    public void setInfo(String pid, int type) {
        this.mPid = pid;
        this.mType = type;
        refresh();
    }

    /**
     * Runs only after both the transport code and the business code have passed. It swaps in a new
     * adapter instead of clearing the old one, so rows added by earlier load-more calls are
     * dropped. The item-click listener is installed only when rows arrived, and it opens the popup
     * only for items that are Orders.
     */
    private void handleRefreshResponse(List<Order> orders, int total) {
        // 通知刷新订单数量
        onOrderRefreshListener.onOrderRefresh(mType, total);
        // 刷新总是取第一页，页码从头开始
        pageNo = 1;
        // 首次加载如果返回数据为空，显示暂无数据的文字
        if (orders == null || orders.isEmpty()) {
            mEmptyView.setVisibility(View.VISIBLE);
            mListView.setAdapter(new OrderAdapter(new ArrayList<>()));
            mListView.setVisibility(View.VISIBLE);
            mOrderAdapter = new OrderAdapter(new ArrayList<>());
        } else {
            mListView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            mOrderAdapter = new OrderAdapter(orders);
            mListView.setAdapter(mOrderAdapter);
            mListView.setOnItemClickListener((parent, view, position, id) -> {
                if (parent.getItemAtPosition(position) != null &&
                        parent.getItemAtPosition(position) instanceof Order) {
                    showOrderDetailPopwindow((Order) parent.getItemAtPosition(position));
                }
            });
        }

        // 设置是否显示加载更多
        if (orders != null && orders.size() >= PAGE_SIZE) {
            mListView.setMode(PullToRefreshBase.Mode.BOTH);
            pageNo++;
        } else {
            mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }

    /**
     * Appends to the displayed adapter's list. A null list adds nothing but still turns pull-up
     * off, using the same full-page rule as handleRefreshResponse.
     */
    private void handleLoadMoreResponse(List<Order> orders) {
        if (orders != null) {
            mOrderAdapter.addAll(orders);
        }
        mOrderAdapter.notifyDataSetChanged();
        if (orders == null || orders.size() < PAGE_SIZE) {
            mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        } else {
            mListView.setMode(PullToRefreshBase.Mode.BOTH);
            pageNo++;
        }
    }

    /**
     * Always requests page 1 regardless of pageNo. Each callback first calls onRefreshComplete so
     * the pull indicator stops on every path, including failures. An error is shown as a toast and
     * leaves the current rows, pageNo and mode unchanged.
     */
    public void refresh() {
        // The two branches differ only in the endpoint called and the status sent. For example,
        // mType 12 asks the appointment endpoint for status 2.
        if (mType >= 10) {
            OrderApi.getAppointmentOrderStatus(mPid, mType - 10, 1, PAGE_SIZE,
                    new ApiCallback<OrderList>() {
                        @Override
                        public void onFailure(IOException e) {
                            mListView.onRefreshComplete();
                            ToastManager.getInstance().showToast("网络不给力");
                        }

                        @Override
                        public void onResponse(ApiResponse<OrderList> response) {
                            mListView.onRefreshComplete();
                            // Two levels of check: ret must be 200 for the call itself, then
                            // data.code must be 0 for the result. Each level shows its own
                            // message.
                            if (response.getRet() != 200) {
                                ToastManager.getInstance().showToast(response.getMsg());
                                return;
                            }

                            if (response.getData().getCode() != 0) {
                                ToastManager.getInstance().showToast(response.getData().getMsg());
                                return;
                            }
                            List<Order> orders = response.getData().getInfo().getList();
                            // 获取到订单数量
                            int total = response.getData().getInfo().getTotal();
                            handleRefreshResponse(orders, total);
                        }
                    });
        } else {
            OrderApi.getOrderByStatus(mPid, mType, 1, PAGE_SIZE, new ApiCallback<OrderList>() {
                @Override
                public void onFailure(IOException e) {
                    mListView.onRefreshComplete();
                    ToastManager.getInstance().showToast("网络不给力");
                }

                @Override
                public void onResponse(ApiResponse<OrderList> response) {
                    mListView.onRefreshComplete();
                    if (response.getRet() != 200) {
                        ToastManager.getInstance().showToast(response.getMsg());
                        return;
                    }

                    if (response.getData().getCode() != 0) {
                        ToastManager.getInstance().showToast(response.getData().getMsg());
                        return;
                    }
                    List<Order> orders = response.getData().getInfo().getList();
                    // 获取到订单数量
                    int total = response.getData().getInfo().getTotal();
                    handleRefreshResponse(orders, total);
                }
            });
        }
    }

    /**
     * Requests pageNo, which the last full-page response has already advanced. Error handling
     * mirrors refresh, and the order total is not read here.
     */
    public void loadMore() {
        if (mType >= 10) {
            OrderApi.getAppointmentOrderStatus(mPid, mType - 10, pageNo, PAGE_SIZE,
                    new ApiCallback<OrderList>() {
                        @Override
                        public void onFailure(IOException e) {
                            mListView.onRefreshComplete();
                            ToastManager.getInstance().showToast("网络不给力");
                        }

                        @Override
                        public void onResponse(ApiResponse<OrderList> response) {
                            mListView.onRefreshComplete();
                            if (response.getRet() != 200) {
                                ToastManager.getInstance().showToast(response.getMsg());
                                return;
                            }
                            if (response.getData().getCode() != 0) {
                                ToastManager.getInstance().showToast(response.getData().getMsg());
                                return;
                            }
                            List<Order> orders = response.getData().getInfo().getList();
                            handleLoadMoreResponse(orders);
                        }
                    });
        } else {
            OrderApi.getOrderByStatus(mPid, mType, pageNo, PAGE_SIZE, new ApiCallback<OrderList>() {
                @Override
                public void onFailure(IOException e) {
                    mListView.onRefreshComplete();
                    ToastManager.getInstance().showToast("网络不给力");
                }

                @Override
                public void onResponse(ApiResponse<OrderList> response) {
                    mListView.onRefreshComplete();
                    if (response.getRet() != 200) {
                        ToastManager.getInstance().showToast(response.getMsg());
                        return;
                    }
                    if (response.getData().getCode() != 0) {
                        ToastManager.getInstance().showToast(response.getData().getMsg());
                        return;
                    }
                    List<Order> orders = response.getData().getInfo().getList();
                    handleLoadMoreResponse(orders);
                }
            });
        }
    }

    /**
     * Holds the list it was given rather than a copy, so addAll grows the same list that came from
     * the response.
     */
    private class OrderAdapter extends BaseAdapter {
        private List<Order> mOrderList;

        OrderAdapter(@NonNull List<Order> list) {
            mOrderList = list;
        }

        public void addAll(List<Order> orders) {
            mOrderList.addAll(orders);
        }

        @Override
        public int getCount() {
            return mOrderList.size();
        }

        @Override
        public Object getItem(int position) {
            return mOrderList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The holder is built only when a row is inflated. Recycled rows reuse the TextViews
            // stored in the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.item_today_orderlist, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.id = convertView.findViewById(R.id.tv_item_to_id);
                holder.total = convertView.findViewById(R.id.tv_item_to_total);
                holder.status = convertView.findViewById(R.id.tv_item_to_status);
                holder.goods = convertView.findViewById(R.id.tv_item_to_goods);
                convertView.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            Order order = mOrderList.get(position);
            holder.id.setText(order.getOrder_sn() + "");
            // The label depends on the list's type, not on the order. Type 10 shows
            // waiting-to-print, and 1/11, 2/12 and 3/13 map to the other three labels. Any other
            // type leaves the text as the layout or the recycled row had it.
            if (mType == 10) {
                holder.status.setText("订单待打印");

            } else if (mType == 1
                    || mType == 11) {
                holder.status.setText("订单待配货");
            } else if (mType == 2
                    || mType == 12) {
                holder.status.setText("订单配送中");
            } else if (mType == 3
                    || mType == 13) {
                holder.status.setText("订单完成");
            }
            // Goods names are joined with "+" and no trailing separator, so names A, B and C give
            // "A+B+C". Null goods give an empty string.
            List<Good> goods = order.getGoods();
            String good = "";
            if (goods != null) {
                for (int i = 0; i < goods.size(); i++) {
                    Good gd = goods.get(i);
                    good += gd.getGname();
                    if (i + 1 == goods.size()) {
                    } else {
                        good += "+";
                    }
                }
            }
            holder.goods.setText(good);
            holder.total.setText(order.getTotal() + "元");
            return convertView;
        }

        class ViewHolder {
            private TextView id;
            private TextView total;
            private TextView status;
            private TextView goods;
        }
    }

    /**
     * 显示订单详情弹窗
     *
     * @param order 订单数据
     */
    private void showOrderDetailPopwindow(Order order) {
        // The toast tells the user how to close the popup, which covers the whole window.
        ToastManager.getInstance().showToast("可按返回键退出弹框");
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.pop_order, null);
        PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setContentView(contentView);
        popupWindow.setFocusable(true);
        // A non-null background, together with focusable, is what lets a PopupWindow be closed
        // with the back key or by a touch outside it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOnDismissListener(() -> popupWindow.dismiss());
        // Alpha 100 out of 255 makes the popup's container background translucent, so the list
        // stays faintly visible behind it.
        contentView.findViewById(R.id.ll_pop_order).getBackground().setAlpha(100);

        TextView sn = contentView.findViewById(R.id.tv_pop_order_sn);
        TextView time = contentView.findViewById(R.id.tv_pop_order_time);
        TextView total = contentView.findViewById(R.id.tv_pop_order_total);
        TextView remark = contentView.findViewById(R.id.tv_remark);
        TextView serviceTime = contentView.findViewById(R.id.tv_appointment_order_time);
        RecyclerView recyclerView = contentView.findViewById(R.id.recycler_pop_order);
        Button button = contentView.findViewById(R.id.btn_pop_order_unpaid); //按钮 打印

        final String orderSn = order.getOrder_sn();
        // Printing is offered for types 10 and 11 (appointments) and type 1. INVISIBLE hides the
        // button for other types while keeping its space in the layout.
        if (mType == 10 ||
                mType == 11) {
            button.setVisibility(View.VISIBLE);
        } else if (mType == 1) {
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.INVISIBLE);
        }
        // Appointment types take the server and Bluetooth path in printAppointmentOrder, while
        // type 1 goes through HMAVChatManager. The popup closes on every click, even before the
        // print has finished.
        button.setOnClickListener(v -> {
            if (mType == 10 ||
                    mType == 11) {
                printAppointmentOrder(orderSn);
            } else if (mType == 1) {
                HMAVChatManager.getInstance().printOrder(orderSn);
            }
            popupWindow.dismiss();
        });
        sn.setText(order.getOrder_sn());
        time.setText(String.format("下单时间：%s", order.getCtime()));
        total.setText(String.format("%s元", order.getTotal()));
        List<Good> goodsList = order.getGoods();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        GoodsAdapter goodsAdapter = new GoodsAdapter(goodsList, getContext(), "todayOrder");
        recyclerView.setAdapter(goodsAdapter);
        goodsAdapter.notifyDataSetChanged();

        if (TextUtils.isEmpty(order.getRemark())) {
            remark.setVisibility(View.GONE);
        } else {
            remark.setVisibility(View.VISIBLE);
            remark.setText(String.format("备注：%s", order.getRemark()));
        }

        // The delivery time is shown only for appointment types and only when the order has one.
        if (TextUtils.isEmpty(order.getService_time())) {
            serviceTime.setVisibility(View.GONE);
        } else {
            if (mType >= 10) {
                serviceTime.setVisibility(View.VISIBLE);
                serviceTime.setText(String.format("预约送达时间：%s",order.getService_time()));
            } else {
                serviceTime.setVisibility(View.GONE);
            }
        }

        // The popup is shown centered in the window that holds this view.
        popupWindow.showAtLocation(this, Gravity.CENTER, 0, 0);
    }

    /**
     * 打印预约单订单
     * @param order_sn 订单号
     * */
    private void printAppointmentOrder(String order_sn) {
        // Sends two independent requests. orderPrintV2 reports the print to the server and, on
        // success, posts RefreshOrderEvent so that attached lists reload. bluetoothPrint fetches
        // print data for the local printer. Only the Bluetooth path dismisses the progress dialog,
        // and its outcome does not affect whether the refresh is posted.
        ProgressDialog progressDialog = ProgressDialog.show(getContext(), "提示", "正在打印...", true); //显示加载动画
        OrderApi.orderPrintV2(order_sn, new ApiCallback<Null>() {
            @Override
            public void onFailure(IOException e) {
                ToastManager.getInstance().showToast("网络不给力，打印订单失败！");
            }

            @Override
            public void onResponse(ApiResponse<Null> response) {
                if (response.getRet() != 200) {
                    ToastManager.getInstance().showToast(response.getMsg());
                    return;
                }
                if (response.getData().getCode() != 0) {
                    ToastManager.getInstance().showToast(response.getData().getMsg());
                    return;
                }
                //通知刷新订单列表
                EventBus.getDefault().post(new RefreshOrderEvent());
            }
        });

        // With no active printer, the dialog is closed at once, but the orderPrintV2 request has
        // already been sent.
        if (PrinterManager.getInstance().getActivatedPrinter() != null) {
            OrderApi.bluetoothPrint(order_sn, new ApiCallback<OrderPrintData>() {
                @Override
                public void onFailure(IOException e) {
                    ToastManager.getInstance().showToast("网络不给力，打印订单失败！");
                    progressDialog.dismiss();
                }

                @Override
                public void onResponse(ApiResponse<OrderPrintData> response) {
                    if (response.getRet() != 200) {
                        ToastManager.getInstance().showToast(response.getMsg());
                        progressDialog.dismiss();
                        return;
                    }
                    if (response.getData().getCode() != 0) {
                        ToastManager.getInstance().showToast(response.getData().getMsg());
                        progressDialog.dismiss();
                        return;
                    }
                    // The dialog stays up until the printer reports success or failure through
                    // this callback.
                    PrinterManager.getInstance().printOrder(response.getData().getInfo(),
                            new PrinterManager.PrinterCallback() {
                                @Override
                                public void printSuccess() {
                                    progressDialog.dismiss();
                                    ToastManager.getInstance().showToast("订单打印成功");
                                }

                                @Override
                                public void printFail() {
                                    progressDialog.dismiss();
                                    ToastManager.getInstance().showToast("订单打印失败");
                                }
                            });
                }
            });
        } else {
            ToastManager.getInstance().showToast("打印订单失败，打印机未连接");
            progressDialog.dismiss();
        }
    }


}
