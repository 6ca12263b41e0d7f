/*
 * Collects a stall owner's registration details, sends an SMS verification code and submits the
 * registration to the server. Taps on the form, the pickers and the category popup all go through
 * one onClick switch. Market and location come back from child activities through
 * onActivityResult. The shop category comes from a wheel in a popup, filled from a category list
 * that is fetched and then cached in goodsClasses. Submitting validates the fields in a fixed
 * order and calls next() only when every check passes; next() then sends marketId and
 * stallCategoryId, which only those pickers set.
 */
package com.ralbevex.hemaishop;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralbevex.api.ApiCallback;
import com.ralbevex.api.ApiResponse;
import com.ralbevex.api.IndexApi;
import com.ralbevex.api.UserApi;
import com.ralbevex.bean.Category;
import com.ralbevex.bean.ItemMarket;
import com.ralbevex.bean.Snippet;
import com.ralbevex.manager.ToastManager;
import com.ralbevex.utils.CountDownTimerUtils;
import com.weigan.loopview.LoopView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The two request codes differ so that onActivityResult can tell a location result from a
     * market result.
     */
    private static final int REQUEST_CODE_LOCATION = 100;
    private static final int REQUEST_CODE_MARKET = 123;
    private View cancel;
    private View sure;
    private TextView market;
    private LoopView loop;
    private EditText name;
    private EditText phone;
    private EditText password;
    private EditText code;
    private View shopClassView;
    private TextView shopClass;
    private EditText shopName;
    private EditText location;
    private EditText address;
    /**
     * Set only in onActivityResult from the chosen market and sent with the registration, while
     * the market TextView only shows the market's name.
     */
    private String marketId;
    /**
     * A new instance is built each time the category picker opens; the popup's cancel view
     * dismisses whichever instance is current, through onClick.
     */
    private PopupWindow popupWindow;
    private TextView getCode;
    private CountDownTimerUtils timer;
    /**
     * Cached after the first fetch, so later taps on the category row reopen the picker without a
     * request, as long as the list is non-empty.
     */
    private List<Category> goodsClasses;
    /**
     * Last wheel position, used to restore the wheel when the picker reopens; it starts at 0.
     */
    private int stallCategoryIndex;
    /**
     * Sent to the server as a decimal string by next(); it stays 0 until a category is chosen.
     */
    private int stallCategoryId;
    private String stallCategoryName;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initView();
    }


    /**
     * 初始化视图
     */
    private void initView() {
        TextView tv_title = findViewById(R.id.tv_title);
        findViewById(R.id.iv_title_back).setOnClickListener(this);
        name = findViewById(R.id.et_register_name);
        phone = findViewById(R.id.et_register_phone);
        getCode = findViewById(R.id.tv_register_getcode);
        code = findViewById(R.id.et_register_code);
        password = findViewById(R.id.et_register_password);
        shopName = findViewById(R.id.et_register_shop_name);
        shopClass = findViewById(R.id.et_register_shop_class);
        market = findViewById(R.id.et_register_market);
        location = findViewById(R.id.et_register_shop_location);
        address = findViewById(R.id.et_register_shop_address);

        ImageView iv_class = findViewById(R.id.iv_register_shop_class);
        ImageView iv_market = findViewById(R.id.iv_register_market);
        ImageView iv_location = findViewById(R.id.iv_register_shop_location);

        tv_title.setText("注册");
        findViewById(R.id.btn_submit).setOnClickListener(this);
        iv_market.setOnClickListener(this);
        iv_class.setOnClickListener(this);
        iv_location.setOnClickListener(this);
        getCode.setOnClickListener(this);

        // The row, the text field and the icon for market and for category all get this listener,
        // so a tap anywhere on either row opens the same picker.
        findViewById(R.id.ll_register_market).setOnClickListener(this);
        findViewById(R.id.ll_register_shop_class).setOnClickListener(this);
        findViewById(R.id.et_register_market).setOnClickListener(this);
        findViewById(R.id.et_register_shop_class).setOnClickListener(this);
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_title_back://返回
                finish();
                break;

            case R.id.tv_register_getcode://获取验证码
                // Uses the trimmed phone text, so input made only of spaces counts as empty and
                // sends no request.
                if (TextUtils.isEmpty(phone.getText().toString().trim())) {
                    ToastManager.getInstance().showToast("手机号不能为空");
                } else {
                    getPhoneCode();
                }

                break;

            case R.id.iv_register_shop_location://位置选择
                startActivityForResult(ShopLocationActivity.class, REQUEST_CODE_LOCATION);
                break;

            case R.id.ll_register_market://菜场选择
            case R.id.et_register_market:
            case R.id.iv_register_market:
                startActivityForResult(SelectMarketActivity.class, REQUEST_CODE_MARKET);
                break;

            case R.id.ll_register_shop_class:
            case R.id.et_register_shop_class:
            case R.id.iv_register_shop_class:
                // getListClass either fetches the categories or reuses the cached list before
                // showing the wheel.
                getListClass();
                break;

            case R.id.btn_submit://下一步

                // The checks run in this order and stop at the first failure, so each tap shows at
                // most one toast. The location field is not checked.
                if (TextUtils.isEmpty(name.getText().toString().trim())) {
                    ToastManager.getInstance().showToast("姓名不可为空！");
                } else if (TextUtils.isEmpty(phone.getText().toString().trim())) {
                    ToastManager.getInstance().showToast("手机号不能为空！");
                }else if (TextUtils.isEmpty(code.getText().toString().trim())) {
                    ToastManager.getInstance().showToast("验证码不能为空！");
                }else if (TextUtils.isEmpty(password.getText().toString().trim())) {
                    ToastManager.getInstance().showToast("密码不能为空！");
                }else if (password.getText().toString().trim().length()<6) {
                    ToastManager.getInstance().showToast("密码长度不能小于6位");
                } else if (TextUtils.isEmpty(shopName.getText().toString().trim())) {
                    ToastManager.getInstance().showToast("商铺名称不能为空");
                } else if (TextUtils.isEmpty(shopClass.getText().toString().trim())) {
                    ToastManager.getInstance().showToast("商铺品类不能为空");
                }
                else if (TextUtils.isEmpty(market.getText().toString().trim())) {
                    ToastManager.getInstance().showToast("所属菜场不能为空");
                }
                else if (TextUtils.isEmpty(address.getText().toString().trim())) {
                    ToastManager.getInstance().showToast("详细地址不能为空！");
                } else {
                    next();
                }
                break;

            // Reached from the popup's cancel view, which showPopupWindow wires to this listener.
            case R.id.tv_popwindow_cancle://取消
                popupWindow.dismiss();
                break;
        }
    }

    /**
     * 注册
     */
    private void next() {

        // Every text field is trimmed before it is sent, and the category id goes as a string, for
        // example 12 becomes "12". The location field is not among the values sent.
        UserApi.addReg12(name.getText().toString().trim(), phone.getText().toString().trim(),
                password.getText().toString().trim(),code.getText().toString().trim(),shopName.getText().toString().trim(),
                stallCategoryId + "",address.getText().toString().trim(),marketId,new ApiCallback<Integer>() {
                    @Override
                    public void onFailure(IOException e) {
                        ToastManager.getInstance().showToast("网络不给力");

                    }

                    @Override
                    public void onResponse(ApiResponse<Integer> response) {
                        // The check has two levels. A ret other than 200 shows the response
                        // message, and a non-zero data code shows the server's own message. Only
                        // code 0 counts as registered and closes the screen.
                        if (response.getRet() != 200) {
                            ToastManager.getInstance().showToast(response.getMsg());
                        } else {
                            if (response.getData().getCode() != 0) {
                                ToastManager.getInstance().showToast(response.getData().getMsg());
                            } else {

                                ToastManager.getInstance().showToast("注册成功");

                                finish();
                            }
                        }


                    }
                });


    }

    /**
     * 获取验证码
     */
    private void getPhoneCode() {
        // A new timer is built on each request and bound to the getCode view. It is started only
        // in the success branch below, so a failed send never starts the countdown.
        timer = new CountDownTimerUtils(getCode, 60000, 1000, this);
        UserApi.postYzm(phone.getText().toString().trim(), new ApiCallback<String>() {
            @Override
            public void onFailure(IOException e) {
                ToastManager.getInstance().showToast("网络不给力");
            }

            @Override
            public void onResponse(ApiResponse<String> response) {
                if (response.getRet() != 200) {
                    ToastManager.getInstance().showToast(response.getMsg());
                } else {
                    if (response.getData().getCode() != 0) {
                        ToastManager.getInstance().showToast(response.getData().getMsg());
                    } else {
                        timer.start();
                        ToastManager.getInstance().showToast("发送成功");
                    }
                }
            }
        });

    }

    /**
     * 获取地点或菜场数据的回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both branches need RESULT_OK, so data is read only when the child activity reports
        // success; a cancelled picker leaves the fields unchanged.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_LOCATION) {
            Snippet snippet = (Snippet) data.getSerializableExtra("snippet");
            // The four parts are joined with no separator, so parts "A", "B", "C" and "D" give
            // "ABCD".
            String location_info = String.format("%s%s%s%s",
                    snippet.getCity(), snippet.getAdName(), snippet.getSnippet(), snippet.getTitle());
            location.setText(location_info);
        }

        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_MARKET) {
            ItemMarket itemMarket = (ItemMarket) data.getSerializableExtra("Market");
            // The id is kept for the registration request, and only the name is shown.
            marketId = itemMarket.getMarketidid();
            market.setText(String.format("%s", itemMarket.getEname()));
        }
    }


    /**
     * 显示popwindow
     */
    private void showPopupWindow(List<Category> goodsClasses) {
        // The popup content is inflated and its views looked up only once; later openings reuse
        // the same wheel and buttons.
        if (shopClassView == null) {
            shopClassView = LayoutInflater.from(this).inflate(R.layout.item_popwindow, null);
            sure = shopClassView.findViewById(R.id.tv_popwindow_sure);//确定
            cancel = shopClassView.findViewById(R.id.tv_popwindow_cancle);//取消
            loop = shopClassView.findViewById(R.id.loopView);
        }

        // The fourth argument makes the window focusable.
        popupWindow = new PopupWindow(shopClassView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setContentView(shopClassView);
        // The wheel shows names only. Because list and goodsClasses share the same order, a wheel
        // index maps straight back to a category id.
        List<String> list = new ArrayList<>();
        for (int i = 0; i < goodsClasses.size(); i++) {
            list.add(goodsClasses.get(i).getName());
        }
        loop.setNotLoop();
        // Each time the wheel reports an index, the listener stores the selection and fills the
        // field. The choice therefore sticks even when the popup is closed with cancel.
        loop.setListener(index -> {
            stallCategoryIndex = index;
            stallCategoryName = list.get(index);
            stallCategoryId = goodsClasses.get(index).getId();
            shopClass.setText(stallCategoryName);
        });

        loop.setItems(list);
        loop.setInitPosition(0);
        // Restores the last chosen position, so after picking the third category (index 2),
        // reopening starts the wheel there.
        loop.setCurrentPosition(stallCategoryIndex);
        loop.destroyDrawingCache();

        // Reads the wheel's current item from the goodsClasses field, the same list every caller
        // passes in. It stores the id and name as the scroll listener does, then closes the popup.
        sure.setOnClickListener(v -> {
            stallCategoryId = this.goodsClasses.get(loop.getSelectedItem()).getId();
            stallCategoryName = RegisterActivity.this.goodsClasses.get(loop.getSelectedItem()).getName();
            shopClass.setText(stallCategoryName);

            popupWindow.dismiss();
        });
        // Routes the cancel tap to the tv_popwindow_cancle case in onClick.
        cancel.setOnClickListener(this);


        View rootView = LayoutInflater.from(this).inflate(R.layout.activity_main, null);
        popupWindow.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * 获取分类
     */
    private void getListClass() {
        // Fetches only when there is no usable cached list; otherwise the picker opens at once
        // with the stored categories.
        if (goodsClasses == null || goodsClasses.isEmpty()) {
            IndexApi.getListClass(new ApiCallback<List<Category>>() {
                @Override
                public void onFailure(IOException e) {
                    ToastManager.getInstance().showToast("网络不给力");
                }

                @Override
                public void onResponse(ApiResponse<List<Category>> response) {
                    if (response.getRet() != 200) {
                        ToastManager.getInstance().showToast(response.getMsg());
                    } else {
                        if (response.getData().getCode() != 0) {
                            ToastManager.getInstance().showToast(response.getData().getMsg());
                        } else {
                            // Stored before the emptiness check, so a null or empty result leaves
                            // nothing usable cached and the next tap fetches again.
                            goodsClasses = response.getData().getInfo();
                            if (goodsClasses == null || goodsClasses.size() == 0) {
                                ToastManager.getInstance().showToast("未获取到数据");
                                return;
                            }

                            showPopupWindow(goodsClasses);

                        }
                    }

                }
            });
        } else {
            showPopupWindow(goodsClasses);
        }


    }

}
