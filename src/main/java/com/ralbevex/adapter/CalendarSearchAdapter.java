/*
 * Lists the orders found for a date in a ListView, using the item_today_orderlist layout and a
 * view holder kept in the row's tag. Each row shows the order number, the payment status, the
 * goods names joined into one line, and the order total.
 */
package com.ralbevex.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralbevex.bean.Good;
import com.ralbevex.bean.Order;
import com.ralbevex.hemaishop.CalendarSearchOrderActivity;
import com.ralbevex.hemaishop.R;

import java.util.List;

public class CalendarSearchAdapter extends BaseAdapter {
    private final List<Order> list;
    private final CalendarSearchOrderActivity context;

    public CalendarSearchAdapter(List<Order> list, CalendarSearchOrderActivity context) {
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
        CalendarSearchViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_today_orderlist, null);
            viewHolder = new CalendarSearchViewHolder();
            viewHolder.id = convertView.findViewById(R.id.tv_item_to_id);
            viewHolder.total = convertView.findViewById(R.id.tv_item_to_total);
            viewHolder.status = convertView.findViewById(R.id.tv_item_to_status);
            viewHolder.goods = convertView.findViewById(R.id.tv_item_to_goods);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (CalendarSearchViewHolder) convertView.getTag();
        }
        Order order = list.get(position);
        viewHolder.id.setText(order.getOrder_sn());
        // Pay status "0" shows pending payment and "1" shows paid; any other value leaves the
        // status text as it already was.
        if (order.getPay_status().equals("0")) {
            viewHolder.status.setText("待支付");
        } else if (order.getPay_status().equals("1")) {
            viewHolder.status.setText("已支付");
        }
        String strGoods = "";
        List<Good> goods = order.getGoods();
        // The index is advanced inside the test so the last name gets no separator: goods A, B and
        // C give "A+B+C", one good gives just its name, and an empty list leaves the empty string.
        for (int i = 0; i < goods.size(); ) {
            String gname = goods.get(i).getGname();
            if (++i == goods.size()) {
                strGoods += gname;
            } else {
                strGoods += gname + "+";
            }
        }
        viewHolder.goods.setText(strGoods);
        // A total of 12 is shown as "12元".
        viewHolder.total.setText(order.getTotal() + "元");
        return convertView;
    }

    class CalendarSearchViewHolder {
        private TextView id;
        private TextView status;
        private TextView goods;
        private TextView total;
    }
}
