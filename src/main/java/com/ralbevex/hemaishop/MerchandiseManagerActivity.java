/*
 * Hosts the two goods-management pages in a ViewPager: page 0 is a MerchandisePageView that is
 * given this activity and the shared ViewModel, and page 1 is the category page inflated from its
 * layout. Two tab texts jump straight to a page, and a page-change listener keeps the tab
 * highlight matching the page after a swipe. The ViewModel is created in onCreate after initView
 * has set the adapter.
 */
package com.ralbevex.hemaishop;

import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dou361.dialogui.DialogUIUtils;
import com.ralbevex.Injection;
import com.ralbevex.ui.MerchandiseManagerViewModel;
import com.ralbevex.view.MerchandisePageView;

public class MerchandiseManagerActivity extends BaseActivity implements View.OnClickListener{

    private ViewPager vpManager;
    private TextView tvMerchandiseTab;
    private TextView tvCategoryTab;
    private MerchandiseManagerViewModel viewModel;

    /**
     * A null context does nothing.
     */
    public static void start(Context context) {
        if (context == null) {
            return;
        }
        context.startActivity(new Intent(context, MerchandiseManagerActivity.class));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchandise_manager);
        initView();
        // This instance is the one handed to the merchandise page in instantiateItem.
        viewModel = ViewModelProviders.of(this, Injection.provideMerchandiseManagerViewModelFactory(getApplication()))
                .get(MerchandiseManagerViewModel.class);
    }

    private void initView() {
        findViewById(R.id.iv_title_back).setOnClickListener(this);
        vpManager = findViewById(R.id.vp_manager);
        vpManager.setAdapter(new ViewPagerAdapter());
        // With only two pages, this keeps both pages alive while either is shown, so switching
        // tabs does not rebuild them.
        vpManager.setOffscreenPageLimit(2);
        DialogUIUtils.init(this);
        tvMerchandiseTab = findViewById(R.id.tv_merchandise_tab);
        tvCategoryTab = findViewById(R.id.tv_category_tab);
        // Passing false to setCurrentItem jumps to the page without a scroll animation.
        tvMerchandiseTab.setOnClickListener((v) -> {
            tvMerchandiseTab.setSelected(true);
            tvCategoryTab.setSelected(false);
            vpManager.setCurrentItem(0, false);
        });
        tvCategoryTab.setOnClickListener(v -> {
            tvMerchandiseTab.setSelected(false);
            tvCategoryTab.setSelected(true);
            vpManager.setCurrentItem(1, false);
        });
        // Starts with the merchandise tab highlighted, matching the pager's first page.
        tvMerchandiseTab.setSelected(true);
        // A swipe to the other page moves the tab highlight with it.
        vpManager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                tvMerchandiseTab.setSelected(position == 0);
                tvCategoryTab.setSelected(position == 1);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_title_back) {
            finish();
        }
    }

    public void startActivity(Activity from, Class<?> cls) {
        startActivity(from, cls, null);
    }

    /**
     * Launches cls from the given activity, adding extras only when a bundle is supplied; the
     * intent is started through this activity.
     */
    public void startActivity(Activity from,  Class<?> cls, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(from, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    /**
     * Builds the pages on demand; getCount fixes the pager at two pages.
     */
    private class ViewPagerAdapter extends PagerAdapter {

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View view;
            // The root of merchandise_page_view must be a MerchandisePageView, otherwise the cast
            // below throws.
            if (position == 0) {
                view = getLayoutInflater().inflate(R.layout.merchandise_page_view, container, false);
                ((MerchandisePageView) view).setViewModel(MerchandiseManagerActivity.this,
                        viewModel);
            } else {
                view = getLayoutInflater().inflate(R.layout.category_page_view, container, false);
            }
            // The adapter adds the page to the container itself and returns the view as its key,
            // which is why isViewFromObject compares by identity.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removes the same view that instantiateItem added and returned as the key.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

    }
}
