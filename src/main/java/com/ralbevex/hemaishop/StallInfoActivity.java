/*
 * Shows a merchant's stall profile and routes each edit back into StallInfoViewModel. The merchant
 * it observes fills the texts and the four images, and edits go through another screen, the
 * category wheel popup or a camera/album chooser. Request codes tie the flows together: 100 is the
 * market, 200 the location, and 300–303 (camera) or 400–403 (album) the shop photo, ID card,
 * business license and food license in that order. onActivityResult decodes these codes. initView
 * must run before the observer is registered, because the observer writes into the views that
 * initView looks up.
 */
package com.ralbevex.hemaishop;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralbevex.bean.Category;
import com.ralbevex.bean.ItemMarket;
import com.ralbevex.bean.Snippet;
import com.ralbevex.manager.ToastManager;
import com.ralbevex.ui.StallInfoViewModel;
import com.ralbevex.utils.UrlUtils;
import com.squareup.picasso.Picasso;
import com.weigan.loopview.LoopView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 店铺信息
 */
public class StallInfoActivity extends BaseActivity implements View.OnClickListener {
    private View viewMask;
    private TextView etShopName;
    private TextView tvMarket;
    private TextView etAddress;
    private TextView etLocation;
    private TextView tvShopClass;
    private ImageView ivStall;
    private ImageView ivIdCard;
    private ImageView ivBusinessLicense;
    private ImageView ivFoodLicense;
    private StallInfoViewModel viewModel;
    /**
     * The category the open wheel shows, or null while it shows none.
     */
    private Category shownCategory;

    /**
     * A null context is ignored without error, so callers need not check it.
     */
    public static void start(Context context) {
        if (context != null) {
            context.startActivity(new Intent(context, StallInfoActivity.class));
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stall_info);
        initView();

        // The view model is scoped to this activity, so it outlives configuration changes, and the
        // observer below delivers the current merchant again to the new views.
        viewModel = ViewModelProviders.of(this).get(StallInfoViewModel.class);
        viewModel.getMerchant().observe(this, merchant -> {
            if (merchant == null) {
                return;
            }
            // Listeners are attached only after a non-null merchant arrives, so taps before
            // loading do nothing; which 0 selects the shop-photo codes 300 and 400.
            ivStall.setOnClickListener(v -> showUploadPhotoActionSheet(0));
            // 禁止修改证照信息
            ivIdCard.setOnClickListener(v -> ToastManager.getInstance().showToast("店铺证照信息请联系客服进行修改"));
            ivBusinessLicense.setOnClickListener(v -> ToastManager.getInstance().showToast("店铺证照信息请联系客服进行修改"));
            ivFoodLicense.setOnClickListener(v -> ToastManager.getInstance().showToast("店铺证照信息请联系客服进行修改"));

            // Each image URL is UrlUtils.HOST with the merchant's relative path appended; a null
            // path leaves the view unloaded. RGB_565 uses 2 bytes per pixel instead of 4 and drops
            // alpha.
            if (merchant.getPic() != null) {
                Picasso.with(this)
                        .load(UrlUtils.HOST + merchant.getPic())
                        .placeholder(R.drawable.shop_background)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(ivStall);
            }
            if (merchant.getCard_pic() != null) {
                Picasso.with(this)
                        .load(UrlUtils.HOST + merchant.getCard_pic())
                        .placeholder(R.drawable.card_icon)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(ivIdCard);
            }
            if (merchant.getBusiness_license() != null) {
                Picasso.with(this)
                        .load(UrlUtils.HOST + merchant.getBusiness_license())
                        .placeholder(R.drawable.permit_icon)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(ivBusinessLicense);
            }
            if (merchant.getFood_license() != null) {
                Picasso.with(this)
                        .load(UrlUtils.HOST + merchant.getFood_license())
                        .placeholder(R.drawable.food_permission)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(ivFoodLicense);
            }

            // Every merchant emission rewrites these texts, so they always show the view model's
            // latest merchant.
            etShopName.setText(merchant.getSname());
            tvMarket.setText(merchant.getEname());
            tvShopClass.setText(merchant.getClassname());
            etAddress.setText(merchant.getAddress());
        });
    }

