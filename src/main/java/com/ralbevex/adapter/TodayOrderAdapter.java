/*
 * Feeds a ListView with TodayOrder rows. getView inflates a row only when there is no recycled
 * view to reuse and keeps its TextViews in an OrderViewHolder stored as the view's tag. Each row
 * shows the order serial, a status text taken from the pay and confirm flags, the goods names
 * joined by "+", and the total with a "元" suffix. getItem returns null and getItemId returns 0, so
 * callers get neither an item object nor a row id from this adapter.
 */
package com.ralbevex.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralbevex.bean.Good;
import com.ralbevex.bean.TodayOrder;
import com.ralbevex.hemaishop.OnLiveActivity;
import com.ralbevex.hemaishop.R;

import java.util.List;

public class TodayOrderAdapter extends BaseAdapter {


    private final List<TodayOrder> list;
    private final OnLiveActivity context;

    public TodayOrderAdapter(List<TodayOrder> list, OnLiveActivity context) {
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OrderViewHolder viewHolder;
        if (convertView == null) {
            // A new row is created only when convertView is null. Its four TextViews are found
            // once here and stored as the tag for later reuse.
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_today_orderlist, null);
            viewHolder = new OrderViewHolder();
            viewHolder.id = convertView.findViewById(R.id.tv_item_to_id);
            viewHolder.total = convertView.findViewById(R.id.tv_item_to_total);
            viewHolder.status = convertView.findViewById(R.id.tv_item_to_status);
            viewHolder.goods = convertView.findViewById(R.id.tv_item_to_goods);

            convertView.setTag(viewHolder);
        } else {
            // A recycled row brings back the holder that was attached when the row was first
            // created.
            viewHolder = (OrderViewHolder) convertView.getTag();
        }

        final TodayOrder todayOrder = list.get(position);

        viewHolder.id.setText("" + todayOrder.getOrder_sn());
        // pay_status "0" with is_confirm "0" shows 未确认, pay_status "0" with is_confirm "1" shows
        // 待支付, and pay_status "1" shows 已支付. Any other combination sets no status text here.
        if(todayOrder.getPay_status().equals("0")){
            if(todayOrder.getIs_confirm().equals("0")){
                viewHolder.status.setText("未确认");
            }else if(todayOrder.getIs_confirm().equals("1")){
                viewHolder.status.setText("待支付");
            }
        }else if(todayOrder.getPay_status().equals("1")){
            viewHolder.status.setText("已支付");
        }
        String name = "";

        List<Good> goods = todayOrder.getGoods();

        // join the goods names with "+"
        for (int i = 0; i < goods.size(); i++) {
            String gname = goods.get(i).getGname();
            // The last name gets no "+" after it, so the goods A, B and C give "A+B+C", a single
            // good gives "A", and an empty list leaves the text "".
            if(i+1 == goods.size()){
                name += gname;
            }else {
                name = name + gname + "+";
            }
        }

        viewHolder.goods.setText(name);
        // A total of 25 is shown as "25元".
        viewHolder.total.setText(todayOrder.getTotal() + "元");

        return convertView;
    }

    class OrderViewHolder {
        private TextView id;
        private TextView total;
        private TextView goods;
        private TextView status;
    }

}
