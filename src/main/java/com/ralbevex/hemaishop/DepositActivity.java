/*
 * Lets the merchant request a withdrawal of balance to a chosen account after an SMS code check.
 * onCreate registers for EventBus events, and initView starts two independent requests. One logs
 * in again with the stored merchant credentials to read the current balance; the other fetches the
 * account list, from which showSelectedBank picks the account to use. The send button checks the
 * account, the amount, the code, the 100 minimum and the balance before withdraw posts the
 * request, and on success a dialog whose confirm button closes the screen. Account changes come
 * back through onActivityResult and the delete/default events, and onDestroy unregisters from
 * EventBus.
 */
package com.ralbevex.hemaishop;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralbevex.api.ApiCallback;
import com.ralbevex.api.ApiResponse;
import com.ralbevex.api.BankApi;
import com.ralbevex.api.UserApi;
import com.ralbevex.api.WithdrawApi;
import com.ralbevex.bean.Bank;
import com.ralbevex.bean.Merchant;
import com.ralbevex.event.DeleteBankEvent;
import com.ralbevex.event.SetDefaultBankEvent;
import com.ralbevex.manager.MerchantManager;
import com.ralbevex.manager.ToastManager;
import com.ralbevex.utils.CountDownTimerUtils;
import com.ralbevex.utils.InputFilters;
import com.ralbevex.utils.PhoneUtils;
import com.ralbevex.view.CustomDialog;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * @describe 申请提现
 */

public class DepositActivity extends BaseActivity implements View.OnClickListener {

