/*
 * Shows withdrawal records in a ListView, one item_bill row per MonthBill, reusing rows through a
 * view holder kept in the row's tag. Each row shows the record time, the destination account, and
 * a line with the amount withdrawn.
 */
package com.ralbevex.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralbevex.bean.MonthBill;
import com.ralbevex.hemaishop.MineOrderActivity;
import com.ralbevex.hemaishop.R;

import java.util.List;

// 账单
public class BillAdapter extends BaseAdapter {

    private final List<MonthBill> list;
    private final MineOrderActivity context;

    public BillAdapter(List<MonthBill> list, MineOrderActivity context) {
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {return list.size();}

    @Override
    public Object getItem(int position) {return null;}

    @Override

    public long getItemId(int position) {return 0;}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BillViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_bill, null);
            viewHolder = new BillViewHolder();
            viewHolder.day = convertView.findViewById(R.id.tv_item_bill_day);
            viewHolder.bankName = convertView.findViewById(R.id.tv_item_bill_bank);
            viewHolder.bankCode = convertView.findViewById(R.id.tv_item_bill_bank_code);
            viewHolder.essay = convertView.findViewById(R.id.tv_item_bill_essay);
            viewHolder.star = convertView.findViewById(R.id.tv_item_bill_star);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (BillViewHolder) convertView.getTag();
        }
        MonthBill bill = list.get(position);
        viewHolder.day.setText(bill.getCtime());
        String name_bank = bill.getName_bank();
        // A missing bank name, either null or the literal text "null", is treated as an Alipay
        // withdrawal: the label becomes "支付宝" and the star is hidden. A real bank name shows the
        // star.
        if (name_bank != null && !name_bank.equals("null")) {
            viewHolder.bankName.setText(name_bank);
            viewHolder.star.setVisibility(View.VISIBLE);
        } else {
            viewHolder.bankName.setText("支付宝");
            viewHolder.star.setVisibility(View.GONE);
        }
        viewHolder.bankCode.setText(bill.getBank());
        // With money 50 the line reads "提现50元".
        viewHolder.essay.setText("提现" + bill.getMoney() + "元");
        return convertView;
    }


    class BillViewHolder {
        private TextView day;
        private TextView bankName;
        private TextView bankCode;
        private TextView essay;
        private TextView star;
    }
}