    /**
     * 初始化视图
     */
    private void initView() {
        // 蒙版
        viewMask = findViewById(R.id.view_mask);
        viewMask.setVisibility(View.GONE);
        TextView tvTitle = findViewById(R.id.tv_title);
        findViewById(R.id.iv_title_back).setOnClickListener(this);
        etShopName = findViewById(R.id.et_change_message_shop_name);
        // Name and address edits open EditInfoActivity with 0 for the name and 1 for the address,
        // passing the text currently shown.
        findViewById(R.id.ll_stall_name).setOnClickListener(
                v -> EditInfoActivity.start(this, 0, etShopName.getText().toString()));
        tvMarket = findViewById(R.id.et_change_message_market);
        tvMarket.setOnClickListener(this);
        tvShopClass = findViewById(R.id.et_change_message_shop_class);
        tvShopClass.setOnClickListener(this);
        etAddress = findViewById(R.id.et_change_message_address);
        findViewById(R.id.ll_address_detail).setOnClickListener(
                v -> EditInfoActivity.start(this, 1, etAddress.getText().toString()));
        findViewById(R.id.iv_change_message_market).setOnClickListener(this);
        findViewById(R.id.iv_change_message_shop_class).setOnClickListener(this);
        etLocation = findViewById(R.id.et_change_message_location);
        findViewById(R.id.iv_change_message__location).setOnClickListener(this);
        tvTitle.setText("店铺信息");

        ivStall = findViewById(R.id.iv_stall);
        ivIdCard = findViewById(R.id.iv_id_card);
        ivBusinessLicense = findViewById(R.id.iv_business_license);
        ivFoodLicense = findViewById(R.id.iv_food_license);
    }

    /**
     * 响应点击事件
     */
    @Override
    public void onClick(View view) {
        // Each text and its arrow icon share a case, so both open the same flow. Codes 100 and 200
        // must match the checks in onActivityResult.
        switch (view.getId()) {
            case R.id.iv_title_back:
                finish();
                break;
            case R.id.et_change_message_shop_class://店铺类别
            case R.id.iv_change_message_shop_class:
                showCategorySelector();
                break;
            case R.id.et_change_message_market:
            case R.id.iv_change_message_market:
                startActivityForResult(SelectMarketActivity.class, 100);
                break;
            case R.id.iv_change_message__location:
                startActivityForResult(ShopLocationActivity.class, 200);
                break;
            default:
                break;
        }
    }

