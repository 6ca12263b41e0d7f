/*
 * Lists bills grouped by month for MineOrderActivity: each row shows the month text and a nested
 * list fed by a BillAdapter over that month's entries. Views are found once when a row is
 * inflated, then reused through a tagged holder, so each bind only resets the text and the
 * adapter.
 */
package com.ralbevex.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralbevex.bean.MonthsBillBean;
import com.ralbevex.hemaishop.MineOrderActivity;
import com.ralbevex.hemaishop.R;
import com.ralbevex.view.ShopClassListView;

import java.util.List;

public class MonthsAdapter extends BaseAdapter {
    /**
     * Held by reference with no add method here, so changes come from the caller, who must also
     * call notifyDataSetChanged.
     */
    private final List<MonthsBillBean> list;
    private final MineOrderActivity context;

    public MonthsAdapter(List<MonthsBillBean> list, MineOrderActivity context) {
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
        MonthsViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_months_bill, null);
            holder = new MonthsViewHolder();
            holder.time = convertView.findViewById(R.id.tv_item_months_bill_time);
            holder.lv = convertView.findViewById(R.id.slv_item_months_bill);
            convertView.setTag(holder);
        } else {
            holder = (MonthsViewHolder) convertView.getTag();
        }
        MonthsBillBean bean = list.get(position);
        holder.time.setText(bean.getMonths());
        // Rebuilding the BillAdapter on each bind replaces whatever month a recycled row showed
        // before; no click handling is attached to the nested list.
        BillAdapter adapter = new BillAdapter(bean.getList(), context);
        holder.lv.setAdapter(adapter);
        return convertView;
    }

    class MonthsViewHolder {
        private TextView time;
        private ShopClassListView lv;
    }
}
