/*
 * Lists order search results for SearchOrderActivity, one row per order with its number, payment
 * status, goods names joined by "+" and the total with 元. It inflates the same row layout as
 * OrderAdapter but binds only four of its views, through a tagged holder reused across recycled
 * rows.
 */
package com.ralbevex.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralbevex.bean.Good;
import com.ralbevex.bean.Order;
import com.ralbevex.hemaishop.R;
import com.ralbevex.hemaishop.SearchOrderActivity;

import java.util.List;

public class SearchOrderAdapter extends BaseAdapter {
    private final List<Order> list;
    private final SearchOrderActivity context;

    public SearchOrderAdapter(List<Order> list, SearchOrderActivity context) {
        this.list = list;
        this.context = context;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchOrderViewHolder holder;
        if (convertView == null) {
            // The appointment tag in this layout is never bound here, so it keeps whatever state
            // the layout gives it.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_today_orderlist, null);
            holder = new SearchOrderViewHolder();
            holder.id = convertView.findViewById(R.id.tv_item_to_id);
            holder.total = convertView.findViewById(R.id.tv_item_to_total);
            holder.status = convertView.findViewById(R.id.tv_item_to_status);
            holder.goods = convertView.findViewById(R.id.tv_item_to_goods);
            convertView.setTag(holder);
        } else {
            holder = (SearchOrderViewHolder) convertView.getTag();
        }
        Order order = list.get(position);
        holder.id.setText(order.getOrder_sn());
        // "0" shows awaiting payment and "1" paid; any other value, "2" included, keeps a recycled
        // row's earlier text, no color is set, and a null status throws.
        if (order.getPay_status().equals("0")) {
            holder.status.setText("待支付");
        } else if (order.getPay_status().equals("1")) {
            holder.status.setText("已支付");
        }
        String gname = "";
        List<Good> goods = order.getGoods();
        // Same join as OrderAdapter: ["A","B"] gives "A+" then "A+B", and an empty list gives "".
        for (int i = 0; i < goods.size(); i++) {
            gname = gname + goods.get(i).getGname();
            if (i + 1 == goods.size()) {
                gname = gname + "";
            } else {
                gname += "+";
            }
        }
        holder.goods.setText(gname);
        // The unit 元 follows the total, e.g. 8 shows as 8元.
        holder.total.setText(order.getTotal() + "元");
        return convertView;
    }

    class SearchOrderViewHolder {
        private TextView id;
        private TextView total;
        private TextView status;
        private TextView goods;
    }
}
