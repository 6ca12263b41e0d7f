/*
 * Holds one category row and forwards taps on its edit and delete buttons, together with the bound
 * Category, to an OnItemClickListener. The holder listens to both buttons itself and dispatches by
 * view id, so bind must run before any tap can report a category.
 */
package com.ralbevex.hemaishop;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ralbevex.bean.Category;

class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    final TextView tvCategory;
    final TextView tvDelete;
    final TextView tvEdit;
    final OnItemClickListener onItemClickListener;
    /**
     * Reassigned by every bind as the holder is recycled, so a tap reports the category currently
     * shown in this row.
     */
    Category category;

    CategoryViewHolder(View itemView, OnItemClickListener onItemClickListener) {
        super(itemView);
        tvCategory = itemView.findViewById(R.id.tv_category);
        tvDelete = itemView.findViewById(R.id.tv_delete);
        tvEdit = itemView.findViewById(R.id.tv_edit);
        tvDelete.setOnClickListener(this);
        tvEdit.setOnClickListener(this);
        this.onItemClickListener = onItemClickListener;
    }

    void bind(Category category) {
        this.category = category;
        tvCategory.setText(category.getName());
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_edit:
                onItemClickListener.editCategory(category);
                break;
            case R.id.tv_delete:
                onItemClickListener.deleteCategory(category);
                break;
            default:
                break;
        }
    }
}
