/*
 * Shows a list of markets in a RecyclerView. Each row is a one-button cell showing the market's
 * ename. Taps go to a single listener that the screen sets. The adapter keeps the caller's list by
 * reference, so the caller's later changes appear only after a notify call.
 */
package com.ralbevex.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralbevex.bean.ItemMarket;
import com.ralbevex.hemaishop.R;

import java.util.List;

/**
 * Markets by name. A tap reports the row's position, which indexes the list.
 */
public class MarketAdapter extends RecyclerView.Adapter<MarketAdapter.ViewHolder> {
    private final List<ItemMarket> list;
    private final Context context;
    /**
     * Null until setOnItemClickListener is called; onClick checks it, so taps before then are
     * dropped.
     */
    private OnItemClickListener onItemClickListener;

    public MarketAdapter(List<ItemMarket> list, Context context) {
        this.list = list;
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Reuses the one-button grid cell of the category grid.
        View view = LayoutInflater.from(context).inflate(R.layout.item_gridview_shopclass, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // getItemCount returns 0 for a null list, so this is only reached when the list exists.
        holder.name.setText(list.get(position).getEname());
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }

    /**
     * Not static, so onClick reads the adapter's listener at tap time, and a listener set after
     * rows were bound still works.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.btn_item_gridview_shopclass);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (onItemClickListener != null) {
                // getAdapterPosition can be NO_POSITION (-1) if the row left the adapter before
                // the tap was handled; the listener gets that value as is.
                onItemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }
}
