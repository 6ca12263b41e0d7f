/*
 * Shows a list of category names and an add-category button. The list is rebuilt whenever a
 * GoodsClassLoadedEvent arrives on the default EventBus. The view receives those events only while
 * attached to a window, because it registers on attach and unregisters on detach. It relies on
 * being inflated from a layout, since onFinishInflate is where it finds the RecyclerView that the
 * event handler later fills.
 */
package com.ralbevex.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbevex.bean.Category;
import com.ralbevex.event.GoodsClassLoadedEvent;
import com.ralbevex.hemaishop.AddCategoryActivity;
import com.ralbevex.hemaishop.R;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CategoryPageView extends LinearLayout implements View.OnClickListener {

    private RecyclerView rvCategory;
    private TextView tvAddCategory;

    public CategoryPageView(Context context) {
        super(context);
    }

    public CategoryPageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CategoryPageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children are looked up here rather than in the constructors because they exist only
        // after inflation. A view built in code without its layout leaves rvCategory null, and the
        // first event would then fail.
        rvCategory = findViewById(R.id.rv_category);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        rvCategory.setLayoutManager(manager);
        tvAddCategory = findViewById(R.id.tv_add_category);
        tvAddCategory.setOnClickListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with unregister in onDetachedFromWindow. Events posted while the view is detached
        // are not received, so the list only reflects events that arrive while it is on screen.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View view) {
        // tvAddCategory is the only view given this listener, so every click here opens
        // AddCategoryActivity.
        AddCategoryActivity.start(getContext());
    }

    /**
     * Runs on the main thread because it touches the RecyclerView. Each event installs a fresh
     * adapter over the event's list instead of updating the previous one, so the whole list is
     * rebound.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGoodsClassLoaded(GoodsClassLoadedEvent event){
        CategoryAdapter adapter = new CategoryAdapter(event.getGoodsClassList());
        rvCategory.setAdapter(adapter);
    }

    public class CategoryAdapter extends RecyclerView.Adapter{
        private List<Category> categoryList;

        public CategoryAdapter(List<Category> categoryList) {
            this.categoryList = categoryList;
        }

        @Override
        public int getItemCount() {
            // A null list is shown as empty instead of failing.
            return categoryList == null ? 0 : categoryList.size();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.rv_item_category, viewGroup, false);
            return new CategoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
            // The cast on the next line holds because onCreateViewHolder creates only
            // CategoryViewHolder instances.
            Category category = categoryList.get(i);
            ((CategoryViewHolder) viewHolder).tvCategory.setText(category.getName());
        }

        class CategoryViewHolder extends RecyclerView.ViewHolder{
            public final TextView tvCategory;

            public CategoryViewHolder(View itemView) {
                super(itemView);
                tvCategory = itemView.findViewById(R.id.tv_category);
            }
        }
    }
}
