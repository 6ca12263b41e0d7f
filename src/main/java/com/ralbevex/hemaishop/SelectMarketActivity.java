/*
 * Shows a two-column staggered grid of markets from UserApi.getListMarket and returns the tapped
 * one to the caller. onCreate sets up the layout, and initView wires the title bar and then starts
 * the request at once. The adapter is created only inside the success callback, so the grid stays
 * empty until a good response arrives. A tap puts the chosen ItemMarket into the result intent as
 * a Serializable extra under "Market", sets RESULT_OK and finishes, so a caller must start this
 * screen for a result to read it.
 */
package com.ralbevex.hemaishop;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.TextView;

import com.ralbevex.adapter.MarketAdapter;
import com.ralbevex.api.ApiCallback;
import com.ralbevex.api.ApiResponse;
import com.ralbevex.api.UserApi;
import com.ralbevex.bean.ItemMarket;
import com.ralbevex.manager.ToastManager;

import java.io.IOException;
import java.util.List;

public class SelectMarketActivity extends BaseActivity implements View.OnClickListener {

    private RecyclerView recycle;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_market);
        initView();
    }

    private void initView() {
        TextView tvTitle = findViewById(R.id.tv_title);
        findViewById(R.id.iv_title_back).setOnClickListener(this);
        recycle = findViewById(R.id.recycle_market);
        tvTitle.setText("选择菜场");
        // Two spans in vertical orientation: items fill two columns and the list scrolls downward.
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager (
                2, StaggeredGridLayoutManager.VERTICAL);
        recycle.setLayoutManager( staggeredGridLayoutManager );

        initHttp();
    }

    private void initHttp() {
        UserApi.getListMarket(new ApiCallback<List<ItemMarket>>() {
            @Override
            public void onFailure(IOException e) {
                ToastManager.getInstance().showToast("网络不给力");
            }

            @Override
            public void onResponse(ApiResponse<List<ItemMarket>> response) {
                // There are two levels of checks. ret must be 200, then data.code must be 0, and
                // each failing level toasts its own message field.
                if (response.getRet() == 200) {
                    if (response.getData().getCode() == 0) {
                        final List<ItemMarket> list = response.getData().getInfo();
                        // A new adapter is built for each successful response instead of updating
                        // an existing one.
                        MarketAdapter adapter = new MarketAdapter(list, SelectMarketActivity.this);
                        recycle.setAdapter(adapter);
                        adapter.setOnItemClickListener(new MarketAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(View v, int position) {
                               Intent intent = new Intent();
                               Bundle bundle = new Bundle();
                                 // The position indexes the same list instance that was handed to
                                 // the adapter, which is why that list is captured as final.
                                 bundle.putSerializable("Market", list.get(position));
                               intent.putExtras(bundle);
                                setResult(RESULT_OK,intent);
                                finish();
                            }
                        })  ;
                    } else {
                        ToastManager.getInstance().showToast(response.getData().getMsg());
                    }
                } else {
                    ToastManager.getInstance().showToast(response.getMsg());
                }

            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the back arrow is registered with this listener, so any other id does nothing.
        int id= v.getId();
        if (id == R.id.iv_title_back) {
            finish();

        }
    }

}
