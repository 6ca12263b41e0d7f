package com.ralbevex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralbevex.bean.ItemBank;
import com.ralbevex.hemaishop.R;

import java.util.List;

/**
 * Bank names in a grid. A cell's position is the index in the list, which the screen returns on a
 * tap.
 */
public class BankNameAdapter extends BaseAdapter {
    private final List<ItemBank> list;
    private final Context context;

    public BankNameAdapter(List<ItemBank> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView name;
        if (convertView == null) {
            // Reuses the one-button grid cell of the category grid.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_gridview_shopclass, null);
            name = convertView.findViewById(R.id.btn_item_gridview_shopclass);
            convertView.setTag(name);
        } else {
            name = (TextView) convertView.getTag();
        }
        name.setText(list.get(position).getEname());
        return convertView;
    }
}
