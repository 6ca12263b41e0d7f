/*
 * Shows goods search results for SearchGoodsActivity, one row per item with its goods name, price
 * per unit and category name. Rows reuse the item_fragment_home layout, and the category label in
 * it is forced visible. Views are looked up once and kept in a tagged holder.
 */
package com.ralbevex.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralbevex.bean.Merchandise;
import com.ralbevex.hemaishop.R;
import com.ralbevex.hemaishop.SearchGoodsActivity;

import java.util.List;

public class SearchClassAdapter extends BaseAdapter {
    private final List<Merchandise> list;
    private final SearchGoodsActivity context;

    public SearchClassAdapter(List<Merchandise> list, SearchGoodsActivity context) {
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
        SearchClassViewHolder holder;
        if (convertView == null) {
            // Same row layout as the home list, so the three text views are found by that layout's
            // ids.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_fragment_home, null);
            holder = new SearchClassViewHolder();
            holder.dishes = convertView.findViewById(R.id.tv_item_fragment_dishes);
            holder.unit = convertView.findViewById(R.id.tv_item_fragment_unit);
            holder.shopClass = convertView.findViewById(R.id.tv_item_fragment_class);
            convertView.setTag(holder);
        } else {
            holder = (SearchClassViewHolder) convertView.getTag();
        }
        Merchandise merchandise = list.get(position);
        holder.dishes.setText(merchandise.getGname());
        // Price and unit are joined with "/", e.g. 3.5 and "kg" give "3.5/kg"; a null part shows
        // as "null" through string concatenation.
        holder.unit.setText(merchandise.getPrice() + "/" + merchandise.getUnit());
        // Set visible on every bind, so the category label shows whatever visibility the layout or
        // a recycled row had.
        holder.shopClass.setVisibility(View.VISIBLE);
        holder.shopClass.setText(merchandise.getName());
        return convertView;
    }

    class SearchClassViewHolder {
        private TextView dishes;
        private TextView unit;
        private TextView shopClass;
    }
}
