/*
 * Binds a list of Dishes to RecyclerView rows built from the item_fragment_home layout.
 * onCreateViewHolder inflates a row and keeps its three TextViews in a DishesViewHolder.
 * onBindViewHolder fills those views from the item at that position: the name, then "price/unit",
 * then a category. The list is stored by reference, so later changes to it show only after the
 * caller notifies the adapter.
 */
package com.ralbevex.adapter;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralbevex.bean.Dishes;
import com.ralbevex.hemaishop.R;

import java.util.List;

public class HomeAdapter extends RecyclerView.Adapter {

    private final FragmentActivity activity;
    private final List<Dishes> list;

    public HomeAdapter(List<Dishes> list, FragmentActivity activity) {
        this.list = list;
        this.activity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Passing the parent with attachToRoot false gives the row its layout params from the
        // RecyclerView, which then attaches the row itself.
        View view = inflater.inflate(R.layout.item_fragment_home, parent, false);

        return new DishesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        DishesViewHolder dishesHolder = (DishesViewHolder) holder;

        final Dishes dishes = list.get(position);

        dishesHolder.dishes.setText(dishes.getGname());
        // Joins the two values with a slash, so a price of 12 and a unit of "kg" show as "12/kg".
        dishesHolder.unit.setText(dishes.getPrice() + "/" + dishes.getUnit());

        // the category is only shown when the server sent a real value; otherwise it is blanked,
        // so a recycled row does not keep the previous item's category
        if (dishes.getName() == null || dishes.getName().equals("") ||
                dishes.getName().equals("null")) {
            dishesHolder.category.setText("");
        } else {
            dishesHolder.category.setText(dishes.getName());
        }

    }

    @Override
    public int getItemCount() {

        return list.isEmpty() ? 0 : list.size();
    }


    /**
     * The views are looked up once when the row is created, so binding a recycled row does not
     * repeat findViewById.
     */
    class DishesViewHolder extends RecyclerView.ViewHolder {
        private final TextView dishes;
        private final TextView unit;
        private final TextView category;

        public DishesViewHolder(View v) {

            super(v);

            dishes = v.findViewById(R.id.tv_item_fragment_dishes);
            unit = v.findViewById(R.id.tv_item_fragment_unit);
            category = v.findViewById(R.id.tv_item_fragment_class);
        }
    }

}
