/*
 * Lists saved withdrawal accounts in a ListView, one item_account row per Bank, recycling rows
 * through a view holder kept in each row's tag. Each row shows either a masked bank card or an
 * unmasked Alipay account, plus a selected or unselected icon taken from the account's state. Taps
 * on a row's delete and select icons go to the listener with the action name and the row position.
 */
package com.ralbevex.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralbevex.bean.Bank;
import com.ralbevex.hemaishop.AccountListActivity;
import com.ralbevex.hemaishop.R;

import java.util.List;

public class AccountListAdapter extends BaseAdapter {
    private final List<Bank> list;
    /**
     * Called without a null check when a row's icon is tapped, so it must be set before the list
     * can be tapped.
     */
    private ItemOnClickListener mItemOnClickListener;

    private final AccountListActivity context;

    public void setItemOnClickListener(ItemOnClickListener itemOnClickListener) {
        mItemOnClickListener = itemOnClickListener;
    }

    public AccountListAdapter(List<Bank> list, AccountListActivity context) {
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        AccountViewHolder viewHolder;
        // Only a new row is inflated and has its views looked up; a recycled row gets its holder
        // back from the tag set below.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_account, null);
            viewHolder = new AccountViewHolder();
            viewHolder.bankName = convertView.findViewById(R.id.tv_item_account_bank);
            viewHolder.bankCode = convertView.findViewById(R.id.tv_item_account_code);
            viewHolder.delete = convertView.findViewById(R.id.iv_item_account_delete);
            viewHolder.select = convertView.findViewById(R.id.iv_item_account_select);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (AccountViewHolder) convertView.getTag();
        }
        Bank bank = list.get(position);
        // Type "1" is a bank card shown masked: for an account string "1234567890" the substring
        // keeps the last four characters and the row reads "***7890", so the string needs at least
        // four characters. Type "2" shows the account unmasked under the Alipay label; any other
        // type leaves both texts as they were.
        if (bank.getType().equals("1")) {
            String bank_code = bank.getBank();
            String substring = bank_code.substring(bank_code.length() - 4, bank_code.length());
            viewHolder.bankCode.setText("***" + substring);
            viewHolder.bankName.setText(bank.getName_bank());
        } else if (bank.getType().equals("2")) {
            viewHolder.bankCode.setText(bank.getBank());
            viewHolder.bankName.setText("支付宝");
        }

        // State "1" marks the chosen account with the all_select_pre icon; every other value shows
        // all_select.
        if (bank.getState().equals("1")) {
            viewHolder.select.setImageResource(R.drawable.all_select_pre);
        } else {
            viewHolder.select.setImageResource(R.drawable.all_select);
        }
        // Listeners are replaced on every bind so that a recycled row reports its current
        // position, not the position it was first created for.
        viewHolder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mItemOnClickListener.itemOnClickListener("delete", v, position);
            }
        });
        viewHolder.select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mItemOnClickListener.itemOnClickListener("select", v, position);
            }
        });
        return convertView;
    }

    private class AccountViewHolder {
        private TextView bankName; // 银行名称
        private TextView bankCode; // 银行卡号
        private ImageView delete; // 删除
        private ImageView select; // 选择
    }

    public interface ItemOnClickListener {
        void itemOnClickListener(String type, View view, int position);
    }
}
