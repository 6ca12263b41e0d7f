/*
 * Lets a merchant edit the shop's basic details: shop name, market, category and a two-part
 * address. The cached Merchant is loaded once, copied into the form, and its address is split on
 * ';' into the location and detail fields. The market and the location each come back from another
 * screen through onActivityResult. The category comes from a list fetched from the server and
 * shown in a bottom wheel popup. Submitting checks that no field is empty, sends the edit through
 * UserApi, and only on success updates the cached Merchant and opens AuthenticationActivity.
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
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralbevex.api.ApiCallback;
import com.ralbevex.api.ApiResponse;
import com.ralbevex.api.IndexApi;
import com.ralbevex.api.UserApi;
import com.ralbevex.bean.Category;
import com.ralbevex.bean.ItemMarket;
import com.ralbevex.bean.Merchant;
import com.ralbevex.bean.Snippet;
import com.ralbevex.manager.MerchantManager;
import com.ralbevex.manager.ToastManager;
import com.weigan.loopview.LoopView;
import com.weigan.loopview.OnItemSelectedListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 功能描述：修改基础信息
 */

public class ChangeMessageActivity extends BaseActivity implements View.OnClickListener {

    private EditText etShopName;
    private TextView tvMarket;
    private TextView tvShopClass;
    /**
     * Holds the part of the stored address after ';'. etLocation holds the part before it, and
     * next() joins the two back together.
     */
    private EditText etAddress;
    private EditText etLocation;

    /**
     * These request codes tell onActivityResult which screen returned, so each result updates only
     * its own field.
     */
    private final static int REQUEST_CODE_LOCATION = 100;
    private final static int REQUEST_CODE_MARKET = 123;

    /**
     * Every category fetch builds a new popup here. The cancel and confirm clicks dismiss
     * whichever popup is current.
     */
    private PopupWindow popupWindow;
    /**
     * Name of the category the picker shows. It is written to tvShopClass only on confirm.
     */
    private String shopClass;
    /**
     * Category id that is sent to the server and saved as scope_business. It is seeded from the
     * merchant in setMessage.
     */
    private int shopClassId;
    /**
     * Id of the category the picker shows. It becomes shopClassId only when the user confirms.
     */
    private int pickedClassId;
    /**
     * Starts as the merchant's stored market and is replaced by the market picker's result.
     */
    private String marketId;

