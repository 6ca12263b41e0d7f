/*
 * Lists location results in a RecyclerView, one item_location row per Snippet, with its title and
 * address. Each row's position is stored in its tag at bind time. The adapter itself is the click
 * listener for every row and reads that tag back to report the position. When the status flag is
 * set, the first entry is labelled as the current location.
 */
package com.ralbevex.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralbevex.bean.Snippet;
import com.ralbevex.hemaishop.R;
import com.ralbevex.hemaishop.ShopLocationActivity;

import java.util.List;

public class LocationAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    private final List<Snippet> list;
    private final ShopLocationActivity context;
    /**
     * When true, row 0 is taken to be the current position and its title gets the "【当前位置】" suffix.
     */
    private boolean status = false;
    private OnItemClickListener itemClickListener = null;

    public LocationAdapter(List<Snippet> list, ShopLocationActivity context, boolean status) {
        this.list = list;
        this.context = context;
        this.status = status;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_location, parent, false);
        // One shared listener serves all rows; the position comes from the tag set in
        // onBindViewHolder, not from this call.
        view.setOnClickListener(this);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MyViewHolder viewHolder = (MyViewHolder) holder;
        // The tag is rewritten on every bind so a recycled view reports its new position when
        // clicked.
        viewHolder.itemView.setTag(position);
        if (status) {
            if (position == 0) {
                viewHolder.title.setText(list.get(position).getTitle() + "【当前位置】");
                viewHolder.address.setText(list.get(position).getSnippet());
            } else {
                // The empty-string prefix turns a null title into the text "null" instead of
                // passing null to setText.
                viewHolder.title.setText("" + list.get(position).getTitle());
                viewHolder.address.setText(list.get(position).getSnippet());
            }
        } else {
            viewHolder.title.setText("" + list.get(position).getTitle());
            viewHolder.address.setText(list.get(position).getSnippet());
        }

    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getItemCount() {
        // Same as list.size(); a size of 0 returns 0 either way.
        return list.size() == 0 ? 0 : list.size();
    }


    @Override
    public void onClick(View view) {
        // Clicks that arrive before a listener is set are ignored.
        if (itemClickListener != null) {
            itemClickListener.onItemClick(view, (Integer) view.getTag());
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        private final TextView address;
        private final TextView title;

        public MyViewHolder(View itemView) {
            super(itemView);
            address = itemView.findViewById(R.id.tv_item_location_address);
            title = itemView.findViewById(R.id.tv_item_location_title);
        }
    }
}
