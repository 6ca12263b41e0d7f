/*
 * Lists the merchant's payout accounts, split into bank cards and Alipay accounts, and lets the
 * user delete one, apply editShopBank to one, pick one for a caller, or open the add screen. Every
 * reload goes through initHttp. It fetches all accounts for pid and hands them to sorting, which
 * appends them into the banks and alipays lists and rebuilds the adapter on whichever list the
 * type flag selects. Because sorting only appends, each caller clears both lists before calling
 * initHttp. initView must run before onStart, because the first fetch in onStart uses the lists
 * and pid that initView sets.
 */
package com.ralbevex.hemaishop;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralbevex.adapter.AccountListAdapter;
import com.ralbevex.api.ApiCallback;
import com.ralbevex.api.ApiResponse;
import com.ralbevex.api.BankApi;
import com.ralbevex.bean.Bank;
import com.ralbevex.bean.Merchant;
import com.ralbevex.event.DeleteBankEvent;
import com.ralbevex.event.SetDefaultBankEvent;
import com.ralbevex.manager.MerchantManager;
import com.ralbevex.manager.ToastManager;
import com.ralbevex.view.CustomDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class AccountListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private TextView bank, alipay;
    /**
     * Underlines under the two tabs; onClick shows one and hides the other to mark the tab that
     * type selects.
     */
    private ImageView iv_bankLine, iv_alipayLine;

    private PullToRefreshListView plv;
    private boolean type = true;//用来判断加载的是哪个列表 true 银行卡
    private String pid; //商家ID
    /**
     * Accounts whose type is "1"; only sorting fills it, and callers empty it before each fetch.
     */
    private List<Bank> banks;
    /**
     * Accounts whose type is "2", kept in step with banks by the same clear-then-fetch pattern.
     */
    private List<Bank> alipays;
    /**
     * Delete confirmation dialog, created on each delete tap and dismissed by its cancel button or
     * after a successful delete.
     */
    private CustomDialog dialog;
    private String activity; //用来判断是从哪个页面进入该页面

    /**
     * Accounts with a type other than "1" or "2" are dropped. Example: fetched types "1", "2", "1"
     * give two bank entries and one Alipay entry, so the adapter shows 2 rows while type is true
     * and 1 row otherwise.
     */
    private void sorting(List<Bank> banks) {
        for (int i = 0; i < banks.size(); i++) {
            Bank bank = banks.get(i);
            if (bank.getType().equals("1")) {
                this.banks.add(bank);
            } else if (bank.getType().equals("2")) {
                this.alipays.add(bank);
            }
        }

        // The adapter and the row listener below share this same list object, so a row index i
        // addresses the entry shown in that row.
        List<Bank> shown = type ? this.banks : alipays;
        // A fresh adapter is built on every fetch, replacing the previous adapter and its row
        // listener.
        accountAdapter = new AccountListAdapter(shown, this);
        plv.setAdapter(accountAdapter);
        accountAdapter.notifyDataSetChanged();

        // Row actions: "delete" asks for confirmation before deleting, and "select" calls
        // editShopBank for that row. The index i refers to the list shown.
        accountAdapter.setItemOnClickListener((s, view, i) -> {
            if (s.equals("delete")) {
                // The dialog is held in a field so that deleteAccount can dismiss it once the
                // server confirms the deletion.
                dialog = showTwoDialog(AccountListActivity.this, "删除账户", "删除后将不可恢复，是否确认删除？", "删除", "取消", v ->
                        deleteAccount(shown.get(i).getId()), v -> {
                    dialog.dismiss();
                });
            } else if (s.equals("select")) {
                editShopBank(shown.get(i), "1");
            }
        });

    }

    /**
     * Current adapter, reassigned by each sorting call.
     */
    private AccountListAdapter accountAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_list);
        initView();
    }

    private void initView() {
        findViewById(R.id.iv_title_back).setOnClickListener(this);
        TextView tvTitle = findViewById(R.id.tv_title);
        TextView tvRight = findViewById(R.id.tv_title_right);
        bank = findViewById(R.id.tv_account_bank);
        alipay = findViewById(R.id.tv_account_alipay);
        iv_bankLine = findViewById(R.id.iv_account_bank_line);
        iv_alipayLine = findViewById(R.id.iv_account_alipay_line);
        plv = findViewById(R.id.plv_account);
        // Sets up pull-to-refresh on plv; its callbacks use banks and alipays, which are created
        // later in initView but are only touched once the user pulls.
        listRefresh();

        bank.setOnClickListener(this);
        alipay.setOnClickListener(this);
        tvRight.setVisibility(View.VISIBLE);
        tvRight.setText("添加");
        tvRight.setOnClickListener(this);

        tvTitle.setText("账户信息");

        // loadMerchant must return a merchant here, because getPid is called on it directly and
        // pid is reused by every initHttp call.
        Merchant merchant = MerchantManager.getInstance().loadMerchant();
        // Caller tag read by onItemClick to decide whether a tap returns the account.
        activity = getIntent().getStringExtra("activity");

        pid = merchant.getPid();
        banks = new ArrayList<>();
        alipays = new ArrayList<>();
        plv.setOnItemClickListener(this);
    }

    private void listRefresh() {
        //设置刷新
        ILoadingLayout layoutProxy = plv.getLoadingLayoutProxy();
        layoutProxy.setPullLabel("使劲拉...");
        layoutProxy.setRefreshingLabel("正在刷新...");
        layoutProxy.setReleaseLabel("放开手让我走...");
        // BOTH enables pulling from the top and from the bottom; both directions reload the whole
        // list rather than fetching a next page.
        plv.setMode(PullToRefreshBase.Mode.BOTH);
        plv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                //下拉刷新
                String lableTime = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                // Stamps the loading header with the current date and time in abbreviated form
                // before reloading.
                layoutProxy.setLastUpdatedLabel(lableTime);
                banks.clear();
                alipays.clear();
                initHttp();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                //上拉加载
                banks.clear();
                alipays.clear();
                initHttp();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refetches every time the screen starts, so returning from AddAccountActivity shows the
        // new account; the lists are cleared first because sorting appends.
        banks.clear();
        alipays.clear();
        initHttp();
    }

    /**
     * Sends the row's account id with the given type string; the row listener passes "1". Success
     * posts SetDefaultBankEvent on the default EventBus, then refetches the list.
     */
    private void editShopBank(Bank bank, String type) {
        BankApi.editShopBank(bank.getId(), type, new ApiCallback<Boolean>() {
            @Override
            public void onFailure(IOException e) {
                ToastManager.getInstance().showToast("网络不给力");
            }

            @Override
            public void onResponse(ApiResponse<Boolean> response) {
                // Two checks apply: the outer ret must be 200, then the inner code must be 0.
                // Either failure shows the server message and leaves the list unchanged.
                if (response.getRet() != 200) {
                    ToastManager.getInstance().showToast(response.getMsg());
                    return;
                }
                if (response.getData().getCode() != 0) {
                    ToastManager.getInstance().showToast(response.getData().getMsg());
                    return;
                }

                EventBus.getDefault().post(new SetDefaultBankEvent());
                banks.clear();
                alipays.clear();
                initHttp();
                ToastManager.getInstance().showToast("设置成功！");
            }
        });
    }

    /**
     * Deletes by id. On a network or server error the confirmation dialog stays open. On success
     * it posts DeleteBankEvent carrying the id, closes the dialog and refetches.
     */
    private void deleteAccount(String id) {
        BankApi.delShopBank(id, new ApiCallback<Boolean>() {
            @Override
            public void onFailure(IOException e) {
                ToastManager.getInstance().showToast("网络不给力");
            }

            @Override
            public void onResponse(ApiResponse<Boolean> response) {
                if (response.getRet() != 200) {
                    ToastManager.getInstance().showToast(response.getMsg());
                    return;
                }
                if (response.getData().getCode() != 0) {
                    ToastManager.getInstance().showToast(response.getData().getMsg());
                    return;
                }

                EventBus.getDefault().post(new DeleteBankEvent(id));
                dialog.dismiss();
                banks.clear();
                alipays.clear();
                initHttp();
            }
        });
    }

    /**
     * Fetches all accounts of merchant pid; sorting reads the type flag when the response arrives
     * to pick the visible list.
     */
    private void initHttp() {
        BankApi.getShopBank(pid, new ApiCallback<List<Bank>>() {
            @Override
            public void onFailure(IOException e) {
                // Refresh completion is signalled first on both paths, so the pull indicator stops
                // even when the request fails.
                plv.onRefreshComplete();
                ToastManager.getInstance().showToast("网络不给力");
            }

            @Override
            public void onResponse(ApiResponse<List<Bank>> response) {
                plv.onRefreshComplete();
                if (response.getRet() != 200) {
                    ToastManager.getInstance().showToast(response.getMsg());
                    return;
                }
                if (response.getData().getCode() != 0) {
                    ToastManager.getInstance().showToast(response.getData().getMsg());
                    return;
                }
                // This local shadows the banks field; it holds the raw mixed list that sorting
                // splits.
                List<Bank> banks = response.getData().getInfo();
                sorting(banks);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_title_back:
                finish();
                break;
            // Switching tabs sets type and refetches from the server instead of reusing the lists
            // already split.
            case R.id.tv_account_bank:
                type = true;
                iv_bankLine.setVisibility(View.VISIBLE);
                iv_alipayLine.setVisibility(View.INVISIBLE);
                banks.clear();
                alipays.clear();
                initHttp();
                break;
            case R.id.tv_account_alipay:
                type = false;
                iv_alipayLine.setVisibility(View.VISIBLE);
                iv_bankLine.setVisibility(View.INVISIBLE);
                banks.clear();
                alipays.clear();
                initHttp();
                break;
            case R.id.tv_title_right:
                // Opens AddAccountActivity; the new account appears through the refetch in onStart
                // when this screen comes back.
                Bundle bundle = new Bundle();
                bundle.putBoolean("selet", false); //参数false 添加的账户会被设置成默认
                startActivity(AddAccountActivity.class, bundle);
                break;

        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // A tap picks an account only when the launcher passed activity "depositActivity";
        // otherwise taps do nothing.
        if (activity.equals("depositActivity")) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // Positions are taken as one past the list index, so tapping position 1 returns entry
            // 0 of the list that type selects.
            bundle.putSerializable("bank", (type ? banks : alipays).get(i - 1));
            intent.putExtras(bundle);
            // The caller receives result code 113, with the chosen Bank under the key "bank".
            setResult(113, intent);
            finish();
        }
    }

}
