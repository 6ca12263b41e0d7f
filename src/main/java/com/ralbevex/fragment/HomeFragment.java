/*
 * Shows the merchant's goods in a RecyclerView with swipe-to-refresh and three action buttons.
 * onCreateView inflates the layout and wires the views. onStart and each swipe refresh call
 * getGoods, which requests goods for the stored merchant and, on the main thread, sets a new
 * HomeAdapter built from the returned list. That list is kept in goods. The edit button passes it
 * to EditShopActivity in a bundle, so before the first successful load it passes null. The
 * open-shop button stores its two-button dialog in the dialog field, and both dialog listeners
 * dismiss it through that field.
 */
package com.ralbevex.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dou361.dialogui.DialogUIUtils;
import com.google.gson.reflect.TypeToken;
import com.ralbevex.adapter.HomeAdapter;
import com.ralbevex.api.ApiResponse;
import com.ralbevex.api.IndexApi;
import com.ralbevex.bean.Dishes;
import com.ralbevex.bean.GoodsList;
import com.ralbevex.bean.Merchant;
import com.ralbevex.hemaishop.EditShopActivity;
import com.ralbevex.hemaishop.OnLiveActivity;
import com.ralbevex.hemaishop.R;
import com.ralbevex.hemaishop.UploadingActivity;
import com.ralbevex.manager.MerchantManager;
import com.ralbevex.repository.HMCallback;
import com.ralbevex.utils.AppExecutors;
import com.ralbevex.view.CustomDialog;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import okhttp3.Response;

public class HomeFragment extends BaseFragment implements View.OnClickListener {

    private View view;
    private RecyclerView recycler;
    private SwipeRefreshLayout swipe;
    private List<Dishes> goods;
    private CustomDialog dialog;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The layout is inflated without a parent. The returned view is kept in view so that
        // initView can look up the child views.
        view = LayoutInflater.from(getActivity()).inflate(R.layout.fragmen_home, null);
        initView();
        return view;
    }

    private void initView() {
        view.findViewById(R.id.tv_fragment_home_business).setOnClickListener(this);
        view.findViewById(R.id.tv_fragment_home_uploading).setOnClickListener(this);
        view.findViewById(R.id.tv_fragment_home_edit).setOnClickListener(this);

        recycler = view.findViewById(R.id.recycler_fragment_home);
        swipe = view.findViewById(R.id.srl_fragment_home);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());

        recycler.setLayoutManager(linearLayoutManager);

        // This runs from onCreateView, before onStart first calls getGoods, whose callbacks show
        // toasts through DialogUIUtils.
        DialogUIUtils.init(getContext());

        initSwipe();

    }

    @Override
    public void onStart() {
        super.onStart();
        // The goods list is fetched again every time the fragment starts, not just once.
        getGoods();
    }

    /**
     * 滑动刷新
     */
    private void initSwipe() {
        //指定刷新时动画的颜色
        swipe.setColorSchemeResources(R.color.main, R.color.colorPrimary, R.color.colorAccent);
        //指定刷新触发时回调接口
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //若SwipeRefreshLayout处于刷新状态，请求网络数据
                if (swipe.isRefreshing()) {
                    //延迟2秒后重新获取商品
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getGoods();
                            //调用setRefreshing(false)方法,  取消SwipeRefreshLayout加载动画
                            swipe.setRefreshing(false);
                        }
                    }, 2000);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_fragment_home_business:
                // The dialog is kept in a field because sureListener and cancelListener dismiss it
                // from there.
                dialog = showTwoDialog(getActivity(), "营业", "您的店铺已开张，请做好接单准备！", "开门营业", "暂不营业", sureListener, cancelListener);
                break;
            case R.id.tv_fragment_home_uploading:
                startActivity(getActivity(), UploadingActivity.class);
                break;
            case R.id.tv_fragment_home_edit:
                Bundle bundle = new Bundle();
                // goods is put under the key "list" and is still null if no load has succeeded
                // yet.
                bundle.putSerializable("list", (Serializable) goods);
                startActivity(getActivity(), EditShopActivity.class, bundle);
                break;
        }

    }

    /**
     * Confirming opens OnLiveActivity and then dismisses the dialog stored by onClick.
     */
    View.OnClickListener sureListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startActivity(getActivity(), OnLiveActivity.class);
            dialog.dismiss();
        }
    };

    View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dialog.dismiss();
        }
    };

    /**
     * 获取全部商品
     */
    private void getGoods() {
        // The merchant is read from MerchantManager again on every load.
        Merchant merchant = MerchantManager.getInstance().loadMerchant();
        IndexApi.getListGoods(merchant, 0, "", 1, 1000, new HMCallback() {
            @Override
            public void onFailure(IOException e) {
                // The failure callback is moved to the main thread before it shows the toast.
                AppExecutors.getInstance().mainThread(() -> DialogUIUtils.showToast("网络不给力"));
            }

            @Override
            public void onResponse(Response httpResponse) {
                // The raw response arrives on the network thread: it is parsed here and handled on
                // the main thread.
                String json;
                try {
                    // If reading the body fails, json becomes the empty string, which is still
                    // passed to ApiResponse.parse.
                    json = httpResponse.body().string();
                } catch (IOException e) {
                    json = "";
                }
                ApiResponse<GoodsList> response = ApiResponse.parse(json, new TypeToken<GoodsList>() {
                });
                AppExecutors.getInstance().mainThread(() -> {
                // Two checks must pass: a transport ret of 200 and then a business code of 0. If
                // either fails, its message is shown and the current adapter is left unchanged.
                if (response.getRet() != 200) {
                    DialogUIUtils.showToast(response.getMsg());
                    return;
                }

                if (response.getData().getCode() != 0) {
                    DialogUIUtils.showToast(response.getData().getMsg());
                    return;
                }

                goods = response.getData().getInfo().getList();

                // Each successful load replaces the adapter with a new one over the fresh list
                // instead of updating the old one.
                HomeAdapter adapter = new HomeAdapter(goods, getActivity());
                recycler.setAdapter(adapter);

                adapter.notifyDataSetChanged();
                });
            }
        });
    }
}
