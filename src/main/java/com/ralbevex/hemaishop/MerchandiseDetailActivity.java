/*
 * Provides one form screen for adding, editing and deleting a merchandise item: name, price, a
 * price unit label row and a category label row. onCreate reads the id extra, which picks add or
 * edit mode; initView wires the views and initData binds three ViewModel streams: the item fills
 * the form, the category list fills the category labels, and request events lock or unlock the
 * buttons and close the screen. Saving and the form refill both turn a selected label index into
 * an entry at the same index of the unit list or the category list, so each label row must keep
 * the order of its list. Two dialogs add or remove units and categories and push the changes back
 * to the main label rows.
 */
package com.ralbevex.hemaishop;

import android.app.Dialog;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralbevex.Injection;
import com.ralbevex.bean.Category;
import com.ralbevex.bean.Merchandise;
import com.ralbevex.manager.ToastManager;
import com.ralbevex.repository.Resource;
import com.ralbevex.repository.Status;
import com.ralbevex.ui.EventObserver;
import com.ralbevex.ui.MerchandiseDetailViewModel;
import com.ralbevex.utils.DisplayUtils;
import com.ralbevex.utils.InputFilters;
import com.ralbevex.view.CustomDialog;
import com.ralbevex.view.LabelsView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MerchandiseDetailActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Key that start writes the id under and onCreate reads it back with, so both sides always use
     * the same key.
     */
    private static final String EXTRA_MERCHANDISE_ID = "merchandise-position";

    /**
     * Read trimmed both when validating in onClick and when building the item in save.
     */
    private EditText name, price;
    private TextView tvDelete;
    private Button btnSave;
    private LabelsView mPriceUnitView;
    private LabelsView mMerchandiseCategoryView;
    private MerchandiseDetailViewModel viewModel;
    /**
     * Holds the upload-success dialog so that sureListener and cancelListener, which are created
     * before any dialog exists, can dismiss it.
     */
    private CustomDialog dialog;
    
    /**
     * Set once in onCreate and -1 when no extra was passed; a value above 0 selects edit mode in
     * initView and save, and it is also the id passed to getMerchandise and deleteMerchandise.
     */
    private int merchandiseId;

    /**
     * Opens add mode, because no id extra is put and onCreate then falls back to -1. A null
     * context does nothing.
     */
    public static void start(Context context) {
        if (context == null) {
            return;
        }
        context.startActivity(new Intent(context, MerchandiseDetailActivity.class));
    }

    /**
     * Opens in edit mode only when merchandiseId is above 0. A value of 0 or less still
     * opens add mode.
     */
    public static void start(Context context, int merchandiseId) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, MerchandiseDetailActivity.class);
        intent.putExtra(EXTRA_MERCHANDISE_ID, merchandiseId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchandise_detail);
        // The -1 default means add mode for any launch that did not go through start(Context,
        // int).
        merchandiseId = getIntent().getIntExtra(EXTRA_MERCHANDISE_ID, -1);
        // initView must run first, because the observers registered in initData write into the
        // fields it assigns.
        initView();
        initData();
    }

    private void initView() {
        TextView tvTitle = findViewById(R.id.tv_title);
        findViewById(R.id.iv_title_back).setOnClickListener(this);
        tvDelete = findViewById(R.id.tv_delete_merchandise);
        tvDelete.setOnClickListener(this);
        name = findViewById(R.id.et_uploading_name);
        price = findViewById(R.id.et_uploading_price);
        mMerchandiseCategoryView = findViewById(R.id.merchandise_categories);
        btnSave = findViewById(R.id.btn_uploading);
        btnSave.setOnClickListener(this);
        mPriceUnitView = findViewById(R.id.price_units);
        Button btnEditUnits = findViewById(R.id.btn_price_unit_edit);
        Button btnEditCategory = findViewById(R.id.btn_category_edit);
        btnEditUnits.setOnClickListener(v -> showEditPriceUnitDialog());
        btnEditCategory.setOnClickListener(v -> showEditCategoryDialog());

        if (merchandiseId > 0) {
            tvTitle.setText("编辑商品");
            tvDelete.setVisibility(View.VISIBLE);
        } else {
            tvTitle.setText("上传商品");
            tvDelete.setVisibility(View.GONE);
        }
    }

    private void initData() {
        // The factory from Injection builds the ViewModel, and ViewModelProviders returns the same
        // instance for this activity while it lives.
        viewModel = ViewModelProviders.of(this, Injection.provideMerchandiseDetailViewModelFactory(getApplication())).get(MerchandiseDetailViewModel.class);
        // Fills the form once the item arrives: the unit is matched by string equality against the
        // stored unit list, and the category by comparing the item's cid string with each category
        // id turned into a string, for example cid "3" selects the category whose id is 3.
        viewModel.getMerchandise(merchandiseId).observe(this, merchandise -> {
            if (merchandise == null) {
                return;
            }
            name.setText(merchandise.getGname());
            price.setText(merchandise.getPrice());
            List<String> unitList = viewModel.loadPriceUnitList();
            if (unitList != null) {
                for (int i = 0; i < unitList.size(); i++) {
                    if (Objects.equals(unitList.get(i), merchandise.getUnit())) {
                        mPriceUnitView.setCurrentSelect(i);
                        break;
                    }
                }
            }
            // Reads only the value already loaded; if categories have not arrived yet, nothing is
            // selected here, and the categories observer below only sets the labels.
            List<Category> categoryList = viewModel.getCategoryList().getValue();
            if (categoryList != null) {
                for (int i = 0; i < categoryList.size(); i++) {
                    Category category = categoryList.get(i);
                    if (category == null) {
                        continue;
                    }
                    if (Objects.equals(merchandise.getCid(), String.valueOf(category.getId()))) {
                        mMerchandiseCategoryView.setCurrentSelect(i);
                        break;
                    }
                }
            }
        });
        // Labels are added in list order, so label index i stands for categoryList.get(i); save
        // and the refill above rely on this.
        viewModel.getCategoryList().observe(this, categoryList -> {
            if(categoryList == null) {
                return;
            }
            List<String> categoryNameList = new ArrayList<>();
            for (Category category : categoryList) {
                categoryNameList.add(category.getName());
            }
            mMerchandiseCategoryView.setLabels(categoryNameList);
        });
        // The first value is the request kind: 0 add, 1 edit, 2 delete. LOADING disables save and
        // delete so a second request cannot start, and SUCCESS or ERROR re-enables them.
        viewModel.getNetworkEvent().observe(this, new EventObserver<Pair<Integer, Resource<Merchandise>>>() {
            @Override
            public void onEvent(Pair<Integer, Resource<Merchandise>> result) {
                if (result == null || result.first == null) {
                    return;
                }
                // 0: add, 1: edit, 2: delete
                switch (result.first) {
                    // An add that succeeds keeps the screen open and asks whether to add another;
                    // sureListener and cancelListener handle the two answers.
                    case 0:
                        if (result.second == null) {
                            break;
                        }
                        if (result.second.status == Status.SUCCESS) {
                            dialog = showTwoDialog(MerchandiseDetailActivity.this, "上传成功",
                                    "您的商品上传成功，是否继续上传", "继续上传", "结束上传", sureListener, cancelListener);
                            btnSave.setEnabled(true);
                            tvDelete.setEnabled(true);
                        } else if (result.second.status == Status.LOADING) {
                            btnSave.setEnabled(false);
                            tvDelete.setEnabled(false);
                        } else if (result.second.status == Status.ERROR) {
                            btnSave.setEnabled(true);
                            tvDelete.setEnabled(true);
                        }
                        break;
                    case 1:
                        if (result.second == null) {
                            break;
                        }
                        // Edit and delete (case 2) both close the screen on success after showing
                        // a toast.
                        if (result.second.status == Status.SUCCESS) {
                            ToastManager.getInstance().showToast("保存成功");
                            finish();
                            btnSave.setEnabled(true);
                            tvDelete.setEnabled(true);
                        } else if (result.second.status == Status.LOADING) {
                            btnSave.setEnabled(false);
                            tvDelete.setEnabled(false);
                        } else if (result.second.status == Status.ERROR) {
                            btnSave.setEnabled(true);
                            tvDelete.setEnabled(true);
                        }
                        break;
                    case 2:
                        if (result.second == null) {
                            break;
                        }
                        if (result.second.status == Status.SUCCESS) {
                            ToastManager.getInstance().showToast("删除成功");
                            finish();
                            btnSave.setEnabled(true);
                            tvDelete.setEnabled(true);
                        } else if (result.second.status == Status.LOADING) {
                            btnSave.setEnabled(false);
                            tvDelete.setEnabled(false);
                        } else if (result.second.status == Status.ERROR) {
                            btnSave.setEnabled(true);
                            tvDelete.setEnabled(true);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        // Sets the unit labels once at setup; afterwards only the unit dialog replaces them.
        mPriceUnitView.setLabels(viewModel.loadPriceUnitList());
    }

    /**
     * "Continue uploading": clears the text and both label selections and keeps the screen open;
     * merchandiseId is unchanged, so the next save is again an add.
     */
    View.OnClickListener sureListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            name.setText("");
            price.setText("");
            mPriceUnitView.clearAllSelect();
            mMerchandiseCategoryView.clearAllSelect();
            dialog.dismiss();
        }
    };

    /**
     * "End uploading": closes the dialog and the screen.
     */
    View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dialog.dismiss();
            finish();
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_title_back:
                finish();
                break;
            case R.id.tv_delete_merchandise:
                // Sends the delete at once, with no confirmation step; the button is shown only in
                // edit mode.
                viewModel.deleteMerchandise(merchandiseId);
                break;
            case R.id.btn_uploading:
                // Checks run in this order: name, price non-empty, price not zero, unit chosen,
                // category chosen. The first failure shows a toast and nothing is sent. compareTo
                // ignores scale, so "0.00" also counts as zero, as does a price that is no number,
                // such as a lone ".".
                BigDecimal priceValue;
                // Parsed before the checks so the zero check below can use it; text that does not
                // parse becomes zero.
                try {
                    priceValue = new BigDecimal(price.getText().toString().trim());
                } catch (NumberFormatException e) {
                    priceValue = BigDecimal.ZERO;
                }
                if (TextUtils.isEmpty(name.getText().toString().trim())) {
                    ToastManager.getInstance().showToast("商品名称不能为空！");
                } else if (TextUtils.isEmpty(price.getText().toString().trim())) {
                    ToastManager.getInstance().showToast("商品价格不能为空！");
                } else if (priceValue.compareTo(BigDecimal.ZERO) == 0) {
                    ToastManager.getInstance().showToast("商品价格必须大于0！");
                    break;
                } else if (mPriceUnitView.getCurrentSelectedLabel() < 0) {
                    ToastManager.getInstance().showToast("请选择价格单位！");
                } else if (mMerchandiseCategoryView.getCurrentSelectedLabel() < 0) {
                    ToastManager.getInstance().showToast("请选择商品品类！");
                } else {
                    save();
                    break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * onClick has already checked that both label indexes are 0 or more; if the category list has
     * not loaded, nothing is sent and no message is shown.
     */
    private void save() {
        List<String> unitList = viewModel.loadPriceUnitList();
        List<Category> categories = viewModel.getCategoryList().getValue();
        if (categories == null) {
            return;
        }
        Merchandise merchandise = new Merchandise();
        merchandise.setGname(name.getText().toString().trim());
        merchandise.setPrice(price.getText().toString().trim());
        // The unit labels were set from the same loadPriceUnitList list, so a selected label at
        // index 2 maps to unitList.get(2).
        merchandise.setUnit(unitList.get(mPriceUnitView.getCurrentSelectedLabel()));
        merchandise.setCid(String.valueOf(categories.get(mMerchandiseCategoryView.getCurrentSelectedLabel()).getId()));
        // Edit sends the id as a string; add leaves the id unset.
        if (merchandiseId > 0) {
            merchandise.setId(String.valueOf(merchandiseId));
            viewModel.editMerchandise(merchandise);
        } else {
            viewModel.addMerchandise(merchandise);
        }
    }

    /**
     * Edits the shared unit list in place: the save button shows only while the input has text,
     * and added or removed entries are pushed at once to both the dialog labels and the form's
     * unit row.
     */
    public void showEditPriceUnitDialog(){
        final Dialog dialog = new Dialog(this, R.style.dialog);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_price_unit_edit, null, false);
        TextView tvOk =  dialogView.findViewById(R.id.tv_save);
        tvOk.setVisibility(View.GONE);
        EditText etInput = dialogView.findViewById(R.id.et_price_unit_input);
        dialogView.findViewById(R.id.iv_close).setOnClickListener(view -> dialog.dismiss());
        etInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s==null||s.length()==0){
                    tvOk.setVisibility(View.GONE);
                }else {
                    tvOk.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // Applies the special-character filter, then caps input at 5 characters.
        etInput.setFilters(new InputFilter[]{InputFilters.SpecialCharacterFilter,new InputFilter.LengthFilter(5)});
        final LabelsView lvPriceUnits = dialogView.findViewById(R.id.price_units);
        final List<String> unitList = viewModel.loadPriceUnitList();
        lvPriceUnits.setLabels(unitList);
        tvOk.setOnClickListener(v -> {
            if (!TextUtils.isEmpty(etInput.getText().toString().trim())) {
                // Caps the list at 10: with 9 units one more is accepted, and the next add shows
                // the limit toast.
                if (unitList.size() < 10) {
                    // Adds the untrimmed text; trimming is used only for the emptiness check
                    // above.
                    unitList.add(etInput.getText().toString());
                    etInput.setText("");
                    lvPriceUnits.setLabels(unitList);
                    mPriceUnitView.setLabels(unitList);
                    viewModel.savePriceUnitList(unitList);
                } else {
                    ToastManager.getInstance().showToast("价格单位最多为10个");
                }
            }
        });
        final ImageView imgDelete = dialogView.findViewById(R.id.iv_delete);
        final TextView tvConfirmDelete = dialogView.findViewById(R.id.tv_confirm_delete);
        // Deletion takes two taps: the first, with a unit selected, swaps the delete icon for a
        // confirm button.
        imgDelete.setOnClickListener(v -> {
            if (lvPriceUnits.getCurrentSelectedLabel() < 0) {
                ToastManager.getInstance().showToast("请选择要删除的价格单位");
            } else {
                tvConfirmDelete.setVisibility(View.VISIBLE);
                imgDelete.setVisibility(View.INVISIBLE);
            }
        });
        tvConfirmDelete.setOnClickListener(v -> {
            if (lvPriceUnits.getCurrentSelectedLabel() < 0) {
                ToastManager.getInstance().showToast("请选择要删除的价格单位");
            } else {
                // Removes by position, the selected label's index, which matches unitList because
                // the labels were set from it.
                unitList.remove(lvPriceUnits.getCurrentSelectedLabel());
                lvPriceUnits.setLabels(unitList);
                mPriceUnitView.setLabels(unitList);
                // 存入本地
                SharedPreferences.Editor editor = getSharedPreferences("upload-merchandise",
                        Context.MODE_PRIVATE).edit();
                // Joins the units with a trailing comma, so a list "kg","box" is stored as
                // "kg,box,".
                StringBuilder priceUnits = new StringBuilder();
                for (String unit : unitList) {
                    priceUnits.append(unit).append(",");
                }
                editor.putString("price-unit", priceUnits.toString());
                editor.apply();
            }
            // Both branches reset to the delete icon, so every tap on confirm ends the confirm
            // step.
            tvConfirmDelete.setVisibility(View.INVISIBLE);
            imgDelete.setVisibility(View.VISIBLE);
        });
        // The dialog is 310 dp wide and as tall as its content.
        dialog.setContentView(dialogView, new ViewGroup.LayoutParams(DisplayUtils.dp2px(this, 310), ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.show();
    }

    /**
     * Categories are not edited in place: add and delete go through the ViewModel, and this
     * dialog's labels change only when categoryData emits to labelObserver.
     */
    private void showEditCategoryDialog() {
        final Dialog dialog = new Dialog(this, R.style.dialog);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_merchandise_category_edit, null, false);
        dialogView.findViewById(R.id.iv_close).setOnClickListener(view -> dialog.dismiss());
        final TextView tvOk = dialogView.findViewById(R.id.tv_save);
        tvOk.setVisibility(View.GONE);
        final EditText etMerchandiseInput = dialogView.findViewById(R.id.et_merchandise_input);
        etMerchandiseInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s==null||s.length()==0){
                    tvOk.setVisibility(View.GONE);
                }else {
                    tvOk.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Same filters as for units, but with names capped at 4 characters.
        etMerchandiseInput.setFilters(new InputFilter[]{InputFilters.SpecialCharacterFilter,new InputFilter.LengthFilter(4)});
        // The category label row in this dialog layout uses the price_units id.
        final LabelsView lvMerchandiseCategories = dialogView.findViewById(R.id.price_units);
        // Registered with the activity as owner, and removed when the dialog closes.
        final LiveData<List<Category>> categoryData = viewModel.getCategoryList();
        final Observer<List<Category>> labelObserver = categoryList -> {
            if(categoryList == null) {
                return;
            }
            List<String> categoryNameList = new ArrayList<>();
            for (Category category : categoryList) {
                categoryNameList.add(category.getName());
            }
            lvMerchandiseCategories.setLabels(categoryNameList);
        };
        categoryData.observe(this, labelObserver);
        dialog.setOnDismissListener(d -> categoryData.removeObserver(labelObserver));
        tvOk.setOnClickListener(v -> {
            if (!TextUtils.isEmpty(etMerchandiseInput.getText().toString().trim())) {
                List<Category> categories = categoryData.getValue();
                // Caps categories at 6 and also refuses while the list is null: with 5 categories
                // one add is accepted, and the next is refused.
                if (categories == null || categories.size() >= 6) {
                    ToastManager.getInstance().showToast("商品分类最多为6个");
                } else {
                    String category = etMerchandiseInput.getText().toString();
                    // Unlike the unit dialog, the labels are not reset here; they update through
                    // labelObserver.
                    viewModel.addCategory(category);
                    etMerchandiseInput.setText("");
                    dialogView.invalidate();
                }
            }
        });
        final ImageView imgDelete = dialogView.findViewById(R.id.iv_delete);
        final TextView tvConfirmDelete = dialogView.findViewById(R.id.tv_confirm_delete);
        imgDelete.setOnClickListener(v -> {
            if (lvMerchandiseCategories.getCurrentSelectedLabel() < 0) {
                ToastManager.getInstance().showToast("请选择要删除的商品分类");
            } else {
                tvConfirmDelete.setVisibility(View.VISIBLE);
                imgDelete.setVisibility(View.INVISIBLE);
            }
        });
        tvConfirmDelete.setOnClickListener(v -> {
            if (lvMerchandiseCategories.getCurrentSelectedLabel() < 0) {
                ToastManager.getInstance().showToast("请选择要删除的商品分类");
            } else {
                List<Category> categories = categoryData.getValue();
                if (categories != null) {
                    List<Category> deletes = new ArrayList<>();
                    // deleteCategory takes a list, so the single selected category is wrapped in
                    // one. The dialog labels share their order with categoryData.
                    deletes.add(categories.get(lvMerchandiseCategories.getCurrentSelectedLabel()));
                    viewModel.deleteCategory(deletes);
                }
            }
            tvConfirmDelete.setVisibility(View.INVISIBLE);
            imgDelete.setVisibility(View.VISIBLE);
        });
        dialog.setContentView(dialogView, new ViewGroup.LayoutParams(DisplayUtils.dp2px(this, 310), ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.show();
    }
}