    /**
     * 显示类别选择器
     */
    private void showCategorySelector() {
        // With no parent the layout's root params are ignored, and the PopupWindow sets the width
        // and height itself.
        final View view = LayoutInflater.from(this).inflate(R.layout.item_popwindow, null);

        // The last argument makes the popup focusable, so it takes key events such as back.
        final PopupWindow window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setContentView(view);
        TextView tv_sure = view.findViewById(R.id.tv_popwindow_sure);
        TextView tv_cancle = view.findViewById(R.id.tv_popwindow_cancle);
        LoopView loopview = view.findViewById(R.id.loopView);

        // Categories are observed only while the popup is open. Each opening registers a fresh
        // observer, and closing the popup in any way removes it so observers do not pile up across
        // openings.
        Observer<List<Category>> observer = categories -> {
            // A null list leaves the wheel as it was; the observer stays registered and waits for
            // the next value.
            if (categories == null) {
                return;
            }
            List<String> categoryTypeList = new ArrayList<>();
            for (int i = 0; i < categories.size(); i++) {
                Category category = categories.get(i);
                categoryTypeList.add(category.getName());
            }
            // Each emission rebuilds the wheel from scratch, so a newer list replaces the old
            // items.
            loopview.setNotLoop();
            // The wheel's selection is only noted here and written to the view model when the
            // user confirms, so cancel keeps the old category.
            loopview.setListener(index ->
                    shownCategory = categories.get(index));
            loopview.setItems(categoryTypeList);
            // The wheel position and shownCategory are reset together, so confirming before any
            // scroll picks the first item. For example, with three categories, scrolling to index
            // 2 sets shownCategory to the third one, and confirming sends it.
            loopview.setInitPosition(0);
            // An empty list leaves nothing to confirm, and the confirm button then skips
            // setCategory.
            shownCategory = categories.isEmpty() ? null : categories.get(0);
            loopview.destroyDrawingCache();
        };
        // Registering with this activity as owner also ends the observation when the activity is
        // destroyed.
        viewModel.getMarketCategoryList().observe(this, observer);
        // 绑定
        tv_sure.setOnClickListener(v -> {
            // dismiss also runs the dismiss listener, so the observer is removed twice; LiveData
            // ignores the removal of an observer it no longer holds.
            window.dismiss();
            viewModel.getMarketCategoryList().removeObserver(observer);
            // shownCategory stays null until a list arrives, so confirming early changes nothing.
            if (shownCategory != null) {
                viewModel.setCategory(shownCategory);
            }
        });
        tv_cancle.setOnClickListener(v -> {
            window.dismiss();
            viewModel.getMarketCategoryList().removeObserver(observer);
        });
        // 显示
        window.setOnDismissListener(() -> {
            // This runs however the popup closes, including a back press, so the mask never stays
            // visible.
            viewMask.setVisibility(View.GONE);
            viewModel.getMarketCategoryList().removeObserver(observer);
        });
        window.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        viewMask.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 地址
        if (requestCode == 200 && resultCode == RESULT_OK) {
            // The Snippet extra must be present, otherwise this throws. Parts are joined with no
            // separator: city "A", district "B", snippet "C" and title "D" give "ABCD".
            Snippet snippet = (Snippet) data.getSerializableExtra("snippet");
            viewModel.setAddress(String.format("%s%s%s%s",
                    snippet.getCity(),
                    snippet.getAdName(),
                    snippet.getSnippet(),
                    snippet.getTitle()));
        }
        // 市场
        else if (requestCode == 100 && resultCode == RESULT_OK) {
            // The market chosen in SelectMarketActivity comes back under the key "Market".
            ItemMarket itemMarket = (ItemMarket) data.getSerializableExtra("Market");
            viewModel.setMarket(itemMarket);
        }
        // 相机/ 相册
        else if (resultCode == RESULT_OK) {
            String photoPath;
            // 拍照
            if (requestCode == 300) {
                // A camera result carries no image data, so the file is looked up by the same
                // request code that takePhoto passed to createPhotoFile.
                photoPath = handleTakePhotoResult(requestCode);
                viewModel.setShopPhoto(photoPath);
            } else if (requestCode == 301) {
                photoPath = handleTakePhotoResult(requestCode);
                viewModel.setIdCardPhoto(photoPath);
            } else if (requestCode == 302) {
                photoPath = handleTakePhotoResult(requestCode);
                viewModel.setBusinessLicensePhoto(photoPath);
            } else if (requestCode == 303) {
                photoPath = handleTakePhotoResult(requestCode);
                viewModel.setFoodLicensePhoto(photoPath);
            }
            // 从相册选择
            else if (requestCode == 400) {
                // For album picks the chosen image's Uri comes back in the result intent's data.
                photoPath = handleSelectPhotoResult(data.getData());
                viewModel.setShopPhoto(photoPath);
            } else if (requestCode == 401) {
                photoPath = handleSelectPhotoResult(data.getData());
                viewModel.setIdCardPhoto(photoPath);
            } else if (requestCode == 402) {
                photoPath = handleSelectPhotoResult(data.getData());
                viewModel.setBusinessLicensePhoto(photoPath);
            } else if (requestCode == 403) {
                photoPath = handleSelectPhotoResult(data.getData());
                viewModel.setFoodLicensePhoto(photoPath);
            }
        }
    }