    private TextView add;
    private RelativeLayout rlShow;
    private TextView bankName;
    private TextView bankCode;
    private TextView getCode;
    private CountDownTimerUtils timer;
    /**
     * Latest account list from the server; onDeleteBank edits it in place so a fallback account
     * can be picked without reloading.
     */
    private List<Bank> banks;
    /**
     * Account the withdrawal goes to; while it is null the send button refuses to proceed.
     */
    private Bank selectedBank;
    /**
     * Set only by a successful login response; until then it stays null, and every send attempt
     * reports insufficient balance.
     */
    private BigDecimal balance;
    private String pid;
    private EditText money;
    private EditText phone;
    private EditText code;
    /**
     * Request code for the account list; its reply is accepted only when the result code is 113.
     */
    private static final int REQUEST_CODE_CHANGE_BANK = 1001;
    private CustomDialog dialog;
    /**
     * Used by the success dialog: closing it also ends this screen, since the request has already
     * been submitted.
     */
    View.OnClickListener confirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dialog.dismiss();
            DepositActivity.this.finish();
        }
    };

    /**
     * Picks the first account, then lets any account with state "1" replace it, so the last such
     * account wins: states "0","1","0","1" select the fourth. An empty or null list shows the
     * add-account link instead.
     */
    private void showSelectedBank(List<Bank> list) {
        if (list == null || list.isEmpty()) {
            add.setVisibility(View.VISIBLE);
            rlShow.setVisibility(View.GONE);
        } else {
            add.setVisibility(View.GONE);
            rlShow.setVisibility(View.VISIBLE);
            rlShow.setOnClickListener(this);
            if (list.size() > 0) {
                selectedBank = list.get(0);
                // Every account gets the same fixed label; only the account number shown differs.
                bankName.setText("支付宝");
                bankCode.setText(selectedBank.getBank());
            }
            for (int i = 0; i < list.size(); i++) {
                Bank bank = list.get(i);
                if ("1".equals(bank.getState())) {
                    selectedBank = bank;
                    bankName.setText("支付宝");
                    bankCode.setText(bank.getBank());
                }
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy; because of the subscriber thread mode, the
        // delete and default-account events arrive on the main thread.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_deposit);
        initView();
    }

    private void initView() {
        TextView tv_title = findViewById(R.id.tv_title);
        findViewById(R.id.iv_title_back).setOnClickListener(this);
        add = findViewById(R.id.tv_deposit_add);
        getCode = findViewById(R.id.tv_deposit_getcode);
        money = findViewById(R.id.et_deposit_money);
        phone = findViewById(R.id.et_deposit_phone);
        code = findViewById(R.id.et_deposit_code);
        rlShow = findViewById(R.id.rl_deposit_show);
        bankName = findViewById(R.id.tv_deposit_bank_name);
        bankCode = findViewById(R.id.tv_deposit_bank_code);
        findViewById(R.id.btn_deposit_send).setOnClickListener(this);
        add.setOnClickListener(this);
        getCode.setOnClickListener(this);

        tv_title.setText("申请提现");
        Merchant merchant = MerchantManager.getInstance().loadMerchant();
        pid = merchant.getPid();
        // Its callback fills balance asynchronously, so a send pressed before it returns fails the
        // balance check.
        login(merchant.getPhone(), merchant.getPassword(), merchant.getDevice_number());
        // The phone field is fixed to the merchant's own number, so the code request goes to that
        // number.
        phone.setEnabled(false);
        phone.setText(merchant.getPhone());
        money.setFilters(new InputFilter[]{InputFilters.CurrencyFilter});
        initHttp();
    }

    private void initHttp() {
        // Also called again on SetDefaultBankEvent, which lets showSelectedBank pick the new
        // default.
        BankApi.getShopBank(pid, new ApiCallback<List<Bank>>() {
            @Override
            public void onFailure(IOException e) {
                ToastManager.getInstance().showToast("网络不给力");
            }

            @Override
            public void onResponse(ApiResponse<List<Bank>> response) {
                if (response.getRet() == 200) {
                    if (response.getData().getCode() == 0) {
                        banks = response.getData().getInfo();
                        showSelectedBank(banks);
                    } else {
                        ToastManager.getInstance().showToast(response.getData().getMsg());
                    }
                } else {
                    ToastManager.getInstance().showToast(response.getMsg());
                }
            }
        });
    }

    //提现获取余额信息需要用到登录接口来获取余额信息
    private void login(String phone, final String password, String device_code) {
        UserApi.login(phone, password, device_code, new ApiCallback<Merchant>() {
            @Override
            public void onFailure(IOException e) {
                ToastManager.getInstance().showToast("网络不给力");
            }

            @Override
            public void onResponse(ApiResponse<Merchant> response) {
                if (200 == response.getRet()) {
                    if (response.getData().getCode() == 0) {
                        if (response.getData().getInfo() != null) {
                            Merchant merchant = response.getData().getInfo();
                            // The password is put back before saving, so the stored merchant still
                            // carries the password that initView reads on later visits.
                            merchant.setPassword(password);
                            MerchantManager.getInstance().saveMerchant(merchant);
                            merchant.setPassword(password);
                            String balanceText = merchant.getBalance();
                            //防空关键代码
                            if (balanceText != null && !balanceText.equals("null") && !balanceText.equals("")) {
                                balance = new BigDecimal(balanceText);//balance是在这里初始化的
                            } else {
                                balance = BigDecimal.valueOf(0.00);
                            }
                        } else {
                            ToastManager.getInstance().showToast("未获取到余额信息，请稍后再试");
                        }
                    } else {
                        ToastManager.getInstance().showToast(response.getData().getMsg());
                    }
                } else {
                    ToastManager.getInstance().showToast(response.getMsg());
                }
            }
        });
    }

    private void getHttpCode() {
        // A new timer is built for each request and started only after the server accepts the
        // request.
        timer = new CountDownTimerUtils(getCode, 60000, 1000, this);
        UserApi.postYzm(phone.getText().toString().trim(), new ApiCallback<String>() {
            @Override
            public void onFailure(IOException e) {
                ToastManager.getInstance().showToast("网络不给力");
            }

            @Override
            public void onResponse(ApiResponse<String> response) {
                if (200 == response.getRet()) {
                    if (response.getData().getCode() == 0) {
                        timer.start();
                        ToastManager.getInstance().showToast("发送成功");
                    } else {
                        ToastManager.getInstance().showToast(response.getData().getMsg());
                    }
                } else {
                    ToastManager.getInstance().showToast(response.getMsg());
                }
            }
        });
    }

    private void withdraw() {
        // selectedBank is non-null here because the send branch checks it first; the amount, phone
        // and code are sent as trimmed text.
        WithdrawApi.addWithdraw(pid, selectedBank.getId(), money.getText().toString().trim(), phone.getText().toString().trim(),
                code.getText().toString().trim(), new ApiCallback<Integer>() {
                    @Override
                    public void onFailure(IOException e) {
                        ToastManager.getInstance().showToast("网络不给力");
                    }

                    @Override
                    public void onResponse(ApiResponse<Integer> response) {
                        if (200 == response.getRet()) {
                            if (response.getData().getCode() == 0) {
                                dialog = showSingleDialog(DepositActivity.this, "提交申请", "您的提现申请已接收，请注意查收！",
                                        "知道了", confirmListener);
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
        switch (v.getId()) {
            case R.id.iv_title_back:
                finish();
                break;
            case R.id.tv_deposit_add:
                Bundle bundle1 = new Bundle();
                bundle1.putBoolean("selet", true);
                startActivity(AddAccountActivity.class, bundle1);
                break;
            case R.id.rl_deposit_show:
                Bundle bundle2 = new Bundle();
                bundle2.putString("activity", "depositActivity");
                // The chosen account comes back in onActivityResult under
                // REQUEST_CODE_CHANGE_BANK.
                startActivityForResult(AccountListActivity.class, bundle2, REQUEST_CODE_CHANGE_BANK);
                break;
            case R.id.tv_deposit_getcode:
                // Emptiness is checked before the mobile-number format, so each case gets its own
                // message.
                if (TextUtils.isEmpty(phone.getText().toString().trim())) {
                    ToastManager.getInstance().showToast("手机号不能为空！");
                } else {
                    if (!PhoneUtils.isMobile(phone.getText().toString().trim())) {
                        ToastManager.getInstance().showToast("手机号码不合法，请重新输入");
                    } else {
                        getHttpCode();
                    }
                }
                break;
            case R.id.btn_deposit_send:
                // Trace: 99.99 is below 100 and rejected, while 100 itself passes. With a balance
                // of 150, an amount of 200 is refused as insufficient and 150 goes through. A zero
                // or missing balance is refused whatever the amount.
                BigDecimal minAmount = new BigDecimal(100);
                if (selectedBank != null) {
                    // Empty fields are caught before parsing, since new BigDecimal throws on an
                    // empty string.
                    if (TextUtils.isEmpty(money.getText().toString())) {
                        ToastManager.getInstance().showToast("提现金额不能为空！");
                    } else if (TextUtils.isEmpty(code.getText().toString().trim())) {
                        ToastManager.getInstance().showToast("验证码不能为空！");
                    } else {
                        BigDecimal amount = new BigDecimal(money.getText().toString());
                        if (amount.compareTo(minAmount) == -1) {
                            ToastManager.getInstance().showToast("提现金额应大于100！");
                        } else if (balance == null || balance.compareTo(BigDecimal.ZERO) == 0 || balance.compareTo(amount) == -1) {
                            ToastManager.getInstance().showToast("您的账户余额不足");
                        } else {
                            withdraw();
                        }
                    }
                } else {
                    ToastManager.getInstance().showToast("请选择银行卡！");
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result code of 113 with a data intent replaces the selection with the returned
        // "bank" extra.
        if (requestCode == REQUEST_CODE_CHANGE_BANK && resultCode == 113) {
            if (data != null) {
                selectedBank = (Bank) data.getSerializableExtra("bank");
                bankName.setText("支付宝");
                bankCode.setText(selectedBank.getBank());
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteBank(DeleteBankEvent event) {
        // Order matters: the account is removed from banks first, so the fallback to banks.get(0)
        // cannot pick the deleted one.
        if (event != null) {
            removeBank(event.getId());
            if (selectedBank != null && Objects.equals(event.getId(), selectedBank.getId())) {
                selectedBank = null;
            }
            // Deleting a different account keeps the current selection; only losing the selected
            // one falls back to the first remaining account.
            if (selectedBank == null && banks != null && banks.size() > 0) {
                selectedBank = banks.get(0);
                bankName.setText("支付宝");
                bankCode.setText(selectedBank.getBank());
            }
            // With no account left, the add link comes back and the account row is hidden.
            if (selectedBank == null) {
                add.setVisibility(View.VISIBLE);
                rlShow.setVisibility(View.GONE);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSetDefaultBank(SetDefaultBankEvent event) {
        // Refetches the whole list instead of updating it locally, so the server's state "1"
        // marker decides the new selection.
        initHttp();
    }

    /**
     * Removes only the first account with a matching id and stops there; returning right away
     * keeps the index loop from running on over the shifted list.
     */
    private void removeBank(String id) {
        if (banks != null) {
            for (int i = 0; i < banks.size(); i++) {
                if (Objects.equals(id, banks.get(i).getId())) {
                    banks.remove(i);
                    return;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this, EventBus would keep a reference to the finished activity and still deliver
        // events to it.
        EventBus.getDefault().unregister(this);
    }
}
