/*
 * Lets a merchant edit goods in a pull-to-refresh list. Tapping a row's name, price or category
 * opens a bottom dialog. Confirming changes that Merchandise in dishesList, refreshes the adapter
 * and records the row's id, cid, gname, price and unit in jsonArray, which the title's right
 * button sends through IndexApi.editGoods. The delete button puts the adapter into delete mode.
 * There, category taps and the select-all row mark positions in deleteStatus, and the right button
 * passes them to deleteShopclass instead. The category dialog fills its grid from
 * IndexApi.getShopClass.
 */
package com.ralbevex.hemaishop;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralbevex.adapter.EditShopAdapter;
import com.ralbevex.adapter.UploadingGridViewAdapter;
import com.ralbevex.api.ApiCallback;
import com.ralbevex.api.ApiResponse;
import com.ralbevex.api.IndexApi;
import com.ralbevex.bean.Category;
import com.ralbevex.bean.Merchandise;
import com.ralbevex.bean.Merchant;
import com.ralbevex.manager.MerchantManager;
import com.ralbevex.manager.ToastManager;
import com.ralbevex.view.LabelsView;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditShopActivity extends BaseActivity implements View.OnClickListener {
    private EditShopAdapter shopAdapter=null;
    private PullToRefreshListView ptrlvMerchandise;
    private LinearLayout ll_select;
    private ImageView ivSelect;
    private TextView delete;
    private Merchant merchant;
    private TextView titleRight;//编辑or完成
    /**
     * The adapter receives this same list, so dialogs change its entries in place and then call
     * notifyDataSetChanged.
     */
    private List<Merchandise> dishesList = new ArrayList<>();
    private GridView gridView;
    /**
     * Pending edits sent by updateShop, one JSONObject per edited goods id holding its id, cid,
     * gname, price and unit.
     */
    private JSONArray jsonArray;
    /**
     * Set only by a tap in the category grid; the category dialog's confirm refuses to proceed
     * while it is null.
     */
    private Category goodsClass = null;
    private Dialog mEditMerchandisePriceDialog;
    private Dialog mEditMerchandiseCategoryDialog;
    private Dialog mEditMerchandiseNameDialog;


    /**
     * List positions marked for deletion, stored as boxed Integers.
     */
    private List<Integer> deleteStatus;
    private boolean select = false;//每个商品选中状态
    /**
     * Toggled by the select-all row: turning it on marks every row, and turning it off clears all
     * marks.
     */
    private boolean selectAll = false;//全选按钮


    public static void start(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, EditShopActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_shop);
        initView();
        getGoods();
    }

    private void initView() {
        TextView title = findViewById(R.id.tv_title);
        findViewById(R.id.iv_title_back).setOnClickListener(this);
        titleRight = findViewById(R.id.tv_title_right);
        delete = findViewById(R.id.tv_edit_delete);
        delete.setOnClickListener(this);
        ll_select= findViewById(R.id.ll_edit_select_all);
        ivSelect=findViewById(R.id.iv_edit_select_all);
        ptrlvMerchandise=findViewById(R.id.prl_edit_shop);
        jsonArray = new JSONArray();//编辑提交数组
        title.setText("编辑");
        titleRight.setVisibility(View.VISIBLE);
        titleRight.setText("完成");
        titleRight.setOnClickListener(this);
        // The merchant loaded here is what getShopClass sends with its category request.
        merchant = MerchantManager.getInstance().loadMerchant();

        initRefresh();

        deleteStatus=new ArrayList<Integer>();//删除列表

        shopAdapter=new EditShopAdapter(dishesList,this);
        ptrlvMerchandise.setAdapter(shopAdapter);

        //list提供接口 需要点击啥用于type 例如：price Edit shopclass
        shopAdapter.setItemOnClickListener(new EditShopAdapter.ItemOnClickListener() {
            @Override
            public void itemOnClickListener(String type, View view, int position) {
                // The type strings come from the adapter's row listener: "shopclass", "price" or
                // "Edit".
                switch (type){
                    case "shopclass"://分类
                        // In delete mode a tap on the category marks or unmarks the row instead of
                        // opening the category dialog. Whether a tap adds or removes follows
                        // whether this row is already marked.
                        if (shopAdapter.getDelete()){
                            // select is recomputed from deleteStatus on each tap, so the field
                            // only reflects the last tapped row.
                            select = deleteStatus.contains(position);
                            if (!select){
                                // updateView receives the row's state from before the toggle.
                                updateView(position,select);
                                select=true;
                                deleteStatus.add(position);
                            }else {
                                if (select){
                                    updateView(position,select);
                                    select=false;
                                    if (deleteStatus.contains(position)){
                                        // The boxed value matters because remove(int) would delete
                                        // by index, while remove(Integer) deletes the value.
                                        // Tapping position 3 therefore drops the entry 3 wherever
                                        // it sits in the list.
                                        deleteStatus.remove(Integer.valueOf(position));
                                    }
                                }
                            }
                        }else {
                            showEditMerchandiseCategoryDialog(position);
                        }
                        break;

                    case "price"://价格
                        String s = ((TextView) view).getText().toString();
                        // The price text is cut at the first "元", so "12.5元/斤" seeds the dialog
                        // with "12.5"; text with no "元" is passed whole.
                        String[] split = s.split("元");
                        showEditMerchandisePriceDialog(split[0], position);
                        break;
                    case "Edit"://商品名称
                        // The name dialog starts from the model's gname, not from the row's view
                        // text.
                        String title = dishesList.get(position).getGname();
                        showEditMerchandiseNameDialog(title,position);
                        break;
                }
            }
        });
    }

    private void initRefresh() {
        // Both pull directions reload through getGoods.
        ptrlvMerchandise.setMode(PullToRefreshBase.Mode.BOTH);
        ptrlvMerchandise.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                getGoods();

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                getGoods();
            }
        });
    }

    /**
     * The list view reuses row views, so the child index is the position minus the first visible
     * position, whose count includes the list's header rows. Rows above the visible area are
     * skipped.
     */
    public void updateView(int position, boolean select) {
        ListView listView = ptrlvMerchandise.getRefreshableView();
//得到第一个可见项的位置
        int visiblePosition = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
//只有在可见区域才更新
        if (position - visiblePosition >= 0) {
//得到要更新的Item的View
            View view = listView.getChildAt(position - visiblePosition);
            // The adapter redraws only that row rather than the whole list.
            shopAdapter.updateView(view,position,select);
        }
    }


    private void getShopClass(){
        IndexApi.getShopClass(merchant, new ApiCallback<List<Category>>() {
            @Override
            public void onFailure(IOException e) {
                ToastManager.getInstance().showToast("网络不给力");
            }

            @Override
            public void onResponse(ApiResponse<List<Category>> response) {
                // The response is checked twice: ret must be 200, then the payload code must be 0.
                // Each failure toasts its own message.
                if (response.getRet() != 200) {
                    ToastManager.getInstance().showToast(response.getMsg());
                } else {
                    if (response.getData().getCode() != 0) {
                        ToastManager.getInstance().showToast(response.getData().getMsg());
                    } else {
                        final List<Category> categories = response.getData().getInfo();
                        final UploadingGridViewAdapter adapter = new UploadingGridViewAdapter
                                (categories, null, EditShopActivity.this);
                        // gridView is the grid of the category dialog being built, because
                        // showEditMerchandiseCategoryDialog assigns it just before calling this
                        // method.
                        gridView.setAdapter(adapter);
                        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // setSelect plus notifyDataSetChanged highlights the tapped cell,
                                // and goodsClass keeps the choice for the confirm button.
                                adapter.setSelect(position);
                                adapter.notifyDataSetChanged();
                                goodsClass = categories.get(position);
                            }
                        });
                    }
                }
            }
        });

    }



    /**
     * 显示商品分类编辑窗口
     *
     * @param position
     */
    private void showEditMerchandiseCategoryDialog(final int position) {
        mEditMerchandiseCategoryDialog = new Dialog(this, R.style.dialog);
        View view = LayoutInflater.from(this).inflate(R.layout.pop_etid_shopclass, null);
        // gridView must be set before getShopClass runs, because the response fills whatever grid
        // the field points to when it arrives.
        gridView = view.findViewById(R.id.gd_edit_shopclass);
        getShopClass();
        view.findViewById(R.id.tv_pop_edit_shopclass_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (goodsClass == null) {
                    ToastManager.getInstance().showToast("请选择您的菜品类型");
                } else {
                    Merchandise merchandise = dishesList.get(position);
                    // cid is kept as a string, built by appending "" to the category id.
                    merchandise.setCid(goodsClass.getId() + "");
                    merchandise.setName(goodsClass.getName());
                    shopAdapter.notifyDataSetChanged();
                    JSONObject param = new JSONObject();
                    try {
                        param.put("id", merchandise.getId());
                        param.put("cid",merchandise.getCid());
                        param.put("gname",merchandise.getGname());
                        param.put("price", merchandise.getPrice());
                        param.put("unit", merchandise.getUnit());
                        // Any earlier entry for the same id is removed before appending. jsonArray
                        // thus holds one entry per goods with its latest state, and repeated edits
                        // of a row are not sent twice.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            if (((JSONObject) jsonArray.get(i)).get("id").equals(param.get("id"))){
                                jsonArray.remove(i);
                            }
                        }
                        jsonArray.put(param);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mEditMerchandiseCategoryDialog.dismiss();
                }
            }
        });
        // Cancel goes through onClick, which dismisses the dialog in
        // mEditMerchandiseCategoryDialog. Each show creates a new dialog and replaces that field.
        view.findViewById(R.id.tv_pop_edit_shopclass_cancel).setOnClickListener(this);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        Window window = mEditMerchandiseCategoryDialog.getWindow();
        if (window != null) {
            // requestFeature must come before setContentView, since Android refuses window
            // features once content has been added.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setContentView(view, layoutParams);
            window.setGravity(Gravity.BOTTOM);
        }
        mEditMerchandiseCategoryDialog.show();
    }

    /**
     * 显示编辑商品名窗口
     *
     * @param strTitle
     * @param position 编辑哪件商品
     */
    private void showEditMerchandiseNameDialog(String strTitle, final int position) {
        mEditMerchandiseNameDialog = new Dialog(this, R.style.dialog);
        View view = LayoutInflater.from(this).inflate(R.layout.popwindows_shop_name, null);
        view.findViewById(R.id.tv_pop_name_cancel).setOnClickListener(this);
        TextView sureView = view.findViewById(R.id.tv_pop_name_sure);
        final EditText shopName = view.findViewById(R.id.et_pop_name);
        shopName.setText(strTitle);
        sureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strTitle = shopName.getText().toString();
                Merchandise merchandise = dishesList.get(position);
                merchandise.setGname(strTitle);
                shopAdapter.notifyDataSetChanged();
                JSONObject param = new JSONObject();
                try {
                    param.put("id", merchandise.getId());
                    param.put("cid",merchandise.getCid());
                    param.put("gname",merchandise.getGname());
                    param.put("price", merchandise.getPrice());
                    param.put("unit", merchandise.getUnit());
                  // Uses the same one-entry-per-id replacement as the category dialog.
                  for (int i = 0; i < jsonArray.length(); i++) {
                            if (((JSONObject) jsonArray.get(i)).get("id").equals(param.get("id"))){
                                  jsonArray.remove(i);
                            }
                        }
                        jsonArray.put(param);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mEditMerchandiseNameDialog.dismiss();
            }
        });
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        Window window = mEditMerchandiseNameDialog.getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setContentView(view, layoutParams);
            window.setGravity(Gravity.BOTTOM);
            // setLayout after setContentView stretches the dialog to the full screen width.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        mEditMerchandiseNameDialog.show();
    }


    /**
     * 显示编辑商品价格窗口
     *
     * @param strPrice
     */
    private void showEditMerchandisePriceDialog(final String strPrice, final int position) {
        mEditMerchandisePriceDialog = new Dialog(this, R.style.dialog);
        View view = LayoutInflater.from(this).inflate(R.layout.popwindows_editshop, null);
        final EditText et_price = view.findViewById(R.id.et_pop_edit_price);
        final LabelsView priceUnitView = view.findViewById(R.id.price_units);
        et_price.setText(strPrice);
        // Units come from the "price-unit" preference in the "upload-merchandise" file as a
        // comma-separated list, with a two-unit default. The split order becomes the label index
        // order used on confirm.
        String priceUnit = getSharedPreferences("upload-merchandise", MODE_PRIVATE).
                getString("price-unit", "斤,件");
        final List<String> mPriceUnitList = new ArrayList<>();
        Collections.addAll(mPriceUnitList, priceUnit.split(","));
        priceUnitView.setLabels(mPriceUnitList);
        view.findViewById(R.id.tv_pop_edit_cancel).setOnClickListener(this);
        view.findViewById(R.id.tv_pop_edit_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Merchandise merchandise = dishesList.get(position);
                // Checks run in order: a non-empty price, then a price above zero, then a chosen
                // unit. The first failure toasts and keeps the dialog open.
                if(TextUtils.isEmpty(et_price.getText())){
                    ToastManager.getInstance().showToast("请输入价格！");
                    return;
                }
                BigDecimal bigDecimal;
                try {
                    bigDecimal = new BigDecimal(et_price.getText().toString().trim());
                } catch (NumberFormatException e) {
                    // A price that is no number, such as a lone ".", is rejected as zero.
                    bigDecimal = BigDecimal.ZERO;
                }
                // Zero and negative prices fail, e.g. "0.00" compares equal to ZERO and is
                // refused, while "3.5" passes.
                if(bigDecimal.compareTo(BigDecimal.ZERO) <= 0){
                    ToastManager.getInstance().showToast("请输入大于0的价格！");
                    return;
                }
                // A negative index means no unit label is selected.
                if(priceUnitView.getCurrentSelectedLabel() < 0){
                    ToastManager.getInstance().showToast("请选择单位！");
                    return;
                }
                // The stored price is the text as typed, while the check above used the trimmed
                // text.
                merchandise.setPrice(et_price.getText().toString());
                // The selected label index maps straight back into mPriceUnitList, because the
                // labels were set from that list in the same order.
                merchandise.setUnit(mPriceUnitList.get(priceUnitView.getCurrentSelectedLabel()));
                shopAdapter.notifyDataSetChanged();
                JSONObject param = new JSONObject();
                try {
                    param.put("id", merchandise.getId());
                    param.put("cid",merchandise.getCid());
                    param.put("gname",merchandise.getGname());
                    param.put("price", merchandise.getPrice());
                    param.put("unit", merchandise.getUnit());
                    // Uses the same one-entry-per-id replacement, so a price edit overrides an
                    // earlier name or category entry for the same goods.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        if (((JSONObject) jsonArray.get(i)).get("id").equals(param.get("id"))){
                            jsonArray.remove(i);
                        }
                    }
                    jsonArray.put(param);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mEditMerchandisePriceDialog.dismiss();
            }
        });
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        Window window = mEditMerchandisePriceDialog.getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setContentView(view, layoutParams);
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        mEditMerchandisePriceDialog.show();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_title_back:
                //返回键
                finish();
                break;

            case R.id.ll_edit_select_all:
                // Turning select-all on marks every position from 0 to getCount()-1 and toasts
                // that count; e.g. 4 rows give 0,1,2,3. Turning it off clears the marks and toasts
                // 0.
                if (!selectAll){
                    selectAll=true;
                    ivSelect.setImageResource(R.drawable.all_select_pre);
                    shopAdapter.setSelect(true);
                    shopAdapter.notifyDataSetChanged();
                    // Clearing first keeps rows that were marked one by one from being added
                    // twice.
                    deleteStatus.clear();
                    int count = shopAdapter.getCount();

                    for (int i=0;i<count;i++){

                        deleteStatus.add(i);
                    }
                    ToastManager.getInstance().showToast("被删除数："+deleteStatus.size());
                }else if (selectAll){
                    selectAll=false;
                    ivSelect.setImageResource(R.drawable.all_select);
                    shopAdapter.setSelect(false);
                    deleteStatus.clear();
                    shopAdapter.notifyDataSetChanged();

                    ToastManager.getInstance().showToast("剩余删除数："+deleteStatus.size());
                }
                break;

            case R.id.tv_edit_delete:
                //删除键
                if (shopAdapter!=null){
                    // Delete mode changes what category taps and the right button do. The delete
                    // button is hidden and the select-all row takes its place, with its click
                    // listener attached only at this point.
                    shopAdapter.setDelete(true);
                    shopAdapter.notifyDataSetChanged();
                    delete.setVisibility(View.GONE);
                    ll_select.setVisibility(View.VISIBLE);
                    ll_select.setOnClickListener(this);
                    titleRight.setText("删除");
                }else {
                    ToastManager.getInstance().showToast("无可删除项");
                }
                break;
            case R.id.tv_title_right:
                //右边按钮
                if (shopAdapter.getDelete()){
                    if (deleteStatus.isEmpty()){
                        ToastManager.getInstance().showToast("没有选中删除商品，请选择");
                    }else {
                        deleteShopclass();
                    }
                }else {
                    updateShop();
                }
                break;
            case R.id.tv_pop_edit_shopclass_cancel:
                //关闭分类编辑窗口
                mEditMerchandiseCategoryDialog.dismiss();
                break;
            case R.id.tv_pop_edit_cancel:
                //关闭价格编辑窗
                mEditMerchandisePriceDialog.dismiss();
                break;
            case R.id.tv_pop_name_cancel:
                //关闭名称更改窗口
                mEditMerchandiseNameDialog.dismiss();
                break;

        }
    }
    //更改后提交
    private void updateShop(){
        // On success (ret 200 and code 0) the screen closes. On any failure it stays open with
        // jsonArray intact, so the edits can be sent again.
        IndexApi.editGoods(jsonArray, new ApiCallback<Boolean>() {
            @Override
            public void onFailure(IOException e) {
                ToastManager.getInstance().showToast("网络不给力！");
            }

            @Override
            public void onResponse(ApiResponse<Boolean> response) {
                if (response.getRet() != 200) {
                    ToastManager.getInstance().showToast(response.getMsg());
                } else {
                    if (response.getData().getCode() != 0) {
                        ToastManager.getInstance().showToast(response.getData().getMsg());
                    } else {
                        ToastManager.getInstance().showToast("编辑成功！");
                        finish();
                    }
                }
            }
        });
    }
    private void getGoods() {
    }
    //拼接选中商品的 id
    private void deleteShopclass(){
        StringBuilder stringBuilder=new StringBuilder();
        // Joins the goods ids of the marked positions in the order they were marked. The first id
        // goes in bare and each later one follows a comma, e.g. positions 2 then 0 give "id2,id0".
        for (int i = 0; i <deleteStatus.size(); i++) {
            int position = deleteStatus.get(i);
            String id = dishesList.get(position).getId();
            if (i ==deleteStatus.size()||i==0){
                stringBuilder.append(id);
            }else {
                stringBuilder.append(",");
                stringBuilder.append(id);}
        }

    }


}