    /**
     * Cached copy of the merchant. It is rewritten and saved only after the server accepts an
     * edit.
     */
    private Merchant merchant;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_message);
        initView();
    }

    private void initView() {
        TextView center = findViewById(R.id.tv_title);
        findViewById(R.id.iv_title_back).setOnClickListener(this);


        etShopName = findViewById(R.id.et_change_message_shop_name);
        tvMarket = findViewById(R.id.et_change_message_market);
        tvMarket.setOnClickListener(this);
        tvShopClass = findViewById(R.id.et_change_message_shop_class);
        tvShopClass.setOnClickListener(this);
        etAddress = findViewById(R.id.et_change_message_address);

        findViewById(R.id.iv_change_message_market).setOnClickListener(this);
        findViewById(R.id.iv_change_message_shop_class).setOnClickListener(this);


        etLocation = findViewById(R.id.et_change_message_location);
        findViewById(R.id.iv_change_message__location).setOnClickListener(this);
        findViewById(R.id.btn_change_message_send).setOnClickListener(this);


        center.setText("基础信息");


        // Must run before setMessage, which reads every field from this object.
        merchant = MerchantManager.getInstance().loadMerchant();
        setMessage();

    }

    /**
     * 设置页面内容
     */
    private void setMessage() {
        etShopName.setText(merchant.getSname());
        tvMarket.setText(merchant.getEname());
        tvShopClass.setText(merchant.getClassname());
        // scope_business must be a decimal integer string, or Integer.valueOf throws
        // NumberFormatException.
        shopClassId = Integer.valueOf(merchant.getScope_business());
        marketId = merchant.getMarketid();
        // "Area;Room 5" gives location "Area" and detail "Room 5". With no ';' the whole text goes
        // to location. split drops trailing empties, so "Area;" leaves the detail field untouched.
        String[] split = merchant.getAddress().split(";");
        if (split.length > 0) {
            etLocation.setText(split[0]);
        }
        if (split.length > 1) {
            etAddress.setText(split[1]);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_title_back:
                finish();
                break;
            case R.id.iv_change_message_market:
            case R.id.et_change_message_market:
                // The chosen market returns in onActivityResult under REQUEST_CODE_MARKET.
                startActivityForResult(SelectMarketActivity.class, REQUEST_CODE_MARKET);
                break;
            case R.id.iv_change_message_shop_class:
            case R.id.et_change_message_shop_class:
                // The category list is fetched again on every tap, and the picker opens only when
                // the fetch succeeds.
                getListClass();
                break;
            case R.id.iv_change_message__location:
                startActivityForResult(ShopLocationActivity.class, REQUEST_CODE_LOCATION);
                break;
            case R.id.btn_change_message_send:
                // Checks run in order and the first empty field stops the submit with its toast.
                // Only the market text is trimmed here.
                if (TextUtils.isEmpty(etShopName.getText().toString())) {
                    ToastManager.getInstance().showToast("店铺名称不能为空！");
                    return;
                }
                if (TextUtils.isEmpty(tvMarket.getText().toString().trim())) {
                    ToastManager.getInstance().showToast("菜场不能为空！");
                    return;
                }
                if (TextUtils.isEmpty(tvShopClass.getText().toString())) {
                    ToastManager.getInstance().showToast("菜品分类不能为空！");
                    return;
                }
                if (TextUtils.isEmpty(etLocation.getText().toString())) {
                    ToastManager.getInstance().showToast("地址不能为空！");
                    return;
                }
                if (TextUtils.isEmpty(etAddress.getText().toString())) {
                    ToastManager.getInstance().showToast("详细地址不能为空！");
                    return;
                }
                next();
                break;
            // Cancel leaves shopClassId and the shown category unchanged.
            case R.id.tv_popwindow_cancle:
                popupWindow.dismiss();
                break;
            case R.id.tv_popwindow_sure:
                popupWindow.dismiss();
                // The picker's selection listener has only noted the shown category; confirming
                // takes its id and copies its name to the screen. Cancel keeps the old one.
                shopClassId = pickedClassId;
                tvShopClass.setText(shopClass);
                break;
        }
    }

    /**
     * Reads the form, sends it, and commits it locally only if the server reports success.
     */
    private void next() {
        final String sname = etShopName.getText().toString().trim();
        final String classname = tvShopClass.getText().toString().trim();
        final String ename = tvMarket.getText().toString().trim();
        // Joins the two address parts with ';', the same format setMessage splits, so a saved
        // address reloads into the same fields.
        final String saddress = etLocation.getText().toString() + ";" + etAddress.getText().toString();
        UserApi.editShopInfo(merchant, sname, String.valueOf(shopClassId), saddress, marketId, new ApiCallback<Boolean>() {
            @Override
            public void onFailure(IOException e) {
                ToastManager.getInstance().showToast("网络不给力");
            }

            @Override
            public void onResponse(ApiResponse<Boolean> response) {
                // A transport-level ret other than 200 shows the response message. A business code
                // other than 0 shows the inner message.
                if (response.getRet() != 200) {
                    ToastManager.getInstance().showToast(response.getMsg());
                    return;
                }

                if (response.getData().getCode() != 0) {
                    ToastManager.getInstance().showToast(response.getData().getMsg());
                    return;
                }

                // Reached only after both checks pass. The cached merchant is made to match
                // exactly what was sent, then persisted.
                merchant.setSname(sname);
                merchant.setScope_business(String.valueOf(shopClassId));
                merchant.setClassname(classname);
                merchant.setMarketid(marketId);
                merchant.setEname(ename);
                merchant.setAddress(saddress);
                MerchantManager.getInstance().saveMerchant(merchant);

                // pid is parsed to an int and passed as "shopId". This screen stays open
                // underneath.
                Integer id = Integer.valueOf(merchant.getPid());
                Bundle bundle = new Bundle();
                bundle.putInt("shopId", id);
                startActivity(AuthenticationActivity.class, bundle);
            }
        });
    }

    /**
     * 获取菜品分类列表
     */
    private void getListClass() {
        IndexApi.getListClass(new ApiCallback<List<Category>>() {
            @Override
            public void onFailure(IOException e) {
                ToastManager.getInstance().showToast("网络不给力");
            }

            @Override
            public void onResponse(ApiResponse<List<Category>> response) {
                if (response.getRet() != 200) {
                    ToastManager.getInstance().showToast(response.getMsg());
                    return;
                }

                if (response.getData().getCode() != 0) {
                    ToastManager.getInstance().showToast(response.getData().getMsg());
                    return;
                }
                List<Category> categories = response.getData().getInfo();
                // A null or empty list shows a toast and no popup, which also guarantees that
                // showpopwindow can read index 0.
                if (categories == null || categories.size() == 0) {
                    ToastManager.getInstance().showToast("未获取到数据");
                    return;
                }

                showpopwindow(categories);
            }
        });
    }

    private void showpopwindow(final List<Category> categories) {
        View view = LayoutInflater.from(this).inflate(R.layout.item_popwindow, null);
        // The final true makes the popup focusable, so it takes input while shown.
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setContentView(view);
        TextView sure = view.findViewById(R.id.tv_popwindow_sure);
        TextView cancle = view.findViewById(R.id.tv_popwindow_cancle);
        LoopView loopView = view.findViewById(R.id.loopView);

        // The names list runs parallel to categories, so the wheel index picks the same entry in
        // both.
        final List<String> list = new ArrayList<>();
        for (int i = 0; i < categories.size(); i++) {
            list.add(categories.get(i).getName());
        }
        loopView.setNotLoop();
        loopView.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                shopClass = list.get(index);
                pickedClassId = categories.get(index).getId();
            }
        });
        loopView.setItems(list);
        loopView.setInitPosition(0);
        // The wheel opens on the first category, so confirming without scrolling takes that one.
        shopClass = list.get(0);
        pickedClassId = categories.get(0).getId();

        loopView.destroyDrawingCache();
        // Confirm and cancel are handled by this activity's onClick, which reads the picked
        // values.
        sure.setOnClickListener(this);
        cancle.setOnClickListener(this);
        // 设置好参数之后再show
        View rootview = LayoutInflater.from(this).inflate(R.layout.activity_main, null);
        popupWindow.showAtLocation(rootview, Gravity.BOTTOM, 0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each branch needs RESULT_OK, so backing out of a picker leaves the field unchanged.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_LOCATION) {
            Snippet snippet = (Snippet) data.getSerializableExtra("snippet");
            // The four parts are joined with no separator, for example city "A", district "B",
            // snippet "C" and title "D" give "ABCD".
            etLocation.setText(String.format("%s%s%s%s", snippet.getCity(), snippet.getAdName(), snippet.getSnippet(), snippet.getTitle()));
        }
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_MARKET) {
            ItemMarket item = (ItemMarket) data.getSerializableExtra("Market");
            // The id and the shown name update together, so the submitted marketId matches the
            // market on screen.
            marketId = item.getMarketidid();
            tvMarket.setText(String.format("%s", item.getEname()));
        }
    }
}
