/*
 * Backs the shop goods editing list, with one item_edit_shop row per Merchandise and two
 * adapter-wide flags that switch every row between modes. In edit mode, taps on the name, price
 * and class views go to the listener as "Edit", "price" and "shopclass". In delete mode the class
 * view carries a delete icon chosen by the select flag, and the price view stops taking clicks.
 * setDelete and setSelect take effect on the next getView, while updateView restyles a single row
 * directly.
 */
package com.ralbevex.adapter;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralbevex.bean.Merchandise;
import com.ralbevex.hemaishop.EditShopActivity;
import com.ralbevex.hemaishop.R;

import java.util.List;

public class EditShopAdapter extends BaseAdapter {

    /**
     * Called without a null check when an edit-mode view is tapped, so it must be set before edit
     * mode is shown.
     */
    private ItemOnClickListener mItemOnClickListener;
    private final List<Merchandise> list;
    private final EditShopActivity context;
    /**
     * Both flags apply to all rows at once: delete picks the mode, and select picks which delete
     * icon the rows show.
     */
    private Boolean delete = false;
    private Boolean sure = false;
    private LinearLayout ll;
    private PopupWindow popupWindow;
    private PopupWindow pop;
    private Boolean delSelect;
    private boolean select = false;

    public EditShopAdapter(List<Merchandise> list, EditShopActivity context) {
        this.list = list;
        this.context = context;
    }

    public void setItemOnClickListener(ItemOnClickListener itemOnClickListener) {
        mItemOnClickListener = itemOnClickListener;
    }

    @Override
    public int getCount() {
        // Returns the list size; the empty check yields the same 0 for an empty list.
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

    public void setDelete(Boolean delete) {
        this.delete = delete;
    }

    public Boolean getDelete() {
        return delete;
    }

    public void setSelect(Boolean select) {
        this.select = select;
    }

    public Boolean getSelect() {
        return select;
    }

    /*更新视图*/
    public void updateView(View view, int position, boolean isSelect) {
        // Expects a row built by getView, whose tag holds the ViewHolder. It looks the three views
        // up again but changes only the class view's trailing icon: delete_pre when isSelect is
        // false, delete when it is true.
        EditShopAdapter.ViewHolder viewHolder = (EditShopAdapter.ViewHolder) view.getTag();
        viewHolder.shopName = view.findViewById(R.id.tv_item_shop);
        viewHolder.price = view.findViewById(R.id.tv_item_edit_price);
        viewHolder.shopClass = view.findViewById(R.id.tv_item_edit_shop_class);
        if (!isSelect) {
            // setCompoundDrawables draws nothing for a drawable that has no bounds, so each icon
            // is first sized to its minimum width and height.
            Drawable drawable = context.getResources().getDrawable(R.drawable.delete_pre);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            viewHolder.shopClass.setCompoundDrawables(null, null, drawable, null);
        } else if (isSelect) {
            Drawable drawable = context.getResources().getDrawable(R.drawable.delete);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            viewHolder.shopClass.setCompoundDrawables(null, null, drawable, null);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_edit_shop, null);
            viewHolder = new ViewHolder();
            viewHolder.shopName = convertView.findViewById(R.id.tv_item_shop);
            // The underline is set only when the row is created; recycled rows keep it.
            viewHolder.shopName.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
            viewHolder.price = convertView.findViewById(R.id.tv_item_edit_price);
            viewHolder.shopClass = convertView.findViewById(R.id.tv_item_edit_shop_class);
            ll = convertView.findViewById(R.id.ll_item_edit_shop);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        Merchandise merchandise = list.get(position);
        String shopName = merchandise.getGname();
        viewHolder.shopName.setText(shopName);
        String price = merchandise.getPrice();
        String unit = merchandise.getUnit();
        // Price "5" with unit "kg" reads "5元/kg".
        viewHolder.price.setText(price + "元/" + unit);
        // A class name that is null, empty, or the text "null" shows as an empty label.
        if (merchandise.getName() != null && !merchandise.getName().equals("") && !merchandise.getName().equals("null")) {
            viewHolder.shopClass.setText(merchandise.getName());
        } else {
            viewHolder.shopClass.setText("");
        }
        // Delete mode: the price loses its trailing icon and its clicks, and the class view is
        // made visible with the delete icon. That icon is replaced by delete_pre when the select
        // flag is on.
        if (getDelete()) { // 删除
            viewHolder.shopClass.setVisibility(View.VISIBLE);
            viewHolder.price.setCompoundDrawables(null, null, null, null);
            Drawable drawable = context.getResources().getDrawable(R.drawable.delete);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            viewHolder.shopClass.setCompoundDrawables(null, null, drawable, null);
            viewHolder.price.setClickable(false);
            if (getSelect()) {
                Drawable drawable1 = context.getResources().getDrawable(R.drawable.delete_pre);
                drawable1.setBounds(0, 0, drawable1.getMinimumWidth(), drawable1.getMinimumHeight());
                viewHolder.shopClass.setCompoundDrawables(null, null, drawable1, null);
            } else if (!getSelect()) {
                viewHolder.shopClass.setCompoundDrawables(null, null, drawable, null);
            }

        } else if (!getDelete()) { // 编辑
            // Edit mode: the listeners are attached on each bind so they report this row's
            // position, and the price is made clickable again after delete mode.
            viewHolder.shopClass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mItemOnClickListener.itemOnClickListener("shopclass", v, position);
                }
            });
            viewHolder.price.setClickable(true);
            viewHolder.price.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mItemOnClickListener.itemOnClickListener("price", v, position);
                }
            });

            viewHolder.shopName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mItemOnClickListener.itemOnClickListener("Edit", v, position);
                }
            });
            // In edit mode, both the price and the class view show the down_icon arrow.
            Drawable drawable = context.getResources().getDrawable(R.drawable.down_icon);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            viewHolder.price.setCompoundDrawables(null, null, drawable, null);
            viewHolder.shopClass.setCompoundDrawables(null, null, drawable, null);
        }
        return convertView;
    }


    static class ViewHolder {
        private TextView shopName;
        private TextView price;
        private TextView shopClass;

    }

    public interface ItemOnClickListener {
        void itemOnClickListener(String type, View view, int position);
    }
}
