/*
 * Form screen for adding either a bank card or an Alipay account to the merchant identified by
 * sId, with two tabs that swap which form panel is visible. Each form carries a 0/1 default flag
 * that the user toggles by tapping its label, and the flag is sent to the server as the string "0"
 * or "1". The bank name field is filled by launching BankNameActivity and reading its result in
 * onActivityResult. Both submit paths validate input, call BankApi, and finish the activity on
 * success; the Alipay path also posts SetDefaultBankEvent when its flag is 1.
 */
package com.ralbevex.hemaishop;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralbevex.api.ApiCallback;
import com.ralbevex.api.ApiResponse;
import com.ralbevex.api.BankApi;
import com.ralbevex.api.Null;
import com.ralbevex.bean.Market;
import com.ralbevex.event.SetDefaultBankEvent;
import com.ralbevex.manager.MerchantManager;
import com.ralbevex.manager.ToastManager;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

public class AddAccountActivity extends BaseActivity implements View.OnClickListener {
    private TextView bankDefault, alipay_default;
    private ImageView iv_bankLine, iv_alipayLine;
    private ScrollView scrollBank;
    private LinearLayout llAlipay;
    /**
     * Bank form inputs plus the Alipay account input; every value is trimmed before it is checked
     * and sent.
     */
    private EditText bankUserName, bankSelect, bankCard, bankDeposit, alipayUser;
    /**
     * Merchant id, loaded once in initView and sent with both add requests.
     */
    private String sId;
    private int bankAsDefault = 0; // 1 设为默认账户   0 不设为默认账户
    /**
     * Uses the same 0/1 meaning as bankAsDefault, but for the Alipay form.
     */
    private int alipayAsDefault = 0;
    /**
     * Request code for the bank-name picker; onActivityResult handles a result only when both this
     * code and result code 111 match.
     */
    private static final int REQUEST_CODE_BANK = 1110;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_account);
        initView();
    }

    private void initView() {
        TextView title = findViewById(R.id.tv_title);
        findViewById(R.id.tv_add_bank).setOnClickListener(this);
        findViewById(R.id.tv_add_alipay).setOnClickListener(this);
        findViewById(R.id.iv_title_back).setOnClickListener(this);
        iv_bankLine = findViewById(R.id.iv_add_bank_line);
        iv_alipayLine = findViewById(R.id.iv_add_alipay_line);
        bankDefault = findViewById(R.id.tv_add_bank_default);
        scrollBank = findViewById(R.id.scroll_add_bank);
        llAlipay = findViewById(R.id.ll_add_alipay);
        bankUserName = findViewById(R.id.et_add_bank_name);
        bankSelect = findViewById(R.id.et_add_bank_select);
        bankCard = findViewById(R.id.et_add_bank_card_code);
        bankDeposit = findViewById(R.id.et_add_bank_deposit);
        findViewById(R.id.iv_add_bank_more).setOnClickListener(this);
        findViewById(R.id.btn_add_bank_send).setOnClickListener(this);
        bankDefault.setOnClickListener(this);
        alipay_default = findViewById(R.id.tv_add_alipay_default);
        alipayUser = findViewById(R.id.et_add_alipay_user);
        findViewById(R.id.btn_add_alipay_send).setOnClickListener(this);
        alipay_default.setOnClickListener(this);

        title.setText("添加账户");

        // loadMerchant must return a merchant here, because getPid is called on it directly.
        sId = MerchantManager.getInstance().loadMerchant().getPid();
        // A missing extra reads as false, so without it both flags are set to 1 before initDefault
        // runs.
        Boolean b = getIntent().getBooleanExtra("selet", false);
        if (b) {
            bankAsDefault = 0;
            alipayAsDefault = 0;
        } else {
            bankAsDefault = 1;
            alipayAsDefault = 1;
        }

        // initDefault toggles alipayAsDefault and draws the matching icon, so this call sets the
        // Alipay checkbox icon on entry.
        initDefault();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Bank tab: shows the bank scroll panel, hides the Alipay panel entirely with GONE,
            // and moves the underline to this tab.
            case R.id.tv_add_bank:
                iv_bankLine.setVisibility(View.VISIBLE);
                iv_alipayLine.setVisibility(View.INVISIBLE);
                scrollBank.setVisibility(View.VISIBLE);
                llAlipay.setVisibility(View.GONE);
                break;
            case R.id.tv_add_alipay:
                iv_alipayLine.setVisibility(View.VISIBLE);
                iv_bankLine.setVisibility(View.INVISIBLE);
                llAlipay.setVisibility(View.VISIBLE);
                scrollBank.setVisibility(View.GONE);
                break;
            case R.id.iv_title_back:
                finish();
                break;
            case R.id.tv_add_bank_default:
                // Toggles the flag between 0 and 1 and swaps the icon: all_select_pre while it is
                // 1, all_select while it is 0.
                if (bankAsDefault == 0) {
                    bankAsDefault = 1;
                    Drawable left = getResources().getDrawable(R.drawable.all_select_pre);
                    // setCompoundDrawables draws with the drawable's existing bounds, so the
                    // bounds are first set to its minimum size; without them the icon would not
                    // show.
                    left.setBounds(0, 0, left.getMinimumWidth(), left.getMinimumHeight());
                    bankDefault.setCompoundDrawables(left, null, null, null);
                } else if (bankAsDefault == 1) {
                    bankAsDefault = 0;
                    Drawable left = getResources().getDrawable(R.drawable.all_select);
                    left.setBounds(0, 0, left.getMinimumWidth(), left.getMinimumHeight());
                    bankDefault.setCompoundDrawables(left, null, null, null);
                }
                break;
            case R.id.iv_add_bank_more:
                // The result arrives in onActivityResult, which writes the picked bank name into
                // bankSelect.
                startActivityForResult(BankNameActivity.class, REQUEST_CODE_BANK);
                break;
            case R.id.btn_add_bank_send:
                // Fields are checked in form order and only the first empty one is reported; input
                // made only of whitespace counts as empty.
                if (TextUtils.isEmpty(bankUserName.getText().toString().trim())) {
                    ToastManager.getInstance().showToast("持卡人姓名不能为空！");
                } else if (TextUtils.isEmpty(bankSelect.getText().toString().trim())) {
                    ToastManager.getInstance().showToast("银行卡不能为空！");
                } else if (TextUtils.isEmpty(bankCard.getText().toString().trim())) {
                    ToastManager.getInstance().showToast("卡号不能为空！");
                } else if (TextUtils.isEmpty(bankDeposit.getText().toString().trim())) {
                    ToastManager.getInstance().showToast("开户行不能为空！");
                } else {
                    // Sends the four trimmed values and bankAsDefault as "0" or "1". Success shows
                    // a toast and finishes; errors only show a toast and leave the form filled for
                    // another try.
                    BankApi.addBank(sId, bankUserName.getText().toString().trim(), bankSelect.getText().toString().trim(),
                            bankCard.getText().toString().trim(), bankDeposit.getText().toString().trim(), String.valueOf(bankAsDefault), new ApiCallback<Null>() {
                                @Override
                                public void onFailure(IOException e) {
                                    ToastManager.getInstance().showToast("网络不给力");
                                }

                                @Override
                                public void onResponse(ApiResponse<Null> response) {
                                    // ret must be 200 and the inner code must be 0; otherwise the
                                    // server message is shown.
                                    if (response.getRet() != 200) {
                                        ToastManager.getInstance().showToast(response.getMsg());
                                        return;
                                    }
                                    if (response.getData().getCode() != 0) {
                                        ToastManager.getInstance().showToast(response.getData().getMsg());
                                        return;
                                    }

                                    ToastManager.getInstance().showToast("添加成功");
                                    finish();
                                }
                            });
                }
                break;
            case R.id.tv_add_alipay_default:
                // The Alipay default label reuses initDefault, the same toggle that runs once on
                // entry.
                initDefault();
                break;
            case R.id.btn_add_alipay_send:
                if (TextUtils.isEmpty(alipayUser.getText().toString().trim())) {
                    ToastManager.getInstance().showToast("支付宝账户不能为空！");
                } else {
                    // Sends the trimmed account name and alipayAsDefault as "0" or "1".
                    BankApi.addAliPay(sId, alipayUser.getText().toString().trim(), String.valueOf(alipayAsDefault), new ApiCallback<Null>() {
                        @Override
                        public void onFailure(IOException e) {
                            ToastManager.getInstance().showToast("网络不给力");
                        }

                        @Override
                        public void onResponse(ApiResponse<Null> response) {
                            if (response.getRet() != 200) {
                                ToastManager.getInstance().showToast(response.getMsg());
                                return;
                            }
                            if (response.getData().getCode() != 0) {
                                ToastManager.getInstance().showToast(response.getData().getMsg());
                                return;
                            }

                            // SetDefaultBankEvent is posted only when this account was sent with
                            // the default flag.
                            if (alipayAsDefault == 1) {
                                EventBus.getDefault().post(new SetDefaultBankEvent());
                            }
                            ToastManager.getInstance().showToast("添加成功");
                            finish();
                        }
                    });
                }
                break;
        }
    }

    /**
     * Flips alipayAsDefault between 0 and 1 and sets the matching icon on alipay_default:
     * all_select_pre for 1, all_select for 0. Any other value leaves both the flag and the icon
     * unchanged.
     */
    public void initDefault() {
        if (alipayAsDefault == 0) {
            alipayAsDefault = 1;
            Drawable left = getResources().getDrawable(R.drawable.all_select_pre);
            left.setBounds(0, 0, left.getMinimumWidth(), left.getMinimumHeight());
            alipay_default.setCompoundDrawables(left, null, null, null);
        } else if (alipayAsDefault == 1) {
            alipayAsDefault = 0;
            Drawable left = getResources().getDrawable(R.drawable.all_select);
            left.setBounds(0, 0, left.getMinimumWidth(), left.getMinimumHeight());
            alipay_default.setCompoundDrawables(left, null, null, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the bank picker's request with result code 111 is handled, and a null data intent
        // is ignored.
        if (requestCode == REQUEST_CODE_BANK && resultCode == 111) {
            if (data != null) {
                // The picker returns a Market under the key "bank"; its ename is shown as the bank
                // name and later sent by addBank.
                Market market = (Market) data.getSerializableExtra("bank");
                bankSelect.setText(market.getEname());
            }
        }
    }
}
