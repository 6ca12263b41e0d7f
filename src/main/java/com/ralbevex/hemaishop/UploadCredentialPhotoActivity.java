/*
 * Lets a merchant attach four credential photos (shop, ID card, business license, food license),
 * view sample photos and submit them for review, with all state kept in
 * UploadCredentialPhotoViewModel. A tap on a photo slot goes through handleUpload, then a bottom
 * popup offers camera or gallery; each choice starts an activity whose request code ends in the
 * slot index. onActivityResult maps that code back to a slot, compresses the image through the
 * view model and stores the resulting path. The LiveData observers then redraw each slot with
 * Picasso. The merchant's examine status drives the submit button's text and enabled state, or
 * opens MainActivity once approved, and submit results arrive as events that open a dialog.
 */
package com.ralbevex.hemaishop;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralbevex.Injection;
import com.ralbevex.bean.Merchant;
import com.ralbevex.manager.ToastManager;
import com.ralbevex.repository.Resource;
import com.ralbevex.repository.Status;
import com.ralbevex.ui.EventObserver;
import com.ralbevex.ui.UploadCredentialPhotoViewModel;
import com.ralbevex.utils.UrlUtils;
import com.ralbevex.view.CustomDialog;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Objects;

public class UploadCredentialPhotoActivity extends BaseActivity {

    private TextView tvShopPhotoExample;
    private TextView tvIdCardPhotoExample;
    private TextView tvBusinessLicensePhotoExample;
    private TextView tvFoodLicensePhotoExample;
    private TextView tvAgreement;
    private ImageView ivShopPhoto;
    private ImageView ivIdCardPhoto;
    private ImageView ivBusinessLicensePhoto;
    private ImageView ivFoodLicensePhoto;
    private TextView tvSubmit;
    private TextView tvShopPhotoUpload;
    private TextView tvIdCardPhotoUpload;
    private TextView tvBusinessLicensePhotoUpload;
    private TextView tvFoodLicensePhotoUpload;
    private View viewMask;
    private ImageView ivExample;
    private TextView tvTip;
    /**
     * Holds the most recent result dialog so successListener can dismiss it; each new dialog
     * overwrites this reference.
     */
    private CustomDialog dialog;


    private UploadCredentialPhotoViewModel viewModel;

    /**
     * Used as the button handler of every result dialog, for both success and failure; it only
     * dismisses, so the user stays on this screen.
     */
    protected View.OnClickListener successListener = v -> {
        if (dialog != null) {
            dialog.dismiss();
        }
    };

    public static void start(Context context) {
        // A null context is ignored rather than causing a crash.
        if (context != null) {
            Intent intent = new Intent(context, UploadCredentialPhotoActivity.class);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_credential_photo);

        // initView must run first because initListener and initViewModel both use the view fields;
        // observers are registered last so that values delivered on registration find the views
        // ready.
        initView();

        initListener();

        initViewModel();

    }

    private void initView() {
        tvShopPhotoExample = findViewById(R.id.tv_shop_photo_example);
        tvIdCardPhotoExample = findViewById(R.id.tv_id_card_photo_example);
        tvBusinessLicensePhotoExample = findViewById(R.id.tv_business_license_photo_example);
        tvFoodLicensePhotoExample = findViewById(R.id.tv_food_license_photo_example);
        tvAgreement = findViewById(R.id.tv_agreement);
        ivShopPhoto = findViewById(R.id.iv_shop_photo);
        ivIdCardPhoto = findViewById(R.id.iv_id_card_photo);
        ivBusinessLicensePhoto = findViewById(R.id.iv_business_license_photo);
        ivFoodLicensePhoto = findViewById(R.id.iv_food_license_photo);
        tvSubmit = findViewById(R.id.tv_submit);
        tvShopPhotoUpload = findViewById(R.id.tv_shop_photo_upload);
        tvIdCardPhotoUpload = findViewById(R.id.tv_id_card_photo_upload);
        tvBusinessLicensePhotoUpload = findViewById(R.id.tv_business_license_photo_upload);
        tvFoodLicensePhotoUpload = findViewById(R.id.tv_food_license_photo_upload);
        viewMask = findViewById(R.id.view_mask);
        ivExample = findViewById(R.id.iv_example);
        tvTip = findViewById(R.id.tv_tip);
    }

