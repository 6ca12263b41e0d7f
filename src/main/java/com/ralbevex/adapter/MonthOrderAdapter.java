/*
 * Lists orders grouped by month: each row shows a month label and a nested list whose OrderAdapter
 * is built from that month's orders. Tapping an order opens a full-screen popup with its number,
 * time, total, a status label and a RecyclerView of its goods through GoodsAdapter. While the
 * popup is open, the host activity's window is dimmed. The popup is kept in a field so its close
 * button and dismiss listener can reach it, and darkenBackground is called with 0.2 on open and 1
 * on close or dismiss.
 */
package com.ralbevex.adapter;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralbevex.bean.Good;
import com.ralbevex.bean.MonthsOrderBean;
import com.ralbevex.bean.TodayOrder;
import com.ralbevex.hemaishop.R;
import com.ralbevex.view.ShopClassListView;

import java.util.ArrayList;
import java.util.List;

public class MonthOrderAdapter extends BaseAdapter {
    /**
     * Month groups in display order, stored as given, so addAll and the caller's own edits change
     * the same list.
     */
    private final ArrayList<MonthsOrderBean> list;
    private final FragmentActivity context;
    /**
     * The most recently opened popup, replaced on every order tap and read by that popup's close
     * and dismiss handlers.
     */
    private PopupWindow popupWindow;

    public MonthOrderAdapter(@NonNull ArrayList<MonthsOrderBean> list, FragmentActivity context) {
        this.list = list;
        this.context = context;
    }

    /**
     * Appends without notifying; the caller must call notifyDataSetChanged afterwards or the list
     * view keeps its old count.
     */
    public void addAll(List<MonthsOrderBean> list) {
        this.list.addAll(list);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        MonthOrderViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_months_bill, null);
            holder = new MonthOrderViewHolder();
            holder.month = convertView.findViewById(R.id.tv_item_months_bill_time);
            holder.lv = convertView.findViewById(R.id.slv_item_months_bill);
            convertView.setTag(holder);
        } else {
            holder = (MonthOrderViewHolder) convertView.getTag();
        }
        MonthsOrderBean bean = list.get(position);
        holder.month.setText(bean.getMonths());
        // A new OrderAdapter is built on every bind, recycled rows included, so a reused row never
        // keeps the previous month's orders.
        OrderAdapter adapter = new OrderAdapter(bean.getList(), context);
        adapter.notifyDataSetChanged();
        holder.lv.setAdapter(adapter);
        // 点击弹出订单详细信息
        holder.lv.setOnItemClickListener((parent1, view, position1, id) -> {
            showUnpaidPopwindow(bean.getList().get(position1));
        });
        return convertView;
    }


    /**
     * 订单详情的弹出窗口
     */
    private void showUnpaidPopwindow(TodayOrder todayOrder) {
        View view = LayoutInflater.from(context).inflate(R.layout.pop_order1, null);
        // Match-parent in both directions plus focusable makes the popup cover the screen and take
        // touches and keys.
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setContentView(view);
        // Alpha 0.2 fades the whole activity window behind the popup; both the close click and
        // onDismiss restore it with 1.
        darkenBackground(0.2f);
        LinearLayout ll = view.findViewById(R.id.ll_pop_order1);
        Drawable background = ll.getBackground();
        // 100 out of 255 leaves the panel background partly see-through.
        background.setAlpha(100);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                darkenBackground(1f);
                popupWindow.dismiss();
            }
        });
        TextView tv_sn = view.findViewById(R.id.tv_pop_order_sn1);
        TextView tv_time = view.findViewById(R.id.tv_pop_order_time1);
        TextView tv_total = view.findViewById(R.id.tv_pop_order_total1);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_pop_order1);
        TextView tv_close = view.findViewById(R.id.tv_pop_order);
        // "0" shows not finished, "1" finished, "2" timed out; any other value keeps the layout's
        // own text, and a null status throws here.
        if (todayOrder.getPay_status().equals("0")) {
            tv_close.setText("订单未完成");
        } else if (todayOrder.getPay_status().equals("1")) {
            tv_close.setText("订单完成");
        } else if (todayOrder.getPay_status().equals("2")) {
            tv_close.setText("订单超时");
        }
        //点击关闭
        tv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                darkenBackground(1f);
                popupWindow.dismiss();
            }
        });
        tv_sn.setText(todayOrder.getOrder_sn());
        tv_time.setText(todayOrder.getCtime());
        // The unit 元 is appended after the total, e.g. a total of 12.5 shows as 12.5元.
        tv_total.setText(todayOrder.getTotal() + "元");
        //显示订单的商品列表
       List<Good> listGood = todayOrder.getGoods();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        GoodsAdapter adapter = new GoodsAdapter(listGood, context, "orderList");
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        View rootview = LayoutInflater.from(context).inflate(R.layout.activity_main, null);
        popupWindow.showAtLocation(rootview, Gravity.CENTER, 0, 0);
    }

    private void darkenBackground(Float bgcolor) {
        // Window alpha only takes effect once the changed params are passed back through
        // setAttributes; FLAG_DIM_BEHIND is added on every call and never cleared.
        WindowManager.LayoutParams lp = context.getWindow().getAttributes();
        lp.alpha = bgcolor;
        context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        context.getWindow().setAttributes(lp);

    }

    /**
     * Cached as the row's tag so recycled rows skip findViewById.
     */
    class MonthOrderViewHolder {
        TextView month;
        ShopClassListView lv;
    }
}
