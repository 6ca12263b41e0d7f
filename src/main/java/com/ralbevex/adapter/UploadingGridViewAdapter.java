/*
 * Shows categories as a grid of buttons for either MerchandiseDetailActivity or EditShopActivity,
 * with one position highlighted. Whichever activity is non-null supplies the inflater and
 * resources, and the detail activity is checked first. The caller moves the highlight with
 * setSelect and then redraws. On each bind every button is first reset to gray and then, if its
 * position matches select, given the highlight.
 */
package com.ralbevex.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralbevex.bean.Category;
import com.ralbevex.hemaishop.EditShopActivity;
import com.ralbevex.hemaishop.MerchandiseDetailActivity;
import com.ralbevex.hemaishop.R;

import java.util.List;

public class UploadingGridViewAdapter extends BaseAdapter {
    private final List<Category> list;
    private MerchandiseDetailActivity detailActivity;
    /**
     * Index of the highlighted category; it starts at 0, so the first button is highlighted until
     * setSelect is called, and a value outside 0..count-1 highlights none.
     */
    private int select;
    private EditShopActivity editActivity;

    /**
     * At least one activity must be non-null, or convertView stays null and findViewById throws on
     * the first bind.
     */
    public UploadingGridViewAdapter(List<Category> list, MerchandiseDetailActivity detailActivity, EditShopActivity editActivity) {
        this.list = list;
        this.detailActivity = detailActivity;
        this.editActivity = editActivity;
    }

    @Override
    public int getCount() {
        // Gives the same result as list.size(); a null list throws.
        return list.isEmpty() ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {

        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Only stores the index; the caller must call notifyDataSetChanged for the grid to redraw.
     */
    public void setSelect(int select) {
        this.select = select;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            if (detailActivity != null) {
                convertView = LayoutInflater.from(detailActivity).inflate(R.layout.item_gridview_shopclass, null);
            } else if (editActivity != null) {
                convertView = LayoutInflater.from(editActivity).inflate(R.layout.item_gridview_shopclass, null);
            }
            holder = new ViewHolder();
            holder.btn = convertView.findViewById(R.id.btn_item_gridview_shopclass);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Category category = list.get(position);
        holder.btn.setText(category.getName());
        if (detailActivity != null) {//编辑商品
            // The reset to gray border and normal text comes first so that a recycled button that
            // was highlighted loses it; only the selected position then gets button_bg_cc and
            // white text.
            holder.btn.setBackground(detailActivity.getResources().getDrawable(R.drawable.shape_btn_gray_side));
            holder.btn.setTextColor(detailActivity.getResources().getColor(R.color.textColor));
            if (select == position) {
                holder.btn.setBackground(detailActivity.getResources().getDrawable(R.drawable.button_bg_cc));
                holder.btn.setTextColor(detailActivity.getResources().getColor(R.color.white));
            }
        } else if (editActivity != null) {//编辑店铺
            // Same reset and highlight as the detail branch, but it takes its resources from the
            // shop editing activity.
            holder.btn.setBackground(editActivity.getResources().getDrawable(R.drawable.shape_btn_gray_side));
            holder.btn.setTextColor(editActivity.getResources().getColor(R.color.textColor));
            if (select == position) {
                holder.btn.setBackground(editActivity.getResources().getDrawable(R.drawable.button_bg_cc));
                holder.btn.setTextColor(editActivity.getResources().getColor(R.color.white));
            }
        }
        return convertView;
    }

    static class ViewHolder {
        protected TextView btn;
    }
}