    private void initViewModel() {
        // The view model is scoped to this activity and built by the injected factory, so it
        // survives configuration changes and keeps chosen photo paths across rotation.
        viewModel = ViewModelProviders.
                of(this, Injection.provideUploadCredentialPhotoViewModelFactory(getApplication())).
                get(UploadCredentialPhotoViewModel.class);

        viewModel.getShopPhotoPath().observe(this, shopPhotoPath -> {
            // A null or empty path resets the slot to the upload icon and hides its "uploaded"
            // marker; otherwise the path is appended to UrlUtils.HOST to build the load URL.
            if (TextUtils.isEmpty(shopPhotoPath)) {
                ivShopPhoto.setImageResource(R.drawable.icon_upload);

                tvShopPhotoUpload.setVisibility(View.GONE);
            } else {
                // RGB_565 uses 2 bytes per pixel instead of 4, fit() scales to the view's measured
                // size and centerCrop() fills it; icon_upload shows while loading.
                Picasso.with(this).load(UrlUtils.HOST + shopPhotoPath).
                        placeholder(R.drawable.icon_upload).
                        config(Bitmap.Config.RGB_565).
                        fit().centerCrop().
                        into(ivShopPhoto);

                //图片上传标志是否可见
                tvShopPhotoUpload.setVisibility(TextUtils.isEmpty(shopPhotoPath) ? View.GONE : View.VISIBLE);
            }
        });

        // Same empty/non-empty handling as the shop slot, applied to the ID card slot.
        viewModel.getIdCardPhotoPath().observe(this, idPhotoPath -> {
            if (TextUtils.isEmpty(idPhotoPath)) {
                ivIdCardPhoto.setImageResource(R.drawable.icon_upload);

                tvIdCardPhotoUpload.setVisibility(View.GONE);
            } else {
                Picasso.with(this).load(UrlUtils.HOST + idPhotoPath).
                        placeholder(R.drawable.icon_upload).
                        config(Bitmap.Config.RGB_565).
                        fit().centerCrop().
                        into(ivIdCardPhoto);

                tvIdCardPhotoUpload.setVisibility(View.VISIBLE);
            }
        });

        // Same handling, applied to the business license slot.
        viewModel.getBusinessLicensePhotoPath().observe(this, businessLicensePhotoPath -> {
            if (TextUtils.isEmpty(businessLicensePhotoPath)) {
                ivBusinessLicensePhoto.setImageResource(R.drawable.icon_upload);

                tvBusinessLicensePhotoUpload.setVisibility(View.GONE);
            } else {
                Picasso.with(this).load(UrlUtils.HOST + businessLicensePhotoPath).
                        placeholder(R.drawable.icon_upload).
                        config(Bitmap.Config.RGB_565).
                        fit().centerCrop().
                        into(ivBusinessLicensePhoto);

                tvBusinessLicensePhotoUpload.setVisibility(View.VISIBLE);
            }
        });

        // Same handling, applied to the food license slot.
        viewModel.getFoodLicensePhotoPath().observe(this, foodLicensePhotoPath -> {
            if (TextUtils.isEmpty(foodLicensePhotoPath)) {
                ivFoodLicensePhoto.setImageResource(R.drawable.icon_upload);

                tvFoodLicensePhotoUpload.setVisibility(View.GONE);
            } else {
                Picasso.with(this).load(UrlUtils.HOST + foodLicensePhotoPath).
                        placeholder(R.drawable.icon_upload).
                        config(Bitmap.Config.RGB_565).
                        fit().centerCrop().
                        into(ivFoodLicensePhoto);

                tvFoodLicensePhotoUpload.setVisibility(View.VISIBLE);
            }
        });

        //上传四个商户相关照片
        viewModel.getSubmitTip().observe(this, new EventObserver<Pair<Integer, Resource<Merchant>>>() {
            @Override
            public void onEvent(Pair<Integer, Resource<Merchant>> data) {
                // Only ERROR results are shown from this stream; SUCCESS and any other status
                // produce no dialog.
                if (data != null && data.first != null && data.second != null) {

                    if (data.second.status == Status.ERROR) {
                        dialog = showSingleDialog(UploadCredentialPhotoActivity.this, "提交失败", data.second.message, "知道了", successListener);
                    }
                }
            }
        });

        //上传四个商户相关照片成功要走的路
        viewModel.getSubmitEvent().observe(this, new EventObserver<Pair<Integer, Resource<Merchant>>>() {
            @Override
            public void onEvent(Pair<Integer, Resource<Merchant>> data) {
                if (data != null && data.first != null && data.second != null) {
                    if (data.second.status == Status.SUCCESS) {
                        // On success the dialog body is the examine_info text of the Merchant
                        // returned in the resource.
                        dialog = showSingleDialog(UploadCredentialPhotoActivity.this, "提交成功", data.second.data.getExamine_info(), "知道了", successListener);

                    } else if (data.second.status == Status.ERROR) {
                        dialog = showSingleDialog(UploadCredentialPhotoActivity.this, "提交失败", data.second.message, "知道了", successListener);
                    }
                }
            }
        });
        //获取商铺相关信息
        viewModel.getMerchant().observe(this, merchant -> {
            // Until merchant data arrives the screen keeps its layout defaults; handleUpload also
            // does nothing while this value is null.
            if (merchant == null) {
                return;
            }

            if ("1".equals(merchant.getExamine())) {//商家已经通过审核
                MainActivity.start(UploadCredentialPhotoActivity.this);
                // Finishing removes this screen from the back stack, so returning from
                // MainActivity does not show it again.
                UploadCredentialPhotoActivity.this.finish();
            } else {
                tvTip.setText(merchant.getExamine_info());

                if ("0".equals(merchant.getExamine())) {//审核中
                    tvSubmit.setText("审核中");

                    tvSubmit.setEnabled(false);
                } else if ("2".equals(merchant.getExamine())) {//审核驳回，可以重新提交审核
                    tvSubmit.setText("重新提交审核");

                    tvSubmit.setEnabled(true);
                } else {                                     //需要提交审核
                    // Any other examine value, including null, is treated as not yet submitted.
                    tvSubmit.setText("提交审核");

                    tvSubmit.setEnabled(true);
                }
            }
        });
    }

