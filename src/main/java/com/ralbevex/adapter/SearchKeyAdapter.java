package com.ralbevex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralbevex.hemaishop.R;

import java.util.List;

/**
 * Recent search keywords in a grid. It shows the caller's own list, so changes to that list show
 * after notifyDataSetChanged.
 */
public class SearchKeyAdapter extends BaseAdapter {
    private final List<String> historyList;
    private final Context context;

    public SearchKeyAdapter(List<String> historyList, Context context) {
        this.historyList = historyList;
        this.context = context;
    }

    @Override
    public int getCount() {
        return historyList.size();
    }

    @Override
    public Object getItem(int position) {
        return historyList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView key;
        if (convertView == null) {
            // Reuses the one-button grid cell of the category grid.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_gridview_shopclass, null);
            key = convertView.findViewById(R.id.btn_item_gridview_shopclass);
            convertView.setTag(key);
        } else {
            key = (TextView) convertView.getTag();
        }
        key.setText(historyList.get(position));
        return convertView;
    }
}
