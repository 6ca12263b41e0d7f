/*
 * Provides a screen where a merchant enters a goods name and price, picks one price unit and one
 * category, and submits the item to the server. Price units are a local list saved in
 * SharedPreferences as one comma-joined string. Categories are loaded from and edited on the
 * server, and their names are kept in a list aligned by index with the matching Category objects.
 * onCreate builds the views, loads the merchant and restores the units before fetching categories.
 * The upload button validates the form, then sends the selected category's id, and on success a
 * dialog offers to continue or finish.
 */
package com.ralbevex.hemaishop;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.ralbevex.api.ApiCallback;
import com.ralbevex.api.ApiResponse;
import com.ralbevex.api.IndexApi;
import com.ralbevex.bean.Category;
import com.ralbevex.bean.Merchant;
import com.ralbevex.manager.MerchantManager;
import com.ralbevex.repository.HMCallback;
import com.ralbevex.utils.DisplayUtils;
import com.ralbevex.view.CustomDialog;
import com.ralbevex.view.LabelsView;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Response;

/**
 * Handles both the title back arrow and the upload button through onClick. The two edit buttons
 * use their own anonymous listeners, each building a fresh dialog on every click.
 */
public class UploadingActivity extends BaseActivity implements View.OnClickListener {
    private EditText name;
    private EditText price;
    private LabelsView mMerchandiseCategoryView;
    private LabelsView mPriceUnitView;
    /**
     * Holds the names shown as category labels. Index i must always match index i of
     * mGoodsClassList, because the selected label index is used to look up the category id.
     */
    private List<String> mMerchandiseCategoryList = new ArrayList<>();
    /**
     * Stays null until initView fills it from SharedPreferences. The main label view and the
     * price-unit edit dialog both show this same list.
     */
    private List<String> mPriceUnitList;
    /**
     * Holds the success dialog created in uploading(). sureListener and cancelListener read it
     * when clicked. The Dialog locals in the edit handlers shadow this name and are separate
     * objects.
     */
    private CustomDialog dialog;
    /**
     * Holds the server's categories in label order. getCategoryList replaces it, addCategory
     * appends to it and the delete confirmation removes from it.
     */
    private List<Category> mGoodsClassList = new ArrayList<>();
    /**
     * Loaded in initView and passed to every IndexApi call.
     */
    private Merchant merchant;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uploading);
        initBar();
        initView();
        // Must run after initView, because the request reads the merchant that initView loads.
        getCategoryList();
    }

    private void initView() {
        TextView title = findViewById(R.id.tv_title);

        findViewById(R.id.iv_title_back).setOnClickListener(this);

        name = findViewById(R.id.et_uploading_name);
        price = findViewById(R.id.et_uploading_price);
        mMerchandiseCategoryView = findViewById(R.id.merchandise_categories);
        findViewById(R.id.btn_uploading).setOnClickListener(this);

        mPriceUnitView = findViewById(R.id.price_units);
        Button btnPriceUnitEdit = findViewById(R.id.btn_price_unit_edit);
        Button btnMerchandiseCategoryEdit = findViewById(R.id.btn_category_edit);
        btnPriceUnitEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Builds a new dialog on every click. Its label view is filled from
                // mPriceUnitList, so it always opens with the current units.
                final Dialog dialog = new Dialog(UploadingActivity.this, R.style.dialog);
                View priceUnitEditView = getLayoutInflater().inflate(R.layout.dialog_price_unit_edit, null, false);
                final TextView tvSave = priceUnitEditView.findViewById(R.id.tv_save);
                // Starts hidden. The watcher below shows the save action only while the input
                // holds at least one character.
                tvSave.setVisibility(View.GONE);
                final EditText etPriceUnitInput = priceUnitEditView.findViewById(R.id.et_price_unit_input);
                final View viewClose = priceUnitEditView.findViewById(R.id.iv_close);
                viewClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                TextWatcher tw = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (s != null && s.length() !=0){
                            tvSave.setVisibility(View.VISIBLE);
                        } else {
                            tvSave.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                };
                etPriceUnitInput.addTextChangedListener(tw);

                // Rejects an insertion as a whole, not character by character. Returning an empty
                // string drops all of source[start, end), while returning null keeps the text
                // unchanged. For example, pasting "ab#" inserts nothing, because '#' is in the
                // set.
                etPriceUnitInput.setFilters(new InputFilter[]{new InputFilter() {
                    // Used as a plain set of characters through contains, not as a regular
                    // expression. Every character in it is refused, including the brackets, the
                    // backslash, the pipe, space, and the newline, carriage return and tab
                    // produced by the escapes.
                    String speChat = "[ _`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]|\n|\r|\t";

                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        if (!TextUtils.isEmpty(source)) {   //当输入删除操作的时候 source就为空
                            for (int i = start; i < end; i++) {
                                // A surrogate char is half of a character outside the Basic
                                // Multilingual Plane, such as most emoji. Any such char rejects
                                // the whole insertion.
                                if (Character.isSurrogate(source.charAt(i))) {
                                    return "";
                                }
                            }
                            for (int i = start; i < end; i++) {
                                if (speChat.contains(source.subSequence(i, i + 1))) {
                                    return "";
                                }
                            }
                        }
                        return null;
                    }
                }});

                final LabelsView labelsView = priceUnitEditView.findViewById(R.id.price_units);
                // Shows the shared list itself. After each add or delete, both this view and
                // mPriceUnitView are given the list again so they stay in step.
                labelsView.setLabels(mPriceUnitList);
                tvSave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Checks the trimmed text for emptiness but stores the untrimmed text.
                        if (!TextUtils.isEmpty(etPriceUnitInput.getText().toString().trim())) {
                            // The check before adding caps the list at 10 units. With 9 units one
                            // more may be added, and with 10 the toast is shown instead.
                            if (mPriceUnitList.size() < 10) {

                                mPriceUnitList.add(etPriceUnitInput.getText().toString());
                                etPriceUnitInput.setText("");
                                labelsView.setLabels(mPriceUnitList);
                                mPriceUnitView.setLabels(mPriceUnitList);
                                // Rewrites the whole list as "a,b,c,". The trailing comma does no
                                // harm on reload, because String.split drops trailing empty
                                // strings, so "a,b," reads back as [a, b].
                                SharedPreferences.Editor spe = getSharedPreferences("upload-merchandise", MODE_PRIVATE).edit();
                                StringBuilder priceUnitStr = new StringBuilder();
                                for (String s : mPriceUnitList) {
                                    priceUnitStr.append(s).append(",");
                                }
                                spe.putString("price-unit", priceUnitStr.toString());
                                spe.apply();
                            } else {
                                showToast("价格单位最多为10个");
                            }
                        }

                    }
                });
                final ImageView ivDelete = priceUnitEditView.findViewById(R.id.iv_delete);
                final TextView tvConfirmDelete = priceUnitEditView.findViewById(R.id.tv_confirm_delete);
                // Deletion takes two steps. This tap only swaps the icon for a confirm text, and
                // only when a label is selected.
                ivDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A negative value means no label is selected. The same test guards the
                        // confirm step and the upload validation.
                        if (labelsView.getCurrentSelectedLabel() >= 0) {
                            tvConfirmDelete.setVisibility(View.VISIBLE);
                            ivDelete.setVisibility(View.INVISIBLE);
                        } else {
                            showToast("请选择要删除的价格单位");
                        }
                    }
                });
                tvConfirmDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (labelsView.getCurrentSelectedLabel() >= 0) {
                            // Removes by position, using the int index of the selection, not by
                            // value.
                            mPriceUnitList.remove(labelsView.getCurrentSelectedLabel());
                            labelsView.setLabels(mPriceUnitList);
                            mPriceUnitView.setLabels(mPriceUnitList);
                            SharedPreferences.Editor spe = getSharedPreferences("upload-merchandise", MODE_PRIVATE).edit();
                            StringBuilder priceUnitStr = new StringBuilder();
                            for (String s : mPriceUnitList) {
                                priceUnitStr.append(s).append(",");
                            }
                            spe.putString("price-unit", priceUnitStr.toString());
                            spe.apply();
                        } else {
                            showToast("请选择要删除的价格单位");
                        }
                        // Restores the delete icon whether or not anything was removed, so the
                        // next deletion needs a new confirmation.
                        tvConfirmDelete.setVisibility(View.INVISIBLE);
                        ivDelete.setVisibility(View.VISIBLE);
                    }
                });
                // Fixes the dialog width at 310 dp, converted to pixels for the device density.
                // The height wraps the content.
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(DisplayUtils.dp2px(UploadingActivity.this, 310), ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.setContentView(priceUnitEditView, lp);
                dialog.show();
            }
        });
        btnMerchandiseCategoryEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirrors the price-unit dialog, but additions and deletions go through the server
                // and must keep mGoodsClassList aligned with the names.
                final Dialog dialog = new Dialog(UploadingActivity.this, R.style.dialog);
                final View merchandiseCategoryEditView = getLayoutInflater().inflate(R.layout.dialog_merchandise_category_edit, null, false);
                merchandiseCategoryEditView.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                final TextView tvSave = merchandiseCategoryEditView.findViewById(R.id.tv_save);
                tvSave.setVisibility(View.GONE);
                final EditText etMerchandiseCategoryInput = merchandiseCategoryEditView.findViewById(R.id.et_merchandise_input);
                TextWatcher tw = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (s != null && s.length() !=0){
                            tvSave.setVisibility(View.VISIBLE);
                        } else {
                            tvSave.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                };
                etMerchandiseCategoryInput.addTextChangedListener(tw);

                etMerchandiseCategoryInput.setFilters(new InputFilter[]{new InputFilter() {
                    String speChat = "[ _`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]|\n|\r|\t";

                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        if (!TextUtils.isEmpty(source)) {   //当输入删除操作的时候 source就为空
                            for (int i = start; i < end; i++) {
                                if (Character.isSurrogate(source.charAt(i))) {
                                    return "";
                                }
                            }
                            for (int i = start; i < end; i++) {
                                if (speChat.contains(source.subSequence(i, i + 1))) {
                                    return "";
                                }
                            }
                        }
                        return null;
                    }
                }});
                // Looks up the label view by the same id the price-unit layout uses, inside the
                // category dialog's own layout.
                final LabelsView labelsView = merchandiseCategoryEditView.findViewById(R.id.price_units);
                labelsView.setLabels(mMerchandiseCategoryList);
                tvSave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (!TextUtils.isEmpty(etMerchandiseCategoryInput.getText().toString().trim())) {
                            // Caps the list at 6 categories, counting only those already confirmed
                            // by the server. A request still in flight is not counted, so several
                            // quick saves can pass this check together.
                            if (mMerchandiseCategoryList.size() < 6) {
                                String category = etMerchandiseCategoryInput.getText().toString();
                                // The server call runs asynchronously. The name joins the labels
                                // together with its GoodsClass, only when the server replies with
                                // its id.
                                addCategory(category, labelsView);
                                etMerchandiseCategoryInput.setText("");
                                // Requests a redraw of the dialog after the input is cleared. The
                                // new label appears only later, from addCategory's callback.
                                merchandiseCategoryEditView.invalidate();
                            } else {
                                showToast("商品分类最多为6个");
                            }
                        }
                    }
                });
                final ImageView ivDelete = merchandiseCategoryEditView.findViewById(R.id.iv_delete);
                final TextView tvConfirmDelete = merchandiseCategoryEditView.findViewById(R.id.tv_confirm_delete);
                ivDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (labelsView.getCurrentSelectedLabel() >= 0) {
                            tvConfirmDelete.setVisibility(View.VISIBLE);
                            ivDelete.setVisibility(View.INVISIBLE);
                        } else {
                            showToast("请选择要删除的商品分类");
                        }
                    }
                });
                tvConfirmDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the selection three times, and every read happens before
                        // setLabels, so both lists lose the same index and stay aligned.
                        if (labelsView.getCurrentSelectedLabel() >= 0) {
                            List<Integer> ids = new ArrayList<>();
                            // Takes the id from the aligned Category before either list is
                            // changed. Removing first would make the index point at the next
                            // entry.
                            ids.add(mGoodsClassList.get(labelsView.getCurrentSelectedLabel()).getId());
                            // Sends the delete request without waiting for its result. The local
                            // lists below are changed straight away, and a server error only shows
                            // a toast.
                            deleteCategory(ids);
                            mMerchandiseCategoryList.remove(labelsView.getCurrentSelectedLabel());
                            mGoodsClassList.remove(labelsView.getCurrentSelectedLabel());
                            labelsView.setLabels(mMerchandiseCategoryList);
                            mMerchandiseCategoryView.setLabels(mMerchandiseCategoryList);
                        } else {
                            showToast("请选择要删除的商品分类");
                        }
                        tvConfirmDelete.setVisibility(View.INVISIBLE);
                        ivDelete.setVisibility(View.VISIBLE);
                    }
                });
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(DisplayUtils.dp2px(UploadingActivity.this, 310), ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.setContentView(merchandiseCategoryEditView, lp);
                dialog.show();
            }
        });
        // Loads the merchant here, before onCreate calls getCategoryList, which depends on it.
        title.setText("上传商品");
        merchant = MerchantManager.getInstance().loadMerchant();

        SharedPreferences sp = getSharedPreferences("upload-merchandise", MODE_PRIVATE);
        // Falls back to a default of two units when nothing has been saved yet. After the first
        // save, the stored string always replaces the default.
        String priceUnitStr = sp.getString("price-unit", "斤,件");
        // Always true on first creation, because the field has no initializer.
        if (mPriceUnitList == null) {
            mPriceUnitList = new ArrayList<>();
        }
        // Appends the split parts in their saved order, so the label indexes match the order in
        // which units were added.
        Collections.addAll(mPriceUnitList, priceUnitStr.split(","));

        mPriceUnitView.setLabels(mPriceUnitList);

    }

    @Override
    public void onClick(View v) {
        // Dispatches only the two views registered with this listener in initView. Any other id
        // falls through to the default case.
        switch (v.getId()) {
            case R.id.btn_uploading:
                // A price that is no number, such as a lone ".", counts as zero.
                BigDecimal priceValue;
                try {
                    // Parses the price before validation so the numeric check below can use it. An
                    // empty field also throws here, but the empty check comes first and shows its
                    // own message.
                    priceValue = new BigDecimal(price.getText().toString().trim());
                } catch (NumberFormatException e) {
                    priceValue = BigDecimal.ZERO;
                }
                // Checks run in order and only the first failure is reported. Name, then price
                // presence, then a positive price, then a selected unit, then a selected category.
                if (TextUtils.isEmpty(name.getText().toString().trim())) {
                    showToast("商品名称不能为空！");
                } else if (TextUtils.isEmpty(price.getText().toString().trim())) {
                    showToast("商品价格不能为空！");
                } else if (priceValue.compareTo(BigDecimal.ZERO) <= 0) {
                    showToast("商品价格必须大于0！");
                } else if (mPriceUnitView.getCurrentSelectedLabel() < 0) {
                    showToast("请选择价格单位！");
                } else if (mMerchandiseCategoryView.getCurrentSelectedLabel() < 0) {
                    showToast("请选择商品品类！");
                } else {
                    uploading();
                }
                break;
            case R.id.iv_title_back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Replaces both category lists with the server's result. The names are built in the same order
     * as mGoodsClassList so their indexes match.
     */
    private void getCategoryList() {
        IndexApi.getShopClass(merchant, new ApiCallback<List<Category>>() {
            @Override
            public void onFailure(IOException e) {
                showToast("网络不给力");
            }

            @Override
            public void onResponse(ApiResponse<List<Category>> apiResponse) {
                // Each response is checked in two layers. A ret other than 200 reports the outer
                // message, and a nonzero data code reports the inner message. Only when both pass
                // is the info used.
                if (apiResponse.getRet() != 200) {
                    showToast(apiResponse.getMsg());
                } else if (apiResponse.getData().getCode() != 0) {
                    showToast(apiResponse.getData().getMsg());
                } else {
                    // Takes the returned list as it is, so the category order on screen is the
                    // server's order.
                    mGoodsClassList = apiResponse.getData().getInfo();
                    mMerchandiseCategoryList = new ArrayList<>();
                    for (Category category : mGoodsClassList) {
                        mMerchandiseCategoryList.add(category.getName());
                    }
                    mMerchandiseCategoryView.setLabels(mMerchandiseCategoryList);
                }
            }
        });
    }

    /**
     * Adds the name locally only after the server returns its new id. The Category built from that
     * id is appended to mGoodsClassList together with the name, which keeps the two lists aligned.
     */
    private void addCategory(final String category, final LabelsView labelsView) {
        IndexApi.addCategory(merchant, category, new ApiCallback<String>() {
            @Override
            public void onFailure(IOException e) {
                showToast("网络不给力");
            }

            @Override
            public void onResponse(ApiResponse<String> apiResponse) {
                if (apiResponse.getRet() != 200) {
                    showToast(apiResponse.getMsg());
                } else if (apiResponse.getData().getCode() != 0) {
                    showToast(apiResponse.getData().getMsg());
                } else {
                    // The info is expected to be the new category id as decimal text.
                    // Integer.parseInt throws NumberFormatException on anything else.
                    int cid = Integer.parseInt(apiResponse.getData().getInfo());
                    Category goodsClass = new Category();
                    goodsClass.setId(cid);
                    goodsClass.setName(category);
                    mGoodsClassList.add(goodsClass);
                    mMerchandiseCategoryList.add(category);
                    // Refreshes the dialog passed in as well as the main view, because both show
                    // mMerchandiseCategoryList.
                    labelsView.setLabels(mMerchandiseCategoryList);
                    mMerchandiseCategoryView.setLabels(mMerchandiseCategoryList);
                }
            }
        });
    }

    /**
     * Only reports failures. The caller has already removed the category locally, so success needs
     * no further action.
     */
    private void deleteCategory(List<Integer> ids) {
        IndexApi.delCategory(merchant, ids, new ApiCallback<Integer>() {
            @Override
            public void onFailure(IOException e) {
                showToast("网络不给力");
            }

            @Override
            public void onResponse(ApiResponse<Integer> apiResponse) {
                if (apiResponse.getRet() != 200) {
                    showToast(apiResponse.getMsg());
                } else if (apiResponse.getData().getCode() != 0) {
                    showToast(apiResponse.getData().getMsg());
                }
            }
        });
    }

    /**
     * Called only after onClick has checked that a unit and a category are selected, so both get
     * calls below receive non-negative indexes. It sends the trimmed price text, not the
     * BigDecimal parsed during validation.
     */
    private void uploading() {
        IndexApi.addGoods(merchant, ""
                , String.valueOf(mGoodsClassList.get(mMerchandiseCategoryView.getCurrentSelectedLabel()).getId())
                , name.getText().toString().trim()
                , price.getText().toString().trim()
                , mPriceUnitList.get(mPriceUnitView.getCurrentSelectedLabel())
                , new HMCallback() {
                            @Override
                            public void onFailure(IOException e) {
                                showToast("网络不给力");
                            }

                            @Override
                            public void onResponse(Response response) {
                                // The raw response arrives on the network thread: it is parsed
                                // here and handled on the main thread.
                                String json;
                                try {
                                    // A failed read leaves the body text empty, and that text is
                                    // still passed to ApiResponse.parse.
                                    json = response.body().string();
                                } catch (IOException e) {
                                    json = "";
                                }
                                ApiResponse<String> apiResponse = ApiResponse.parse(json, new TypeToken<String>() {
                                });
                                // Runs the result checks and dialog creation on the main thread,
                                // because the view calls below must not run on the callback's
                                // thread.
                                runOnUiThread(() -> {
                                if (apiResponse.getRet() != 200) {
                                    showToast(apiResponse.getMsg());
                                } else if (apiResponse.getData().getCode() != 0) {
                                    showToast(apiResponse.getData().getMsg());
                                } else {
                                    // Stores the dialog in the field so the two listeners below
                                    // can dismiss it.
                                    dialog = showTwoDialog(UploadingActivity.this, "上传成功", "您的商品上传成功，是否继续上传"
                                            , "继续上传", "结束上传", sureListener, cancelListener);
                                }
                                });
                            }
                        });
    }

    /**
     * On "continue", clears the name and price for the next item but keeps the unit and category
     * selections.
     */
    View.OnClickListener sureListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            name.setText("");
            price.setText("");
            dialog.dismiss();
        }
    };
    /**
     * On "finish", dismisses the dialog before finishing so it does not outlive the activity.
     */
    View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dialog.dismiss();
            finish();
        }
    };
}