    private void initListener() {
        // Each sample link opens the same overlay with a fixed drawable; the slots below pass
        // indexes 0 to 3, which become the last digit of the request codes.
        tvShopPhotoExample.setOnClickListener(v -> showExamplePhoto(R.drawable.shop_background));

        tvIdCardPhotoExample.setOnClickListener(v -> showExamplePhoto(R.drawable.card_icon));

        tvBusinessLicensePhotoExample.setOnClickListener(v -> showExamplePhoto(R.drawable.permit_icon));

        tvFoodLicensePhotoExample.setOnClickListener(v -> showExamplePhoto(R.drawable.food_permission));

        ivShopPhoto.setOnClickListener(v -> handleUpload(0));

        ivIdCardPhoto.setOnClickListener(v -> handleUpload(1));

        ivBusinessLicensePhoto.setOnClickListener(v -> handleUpload(2));

        ivFoodLicensePhoto.setOnClickListener(v -> handleUpload(3));

        // Tapping either the enlarged sample or the dimming mask closes the overlay.
        ivExample.setOnClickListener(v -> hideExamplePhoto());

        viewMask.setOnClickListener(v -> hideExamplePhoto());

        // The button is disabled while examine is "0", so submit cannot be triggered during review
        // from here.
        tvSubmit.setOnClickListener(v -> viewModel.submit());

        findViewById(R.id.iv_back).setOnClickListener(v -> onBackPressed());
    }

    @Override
    public void onBackPressed() {//跳转到登陆页面
        LoginActivity.start(UploadCredentialPhotoActivity.this);
        UploadCredentialPhotoActivity.this.finish();
    }

    private void handleUpload(int order) {
        // Reads the current LiveData value directly; Objects.equals keeps a null examine value
        // from throwing and lets it through to the action sheet.
        Merchant merchant = viewModel.getMerchant().getValue();
        if (merchant != null) {
            if (Objects.equals(merchant.getExamine(), "0")) {
                ToastManager.getInstance().showToast("店铺审核中，暂时不能上传");
            } else {
                showUploadPhotoActionSheet(order);
            }
        }
    }