    /**
     * 显示上传图片的ActionSheet
     */
    private void showUploadPhotoActionSheet(int which) {
        // which 0–3 maps to camera code 300+which and album code 400+which; any other value makes
        // both buttons just dismiss.
        final View view = LayoutInflater.from(this).inflate(R.layout.popwindow_camera, null);

        final PopupWindow window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setContentView(view);
        // Outside taps close the sheet, and the dismiss listener then hides the mask.
        window.setOutsideTouchable(true);
        // 照相
        view.findViewById(R.id.tv_pop_take_photo).setOnClickListener(v -> {
            window.dismiss();
            if (which == 0) {
                takePhoto(300);
            } else if (which == 1) {
                takePhoto(301);
            } else if (which == 2) {
                takePhoto(302);
            } else if (which == 3) {
                takePhoto(303);
            }
        });
        // 相册
        view.findViewById(R.id.tv_pop_album).setOnClickListener(v -> {
            window.dismiss();
            if (which == 0) {
                selectPhoto(400);
            } else if (which == 1) {
                selectPhoto(401);
            } else if (which == 2) {
                selectPhoto(402);
            } else if (which == 3) {
                selectPhoto(403);
            }
        });
        // 取消
        view.findViewById(R.id.tv_pop_cancel).setOnClickListener(v -> window.dismiss());
        // 显示
        window.setOnDismissListener(() -> viewMask.setVisibility(View.GONE));
        window.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        viewMask.setVisibility(View.VISIBLE);
    }

    /**
     * 获取拍照图片路径
     */
    private String handleTakePhotoResult(int requestCode) {
        // The original file comes from the view model and only the compressed copy's path is
        // returned.
        File originFile = viewModel.getPhotoFile(requestCode);
        String compressedPath = viewModel.compressImage(originFile.getAbsolutePath());
        // An empty string is the failure signal from compressImage; it is passed on to the caller
        // unchanged after the toast.
        if (compressedPath.equals("")) {
            ToastManager.getInstance().showToast("图片压缩失败，请重新上传！");
            return "";
        }
        return compressedPath;
    }

    /**
     * 获取相册图片路径
     */
    private String handleSelectPhotoResult(Uri uri) {
        // The view model turns the album Uri into a file path. An empty or null result stops here,
        // so compressImage only gets a real path.
        String originPath = viewModel.getFilePath(uri);
        if (TextUtils.isEmpty(originPath)) {
            ToastManager.getInstance().showToast("获取图片失败，请重新上传");
            return "";
        }
        String compressedPath = viewModel.compressImage(originPath);
        if (compressedPath.equals("")) {
            ToastManager.getInstance().showToast("图片压缩失败，请重新上传！");
            return "";
        }
        return compressedPath;
    }

    /**
     * 拍照
     */
    private void takePhoto(final int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Checking for a camera app first means no photo file is created when nothing can fill it.
        if (intent.resolveActivity(getPackageManager()) == null) {
            ToastManager.getInstance().showToast("未找到相机应用");
            return;
        }
        // The file is created under this request code so handleTakePhotoResult can find it again.
        File photoFile = viewModel.createPhotoFile(requestCode);
        if (photoFile == null) {
            ToastManager.getInstance().showToast("创建照片失败");
            return;
        }
        // 通过FileProvider提供照片输出地址
        Uri imgUri = FileProvider.getUriForFile(
                this,
                this.getApplicationContext().getPackageName() + ".fileprovider",
                photoFile);
        // With EXTRA_OUTPUT the camera writes the full image to the file. The FileProvider
        // authority has to be this package's name plus ".fileprovider".
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
        startActivityForResult(intent, requestCode);
    }

    /**
     * 相册获取
     */
    private void selectPhoto(final int requestCode) {
        // The picker lists images in shared external storage, and the chosen one returns to
        // onActivityResult under the given code.
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), requestCode);
    }
}
