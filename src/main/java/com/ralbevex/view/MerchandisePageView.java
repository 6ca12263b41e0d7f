/*
 * Builds a two-pane merchandise page: a side list of categories and a main list of merchandise for
 * the selected category, both fed by MerchandiseManagerViewModel LiveData. onFinishInflate creates
 * adapters over the page's own categoryList and merchandiseList. setViewModel then attaches
 * observers that refill those same lists in place and notify the adapters. Category updates are
 * rebroadcast as a GoodsClassLoadedEvent for CategoryPageView. Clicks on category rows and shelf
 * buttons call back into the view model, and the results return through the observers as list
 * updates, a status label and toasts.
 */
package com.ralbevex.view;

import android.arch.lifecycle.Observer;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralbevex.bean.Category;
import com.ralbevex.bean.Merchandise;
import com.ralbevex.event.GoodsClassLoadedEvent;
import com.ralbevex.hemaishop.CategoryManagerActivity;
import com.ralbevex.hemaishop.MerchandiseDetailActivity;
import com.ralbevex.hemaishop.R;
import com.ralbevex.manager.ToastManager;
import com.ralbevex.repository.Resource;
import com.ralbevex.ui.EventObserver;
import com.ralbevex.ui.MerchandiseManagerViewModel;
import com.ralbevex.utils.AppExecutors;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MerchandisePageView extends RelativeLayout implements View.OnClickListener {

    private MerchandiseAdapter merchandiseAdapter;
    private CategoryAdapter categoryAdapter;
    private MerchandiseManagerViewModel viewModel;

    /**
     * The observer reads categoryList and merchandiseList, which are declared further down. This
     * works because the reads happen only when LiveData calls onChanged, after every field
     * initializer has run.
     */
    private Observer<List<Category>> categoryObserver = new Observer<List<Category>>() {
        @Override
        public void onChanged(@Nullable List<Category> categories) {
            // A null update keeps the previous list. The list is cleared and refilled rather than
            // replaced because categoryAdapter holds this same list instance.
            if (categories != null){
                categoryList.clear();
                categoryList.addAll(categories);
                // This rebinds every row, which also redraws the highlight from
                // lastSelectedPosition.
                categoryAdapter.notifyDataSetChanged();
                // The category page (CategoryPageView) lists the same categories.
                EventBus.getDefault().post(new GoodsClassLoadedEvent(categories));

                // Auto-loads the first category only while no merchandise is shown yet, and moves
                // the highlight back to it. Later category updates leave the current merchandise
                // alone.
                if (merchandiseList.isEmpty() && !categories.isEmpty()){
                    // merchandise empty
                    categoryAdapter.lastSelectedPosition = 0;
                    // The branch stops firing once merchandiseObserver fills merchandiseList. If
                    // the first category returns no merchandise, every later category update
                    // reloads it and resets the highlight to row 0.
                    viewModel.loadMerchandiseListByCategory(categories.get(0));
                }
            }
        }
    };
    private Observer<List<Merchandise>> merchandiseObserver = new Observer<List<Merchandise>>() {
        @Override
        public void onChanged(@Nullable List<Merchandise> merchandises) {
            // A null update is ignored, and the list is filled in place for the same
            // shared-instance reason as the category list.
            if (merchandises != null){
                merchandiseList.clear();
                merchandiseList.addAll(merchandises);
                merchandiseAdapter.notifyDataSetChanged();
            }
        }
    };
    private EventObserver<Pair<Integer, Resource<List<Merchandise>>>> statusObserver = new EventObserver<Pair<Integer, Resource<List<Merchandise>>>>() {
        @Override
        public void onEvent(Pair<Integer, Resource<List<Merchandise>>> pair) {
            // Null guards, because a Pair may carry null halves.
            if (pair == null || pair.first == null || pair.second == null){
                return;
            }
            // Only merchandise list events drive the status label; any other key is ignored.
            if (pair.first == MerchandiseManagerViewModel.ACTION_MERCHANDISE_LIST){
                switch (pair.second.status){
                    // Only LOADING makes the label visible. ERROR and SUCCESS change the text and
                    // schedule the hide through AppExecutors instead of hiding at once. If a
                    // result arrives with no LOADING before it, the text changes on a label that
                    // is already hidden.
                    case LOADING:
                        tvStatus.setVisibility(VISIBLE);
                        tvStatus.setText("加载中...");
                        break;
                    case ERROR:
                        tvStatus.setText("加载出错");
                        AppExecutors.getInstance().mainThread(() ->
                                tvStatus.setVisibility(GONE), 500);
                        break;
                    case SUCCESS:
                        tvStatus.setText("加载成功");
                        AppExecutors.getInstance().mainThread(() ->
                                tvStatus.setVisibility(GONE), 500);
                        break;
                }
            }
        }
    };

    /**
     * lastSelectedPosition is the index of the highlighted row. Besides the row clicks,
     * categoryObserver resets it to 0 when it auto-loads the first category.
     */
    public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>{
        private List<Category> categoryList;
        private int lastSelectedPosition = 0;

        CategoryAdapter(List<Category> categoryList) {
            this.categoryList = categoryList;
        }

        @Override
        public int getItemCount() {
            return categoryList == null ? 0 : categoryList.size();
        }

        @NonNull
        @Override
        public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_category, viewGroup, false);
            return new CategoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull CategoryViewHolder viewHolder, int i) {
            // The position is recorded for the click handler, and the selected state drives the
            // highlight for this row.
            viewHolder.bind(categoryList.get(i), i);
            viewHolder.setSelected(lastSelectedPosition == i);
        }

        class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
            private final TextView tvCategory;
            private Category category;
            private int position;

            CategoryViewHolder(View itemView) {
                super(itemView);
                tvCategory = itemView.findViewById(R.id.tv_category);
                tvCategory.setOnClickListener(this);
            }

            void bind(Category category, int position){
                tvCategory.setText(category.getName());
                this.category = category;
                this.position = position;
            }

            void setSelected(boolean selected){
                tvCategory.setSelected(selected);
            }

            @Override
            public void onClick(View v) {
                // Tapping the highlighted row does nothing, so it never reloads. Otherwise it
                // loads the tapped category, rebinds the old row to clear its highlight, and
                // highlights this row directly. For example, with row 2 selected, tapping row 5
                // notifies row 2, sets the index to 5 and selects row 5.
                if (position != lastSelectedPosition){
                    viewModel.loadMerchandiseListByCategory(category);
                    int previousPosition = lastSelectedPosition;
                    lastSelectedPosition = position;
                    notifyItemChanged(previousPosition);
                    setSelected(true);
                }
            }
        }
    }

    /**
     * The same instance is handed to categoryAdapter in onFinishInflate, so only in-place changes
     * reach the screen.
     */
    private List<Category> categoryList = new ArrayList<>();
    private TextView tvStatus;

    public class MerchandiseAdapter extends RecyclerView.Adapter {

        private final List<Merchandise> list;

        MerchandiseAdapter(List<Merchandise> list) {
            this.list = list;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.rv_item_merchandise, viewGroup, false);
            return new MerchandiseViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
            ((MerchandiseViewHolder) viewHolder).bind(list.get(i));
        }

        class MerchandiseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
            private final TextView dishes, unit, tvEdit, tvShelfState, tvShelfOperation;
            private Merchandise merchandise;

            /**
             * Both buttons share one listener, and onClick tells them apart by view id.
             */
            MerchandiseViewHolder(View itemView) {
                super(itemView);
                dishes = itemView.findViewById(R.id.tv_item_fragment_dishes);
                unit = itemView.findViewById(R.id.tv_item_fragment_unit);
                tvEdit = itemView.findViewById(R.id.tv_edit);
                tvShelfOperation = itemView.findViewById(R.id.tv_shelf_operation);
                tvShelfState = itemView.findViewById(R.id.tv_shelf_state);
                tvEdit.setOnClickListener(this);
                tvShelfOperation.setOnClickListener(this);
            }

            void bind(Merchandise merchandise){
                this.merchandise = merchandise;
                dishes.setText(merchandise.getGname());
                // For example, a price of 12 with a unit of 份 shows as "12元/份".
                unit.setText(merchandise.getPrice() + "元/" + merchandise.getUnit());
                // A state of "1" shows the shelf-state badge. Any other value, including null,
                // hides it. INVISIBLE keeps the badge's space, so the row layout stays the same
                // either way.
                if ("1".equals(merchandise.getState())){
                    tvShelfState.setVisibility(VISIBLE);
                    tvShelfOperation.setText("上架");
                }else {
                    tvShelfState.setVisibility(INVISIBLE);
                    tvShelfOperation.setText("下架");
                }
            }

            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.tv_edit:
                        // parseInt requires a numeric id string. A null or non-numeric id throws
                        // NumberFormatException.
                        MerchandiseDetailActivity.start(getContext(), Integer.parseInt(merchandise.getId()));
                        break;
                    case R.id.tv_shelf_operation:
                        // The outcome comes back through the shelf-event toasts. This row is not
                        // rebound here, so its labels change only when a new merchandise list is
                        // delivered.
                        viewModel.shelfMerchandise(merchandise);
                        break;
                }
            }
        }

        @Override
        public int getItemCount() {
            return list == null ? 0 : list.size();
        }
    }

    /**
     * Shared with merchandiseAdapter. Whether it is empty decides if categoryObserver auto-loads
     * the first category.
     */
    private List<Merchandise> merchandiseList = new ArrayList<>();

    public MerchandisePageView(Context context) {
        super(context);
    }

    public MerchandisePageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MerchandisePageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The observers attached in setViewModel call notify on the adapters created here, so
        // inflation must finish before the view model delivers any data.
        RecyclerView rvSideCategory = findViewById(R.id.rv_side_category);
        rvSideCategory.setLayoutManager(new LinearLayoutManager(getContext()));
        RecyclerView rvMerchandise = findViewById(R.id.rv_merchandise);
        rvMerchandise.setLayoutManager(new LinearLayoutManager(getContext()));
        tvStatus = findViewById(R.id.tv_network_status);

        findViewById(R.id.tv_category_manager).setOnClickListener(this);
        findViewById(R.id.tv_add_merchandise).setOnClickListener(this);

        categoryAdapter = new CategoryAdapter(categoryList);
        rvSideCategory.setAdapter(categoryAdapter);
        merchandiseAdapter = new MerchandiseAdapter(merchandiseList);
        rvMerchandise.setAdapter(merchandiseAdapter);
    }

    @Override
    protected void onAttachedToWindow() {
        // Adds nothing to the superclass. This view only posts to EventBus and never registers on
        // it.
        super.onAttachedToWindow();
    }

    /**
     * All observers are tied to the owner's lifecycle. Each call also adds a new shelf-event
     * observer, so repeated calls show each toast once per call.
     */
    public void setViewModel(AppCompatActivity owner, MerchandiseManagerViewModel viewModel){
        this.viewModel = viewModel;
        viewModel.getCategoryList().observe(owner, categoryObserver);
        viewModel.getMerchandiseList().observe(owner, merchandiseObserver);
        viewModel.getMerchandiseListNetworkEvent().observe(owner, statusObserver);
        // Unlike statusObserver, this observer does not filter on the pair's key. Any non-null
        // event produces a toast for its status.
        viewModel.getShelfNetworkEvent().observe(owner, new EventObserver<Pair<Integer, Resource<Merchandise>>>() {
            @Override
            public void onEvent(Pair<Integer, Resource<Merchandise>> event) {
                if (event == null){
                    return;
                }
                if (event.first == null || event.second == null){
                    return;
                }
                switch (event.second.status){
                    case LOADING:
                        ToastManager.getInstance().showToast("操作中...");
                        break;
                    case ERROR:
                        ToastManager.getInstance().showToast("操作失败");
                        break;
                    case SUCCESS:
                        ToastManager.getInstance().showToast("操作成功");
                        break;
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Adding merchandise opens the detail screen without an id, whereas the edit button passes
        // the item's id.
        switch (v.getId()){
            case R.id.tv_category_manager:
                CategoryManagerActivity.start(getContext());
                break;
            case R.id.tv_add_merchandise:
                MerchandiseDetailActivity.start(getContext());
                break;
        }
    }
}