    /**
     * 显示示例照片
     *
     * @param drawableId 图片资源
     */
    private void showExamplePhoto(@DrawableRes int drawableId) {
        // The mask is shown with the image so a tap outside the sample also dismisses it.
        ivExample.setImageResource(drawableId);

        viewMask.setVisibility(View.VISIBLE);
        ivExample.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏示例照片
     */
    private void hideExamplePhoto() {
        viewMask.setVisibility(View.GONE);
        ivExample.setVisibility(View.GONE);
    }

    /**
     * 显示上传照片的弹出菜单
     *
     * @param order 图片序号
     */
    private void showUploadPhotoActionSheet(int order) {
        // Inflated with a null root, so the popup's width and height come only from the
        // PopupWindow arguments: full width, content height; the true flag makes it focusable so
        // back and outside taps close it.
        View popWindowView = LayoutInflater.from(this).inflate(R.layout.popwindow_camera, null);
        final PopupWindow window = new PopupWindow(popWindowView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setContentView(popWindowView);
        window.setOutsideTouchable(true);

        View tvTakePhoto = popWindowView.findViewById(R.id.tv_pop_take_photo);
        View tvSelectPhoto = popWindowView.findViewById(R.id.tv_pop_album);
        View tvCancel = popWindowView.findViewById(R.id.tv_pop_cancel);

        // 拍照请求码 300-303，相册请求码 400-403，与图片序号一一对应
        tvTakePhoto.setOnClickListener(v -> {
            window.dismiss();

            // An order outside 0 to 3 just closes the popup without launching anything.
            if (order == 0) {
                takePhoto(300);
            } else if (order == 1) {
                takePhoto(301);
            } else if (order == 2) {
                takePhoto(302);
            } else if (order == 3) {
                takePhoto(303);
            }
        });

        tvSelectPhoto.setOnClickListener(v -> {
            window.dismiss();

            if (order == 0) {
                selectPhoto(400);
            } else if (order == 1) {
                selectPhoto(401);
            } else if (order == 2) {
                selectPhoto(402);
            } else if (order == 3) {
                selectPhoto(403);
            }

        });

        tvCancel.setOnClickListener(v -> window.dismiss());

        // Hides the mask however the popup closes: an option, cancel, an outside tap or back.
        window.setOnDismissListener(() -> viewMask.setVisibility(View.GONE));

        window.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);

        // The mask is shown after the popup appears so the screen behind it is dimmed while the
        // sheet is open.
        viewMask.setVisibility(View.VISIBLE);
    }

    private void takePhoto(int requestCode) {
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A null result means no app can take a photo; this is checked before the view model
        // creates a file, so no file is created in that case.
        if (takePhotoIntent.resolveActivity(getPackageManager()) != null) {
            // The file is requested by request code; handleTakePhotoResult later gets it back with
            // getPhotoFile using the same code.
            File photoFile = viewModel.createPhotoFile(requestCode);
            if (photoFile != null) {
                Uri photoUri;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    photoUri = FileProvider.getUriForFile(this,
                            getApplicationContext().getPackageName() + ".fileprovider",
                            photoFile);
                } else {
                    photoUri = Uri.fromFile(photoFile);
                }
                // EXTRA_OUTPUT makes the camera app write the full-size image into photoFile,
                // which is why camera results are read from that file rather than from the result
                // intent.
                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                startActivityForResult(takePhotoIntent, requestCode);
            } else {
                ToastManager.getInstance().showToast("创建照片失败");
            }
        } else {
            ToastManager.getInstance().showToast("未找到相机应用");
        }
    }

    private void selectPhoto(int requestCode) {
        // The gallery picker returns the chosen image's content URI as the data of the result
        // intent.
        Intent selectPhotoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        startActivityForResult(selectPhotoIntent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored, so the slot keeps its previous photo.
        if (resultCode == RESULT_OK) {
            // Codes 300 to 303 are read from the prepared camera file; 400 to 403 come from the
            // returned URI. For example, code 402 is gallery for slot 2, the business license.
            if (requestCode == 300) {
                String photoPath = handleTakePhotoResult(requestCode);

                viewModel.setShopPhoto(photoPath);
            } else if (requestCode == 301) {
                String photoPath = handleTakePhotoResult(requestCode);

                viewModel.setIdCardPhoto(photoPath);
            } else if (requestCode == 302) {
                String photoPath = handleTakePhotoResult(requestCode);

                viewModel.setBusinessLicensePhoto(photoPath);
            } else if (requestCode == 303) {
                String photoPath = handleTakePhotoResult(requestCode);

                viewModel.setFoodLicensePhoto(photoPath);

            } else if (requestCode == 400) {
                String photoPath = handleSelectPhotoResult(data.getData());

                viewModel.setShopPhoto(photoPath);
            } else if (requestCode == 401) {
                String photoPath = handleSelectPhotoResult(data.getData());

                viewModel.setIdCardPhoto(photoPath);
            } else if (requestCode == 402) {
                String photoPath = handleSelectPhotoResult(data.getData());

                viewModel.setBusinessLicensePhoto(photoPath);
            } else if (requestCode == 403) {
                String photoPath = handleSelectPhotoResult(data.getData());

                viewModel.setFoodLicensePhoto(photoPath);
            }
        }
    }

    /**
     * Returns the compressed file's path, or "" after showing a toast when compression reports
     * failure; callers pass the result straight to the slot's setter.
     */
    private String handleTakePhotoResult(int requestCode) {
        File photoFile = viewModel.getPhotoFile(requestCode);

        String compressedPath = viewModel.compressImage(photoFile.getAbsolutePath());
        if (compressedPath.equals("")) {
            ToastManager.getInstance().showToast("图片压缩失败，请重新上传！");
            return "";
        } else {

            return compressedPath;

        }
    }


    /**
     * getFilePath turns the picker's content URI into a file path; a null or empty result shows a
     * toast and returns "" without compressing.
     */
    private String handleSelectPhotoResult(Uri selectedImageUri) {

        String selectedImagePath = viewModel.getFilePath(selectedImageUri);
        if (TextUtils.isEmpty(selectedImagePath)) {
            ToastManager.getInstance().showToast("获取图片失败，请重新上传");
            return "";
        } else {
            // Compressed the same way as camera photos; an empty string from compressImage means
            // failure.
            String compressedPath = viewModel.compressImage(selectedImagePath);
            if (compressedPath.equals("")) {
                ToastManager.getInstance().showToast("图片压缩失败，请重新上传！");
                return "";
            }
            return compressedPath;
        }
    }


}
