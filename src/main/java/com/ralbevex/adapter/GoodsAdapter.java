/*
 * Shows the goods of an order in a RecyclerView, one item_goods row per Good, with its name, its
 * quantity with unit, and its price. The flag passed to either constructor is stored as the type,
 * and both branches on it inflate the same layout.
 */
package com.ralbevex.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralbevex.bean.Good;
import com.ralbevex.hemaishop.R;

import java.util.List;

public class GoodsAdapter extends RecyclerView.Adapter {

    private List<Good> list;
    private String type;
    private Context context;

    public GoodsAdapter(List<Good> list, Context context, String flag) {
        this.list = list;
        this.context = context;
        this.type = flag;
    }

    /**
     * A FragmentActivity argument selects this overload; it stores the same three values as the
     * Context constructor.
     */
    public GoodsAdapter(List<Good> list, FragmentActivity context, String flag) {
        this.list = list;
        this.context = context;
        this.type = flag;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        if (type.equals("todayOrder")){
            view = LayoutInflater.from(context).inflate(R.layout.item_goods, parent, false);
        }else{
            view = LayoutInflater.from(context).inflate(R.layout.item_goods, parent, false);
        }
        return new GoodsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        GoodsViewHolder goodsViewHolder = (GoodsViewHolder) holder;
        Good good = list.get(position);
        goodsViewHolder.name.setText(good.getGname());
        // An empty or null unit falls back to "件": amount 2 with no unit shows "2件", and with unit
        // "kg" shows "2kg".
        goodsViewHolder.unit.setText(String.format("%s%s", good.getAmount(), TextUtils.isEmpty(good.getUnit()) ? "件" : good.getUnit()));
        // Price 3.5 shows as "3.5元".
        goodsViewHolder.price.setText(String.format("%s元", good.getPrice()));

    }

    /**
     * Returns the list size; an empty list gives 0 either way.
     */
    @Override
    public int getItemCount() {return list.isEmpty() ? 0 : list.size();}

    class GoodsViewHolder extends RecyclerView.ViewHolder {

        private final TextView name;
        private final TextView unit;
        private final TextView price;

        public GoodsViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tv_item_goods_name);
            unit = itemView.findViewById(R.id.tv_item_goods_unit);
            price = itemView.findViewById(R.id.tv_item_goods_price);
        }
    }
}
