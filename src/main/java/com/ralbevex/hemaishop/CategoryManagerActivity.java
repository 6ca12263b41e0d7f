/*
 * Manages the merchant's product categories in a RecyclerView backed by CategoryManagerViewModel.
 * onCreate first builds the list with an empty adapter, then initViewModel subscribes to the view
 * model's category LiveData, and each non-null emission replaces the adapter's whole list. Rows
 * are CategoryViewHolder instances that call back into this activity as their OnItemClickListener:
 * delete is handed to the view model, while edit and the add button open EditInfoActivity with a
 * mode constant.
 */
package com.ralbevex.hemaishop;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralbevex.Injection;
import com.ralbevex.bean.Category;
import com.ralbevex.ui.CategoryManagerViewModel;
import com.ralbevex.ui.EditInfoViewModel;

import java.util.ArrayList;
import java.util.List;

public class CategoryManagerActivity extends BaseActivity implements OnItemClickListener {

    /**
     * A null context is ignored and nothing starts.
     */
    public static void start(Context context) {
        if (context != null) {
            Intent intent = new Intent(context, CategoryManagerActivity.class);
            context.startActivity(intent);
        }
    }

    private RecyclerView rvCategory;
    private TextView tvAddCategory;
    private CategoryAdapter categoryAdapter;
    private CategoryManagerViewModel viewModel;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_manager);
        initView();
        // initViewModel must follow initView because the observer writes into categoryAdapter.
        initViewModel();
    }

    private void initView() {
        rvCategory = findViewById(R.id.rv_category);
        categoryAdapter = new CategoryAdapter(new ArrayList<>());
        rvCategory.setLayoutManager(new LinearLayoutManager(this));
        rvCategory.setAdapter(categoryAdapter);
        tvAddCategory = findViewById(R.id.tv_add_category);
        // Adding passes an empty string. Editing below passes the Category.
        tvAddCategory.setOnClickListener(v -> EditInfoActivity.start(this, EditInfoViewModel.ADD_CATEGORY_NAME, ""));
        findViewById(R.id.iv_back).setOnClickListener(v -> finish());
    }

    private void initViewModel() {
        // ViewModelProviders keeps the same view model instance across configuration changes; the
        // factory from Injection receives the Application.
        viewModel = ViewModelProviders.of(this, Injection.provideCategoryManagerViewModelFactory(getApplication()))
                .get(CategoryManagerViewModel.class);
        // The observer is bound to this activity's lifecycle; a null list is skipped, so the
        // previous rows stay visible.
        viewModel.getCategory().observe(this, categories -> {
            if (categories != null) {
                categoryAdapter.setCategoryList(categories);
            }
        });
    }

    @Override
    public void deleteCategory(Category category) {
        // Deletion only reaches the view model, and the screen updates only when getCategory emits
        // a new list.
        viewModel.deleteCategory(category);
    }

    @Override
    public void editCategory(Category category) {
        EditInfoActivity.start(this, EditInfoViewModel.EDIT_CATEGORY_NAME, category);
    }

    class CategoryAdapter extends RecyclerView.Adapter<CategoryViewHolder> {

        private List<Category> categoryList;

        public CategoryAdapter(List<Category> list) {
            this.categoryList = list;
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows instead of throwing.
            return categoryList == null ? 0 : categoryList.size();
        }

        @NonNull
        @Override
        public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = getLayoutInflater().inflate(R.layout.rv_item_category, parent, false);
            // The activity is passed in as the row listener, which is how edit and delete taps
            // reach deleteCategory and editCategory.
            return new CategoryViewHolder(itemView, CategoryManagerActivity.this);
        }

        @Override
        public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
            holder.bind(categoryList.get(position));
        }

        public void setCategoryList(List<Category> categoryList) {
            this.categoryList = categoryList;
            // The list reference is replaced and every row is rebound, without any item-level
            // diffing.
            notifyDataSetChanged();
        }
    }
}
