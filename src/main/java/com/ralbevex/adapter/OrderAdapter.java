/*
 * Renders one row per order: an appointment tag, the order number, a colored payment status, the
 * total with 元 and the goods names joined by "+". MonthOrderAdapter builds one for each month's
 * nested list. Row views are looked up once on inflate and reused through a tagged holder, so
 * every bind must reset each field it sets.
 */
package com.ralbevex.adapter;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralbevex.bean.Good;
import com.ralbevex.bean.TodayOrder;
import com.ralbevex.hemaishop.R;

import java.util.List;

public class OrderAdapter extends BaseAdapter {
    private final List<TodayOrder> list;
    private final FragmentActivity context;

    public OrderAdapter(List<TodayOrder> list, FragmentActivity context) {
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
        OrderViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_today_orderlist, null);
            holder = new OrderViewHolder();
            holder.tvAppointmentTag = convertView.findViewById(R.id.tv_appointment_tag);
            holder.order_sn = convertView.findViewById(R.id.tv_item_to_id);
            holder.order_status = convertView.findViewById(R.id.tv_item_to_status);
            holder.total = convertView.findViewById(R.id.tv_item_to_total);
            holder.goods = convertView.findViewById(R.id.tv_item_to_goods);
            convertView.setTag(holder);
        } else {
            holder = (OrderViewHolder) convertView.getTag();
        }
        TodayOrder order = list.get(position);
        // Calling equals on the literal means a null is_appointment hides the tag instead of
        // throwing; GONE rather than INVISIBLE also frees the tag's space.
        if ("1".equals(order.getIs_appointment())) {
            holder.tvAppointmentTag.setVisibility(View.VISIBLE);
        } else {
            holder.tvAppointmentTag.setVisibility(View.GONE);
        }
        holder.order_sn.setText(order.getOrder_sn());
        String pay_status = order.getPay_status();
        // "0" is unpaid, "1" paid and "2" payment timed out. "0" takes the plain color of the order
        // number, so a reused row drops an earlier green or red. pay_status must not be null.
        if (pay_status.equals("0")) {
            holder.order_status.setText("未支付");
            holder.order_status.setTextColor(holder.order_sn.getTextColors());
        } else if (pay_status.equals("1")) {
            holder.order_status.setText("已支付");
            holder.order_status.setTextColor(context.getResources().getColor(R.color.main));
        } else if (pay_status.equals("2")) {
            holder.order_status.setText("支付超时");
            // A status other than the three leaves the text and color a recycled row had before.
            holder.order_status.setTextColor(context.getResources().getColor(R.color.red));
        }
        // The unit 元 is appended, e.g. a total of 30 shows as 30元.
        holder.total.setText(order.getTotal() + "元");
        String gname = "";
        List<Good> goods = order.getGoods();
        // Names are joined with "+" between them and nothing after the last: ["A","B","C"] gives
        // "A+", then "A+B+", then "A+B+C". An empty goods list gives "" and a null list throws.
        for (int i = 0; i < goods.size(); i++) {
            gname = gname + goods.get(i).getGname();
            if (i + 1 == goods.size()) {
                gname = gname + "";
            } else {
                gname += "+";
            }
        }
        holder.goods.setText(gname);
        return convertView;
    }

    /**
     * Tagged on the row so a recycled view keeps its five looked-up views.
     */
    class OrderViewHolder {
        private TextView tvAppointmentTag;
        private TextView order_sn;
        private TextView order_status;
        private TextView total;
        private TextView goods;
    }
}
