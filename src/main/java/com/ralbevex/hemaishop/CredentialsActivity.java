/*
 * Lets a merchant supply two licence pictures, a business licence and a food licence, by camera or
 * gallery, compresses each into the public DCIM folder and uploads them. Each chosen picture's
 * compressed path is stored in shared preferences under "permitPath" or "foodPath", and send reads
 * those keys at submit time and clears them after a successful upload. A camera capture passes
 * through a third key, "path": createImageFile writes it before the camera starts and
 * onActivityResult reads it back. Whether a merchant is already saved sets the title, whether both
 * pictures are required, and where the confirm dialog leads.
 */
package com.ralbevex.hemaishop;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralbevex.api.ApiCallback;
import com.ralbevex.api.ApiResponse;
import com.ralbevex.api.UserApi;
import com.ralbevex.bean.LicensePicturePath;
import com.ralbevex.bean.Merchant;
import com.ralbevex.manager.MerchantManager;
import com.ralbevex.manager.ToastManager;
import com.ralbevex.utils.ImageUtils;
import com.ralbevex.utils.SharedHelper;
import com.ralbevex.utils.UrlUtils;
import com.ralbevex.view.CustomDialog;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * Also serves as the click listener for the option popup's cancel button, which
 * showPhotoOptionPopup registers with this activity.
 */
public class CredentialsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Rebuilt on every showPhotoOptionPopup call. The cancel case in onClick, the album handler
     * and takePhoto all dismiss it, so takePhoto must only run while the popup exists.
     */
    private PopupWindow photoOptionPopup;
    /**
     * The four request codes must stay distinct, because onActivityResult tells licence and source
     * apart only by them. The two camera codes also decide the early return when the captured file
     * cannot be decoded.
     */
    private static final int SELECT_IMAGE_RESULT_CODE_FOOD = 101;     //拍摄图片
    private static final int SELECT_IMAGE_RESULT_CODE_PERMIT = 201;     //拍摄图片
    private static final int SELECT_LOAD_PERMIT = 301;    //选择本地图片
    private static final int SELECT_LOAD_FOOD = 401;    //选择本地图片
    private ImageView permit;
    private ImageView food;
    private TextView tvPermit;
    private TextView tv_food;
    private CustomDialog dialog;
    /**
     * Read from the launching intent, 0 when the extra is absent, and sent as a string to addReg4.
     */
    private int pid;
    /**
     * Loaded once in initView; null means a first registration, which changes validation in
     * onClick and the destination in confirmListener.
     */
    private Merchant merchant;
    /**
     * Set by showLoadingDialog and dismissed by both upload callbacks, which check it for null
     * first.
     */
    private PopupWindow loading;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credentials);
        initView();
    }

    /**
     * Hides the back arrow and wires the two licence rows, the agreement link and the submit
     * button to onClick.
     */
    private void initView() {
        TextView title = findViewById(R.id.tv_title);
        findViewById(R.id.rl_credent_permit).setOnClickListener(this);
        findViewById(R.id.iv_title_back).setVisibility(View.INVISIBLE);
        findViewById(R.id.rl_credent_food_permission).setOnClickListener(this);
        tvPermit = findViewById(R.id.tv_credent_permit);
        tv_food = findViewById(R.id.tv_credent_food_permission);
        permit = findViewById(R.id.iv_credent_permit);
        food = findViewById(R.id.iv_credent_food_permission);
        findViewById(R.id.ll_agreement).setOnClickListener(this);
        findViewById(R.id.btn_credent).setOnClickListener(this);
        // Alpha runs from 0 to 255, so 180 leaves the label backgrounds about 70% opaque over the
        // picture behind them.
        tvPermit.getBackground().setAlpha(180);
        tv_food.getBackground().setAlpha(180);

        pid = getIntent().getIntExtra("pid", 0);
        merchant = MerchantManager.getInstance().loadMerchant();
        if (merchant == null) {
            title.setText("注册");
        } else {
            title.setText("修改信息");
        }
        // The server returns a relative path, so it is prefixed with UrlUtils.HOST. RGB_565 uses 2
        // bytes per pixel instead of 4, halving preview memory.
        if (merchant != null && merchant.getBusiness_license() != null) {
            Picasso.with(this)
                    .load(UrlUtils.HOST + merchant.getBusiness_license())
                    .placeholder(R.drawable.permit_icon)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(permit);
        }
        if (merchant != null && merchant.getFood_license() != null) {
            Picasso.with(this)
                    .load(UrlUtils.HOST + merchant.getFood_license())
                    .placeholder(R.drawable.food_permission)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(food);
        }

    }


    /**
     * Only layout views and the popup cancel button reach here; the popup's camera and album items
     * have their own listeners.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_credent_permit:
                showPhotoOptionPopup("permit");
                break;
            case R.id.rl_credent_food_permission:
                showPhotoOptionPopup("food");
                break;
            case R.id.ll_agreement:
                startActivity(AgreementActivity.class);
                break;
            case R.id.tv_pop_cancel:
                photoOptionPopup.dismiss();
                break;
            // A new registration needs both stored paths. The permit path is checked first, so
            // with both missing only the permit toast shows. An existing merchant skips the checks
            // and may submit with either or neither picture.
            case R.id.btn_credent:
                if (merchant == null) {
                    // A stored value equal to "" counts as no picture chosen; send writes "" back
                    // after a successful upload.
                    if (Objects.equals(SharedHelper.get(this, "permitPath", ""), "")) {
                        ToastManager.getInstance().showToast("工商营业执照还未上传！");
                        break;
                    } else {
                        if (Objects.equals(SharedHelper.get(this, "foodPath", ""), "")) {
                            ToastManager.getInstance().showToast("食品经营许可证还未上传！");
                            break;
                        }
                        send();
                    }
                } else {
                    send();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds a File only for a non-empty stored path, so addReg4 may receive null for either
     * licence.
     */
    private void send() {
        String permitPath = (String) SharedHelper.get(this, "permitPath", "");
        String foodPath = (String) SharedHelper.get(this, "foodPath", "");
        File permitFile = null, foodFile = null;
        if (!TextUtils.isEmpty(permitPath))
            permitFile = new File(permitPath);
        if (!TextUtils.isEmpty(foodPath))
            foodFile = new File(foodPath);
        // When neither picture is set, for example an existing merchant who changed nothing, no
        // request is made and the success dialog shows at once.
        if (permitFile == null && foodFile == null) {
            dialog = showSingleDialog(this, "提交成功", "您的申请会有专员在24小时内处理", "知道了", confirmListener);
            return;
        }
        // Shown before the asynchronous call; the failure and response callbacks both dismiss it.
        showLoadingDialog();
        UserApi.addReg4(String.valueOf(pid), permitFile, foodFile, new ApiCallback<LicensePicturePath>() {
            @Override
            public void onFailure(IOException e) {
                if (loading != null)
                    loading.dismiss();
                ToastManager.getInstance().showToast("网络不给力");
            }

            @Override
            public void onResponse(ApiResponse<LicensePicturePath> response) {
                if (loading != null)
                    loading.dismiss();
                // Success is checked at two levels: the outer ret must be 200 and the inner code
                // must be 0; each failure shows its own message.
                if (response.getRet() != 200) {
                    ToastManager.getInstance().showToast(response.getMsg());
                } else {
                    if (response.getData().getCode() == 0) {
                        // Reloads the saved merchant instead of the field. Only non-empty returned
                        // paths overwrite, so uploading one licence keeps the other licence's
                        // stored path.
                        Merchant merchant = MerchantManager.getInstance().loadMerchant();
                        if (merchant != null) {
                            if (!TextUtils.isEmpty(response.getData().getInfo().getFood_license()))
                                merchant.setFood_license(response.getData().getInfo().getFood_license());
                            if (!TextUtils.isEmpty(response.getData().getInfo().getBusiness_license()))
                                merchant.setBusiness_license(response.getData().getInfo().getBusiness_license());
                            MerchantManager.getInstance().saveMerchant(merchant);
                        }

                        ToastManager.getInstance().showToast("上传成功");

                        dialog = showSingleDialog(CredentialsActivity.this, "提交成功", "您的申请会有专员在24小时内处理", "知道了", confirmListener);
                        // The keys are cleared only after success, so after a failed upload the
                        // same chosen pictures are submitted again on the next tap.
                        SharedHelper.put(CredentialsActivity.this, "permitPath", "");
                        SharedHelper.put(CredentialsActivity.this, "foodPath", "");
                    } else {
                        ToastManager.getInstance().showToast(response.getData().getMsg());
                    }
                }
            }
        });
    }

    /**
     * A new PopupWindow replaces the reference on each call; the third constructor argument makes
     * it focusable.
     */
    public void showLoadingDialog() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.item_popwindow_loading, null);
        loading = new PopupWindow(contentView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        loading.setContentView(contentView);
        ProgressBar pd = contentView.findViewById(R.id.pb_pop_loading);
        // A freshly inflated activity_main view is used only as the anchor for showAtLocation,
        // which centres the popup.
        View rootview = LayoutInflater.from(this).inflate(R.layout.activity_main, null);
        loading.showAtLocation(rootview, Gravity.CENTER, 0, 0);
    }


    /**
     * The code argument selects which licence the result fills. The popup is dismissed only when
     * the camera will start; on either failure it stays open behind the toast.
     */
    private void takePhoto(int code) {
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera is started only when a camera app exists and the output file was created,
        // with EXTRA_OUTPUT pointing at that file; otherwise a toast says why.
        if (i.resolveActivity(getPackageManager()) != null) {
            // 生成拍照输出的图片文件
            File photoFile = createImageFile();
            if (photoFile != null) {
                Uri uri = Uri.fromFile(photoFile);
                i.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            } else {
                ToastManager.getInstance().showToast("创建照片失败");
                return;
            }
        } else {
            ToastManager.getInstance().showToast("未找到相机应用");
            return;
        }
        photoOptionPopup.dismiss();
        startActivityForResult(i, code);
    }

    /**
     * File.createTempFile inserts random digits between prefix and suffix, so names do not
     * collide. The absolute path is saved under "path" so onActivityResult can find the photo
     * after the camera returns. Returns null on failure, and takePhoto reports that.
     */
    private File createImageFile() {
        String imageFileName = generateFileName();
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM);
        File imageFile = null;
        try {
            imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (imageFile != null) {
            SharedHelper.put(this, "path", imageFile.getAbsolutePath());
        }
        return imageFile;
    }

    /**
     * The prefix is "JPEG_" plus a 15-character stamp and "_", 21 characters in all, well above
     * the 3-character minimum that createTempFile requires.
     */
    public static String generateFileName() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        return imageFileName;
    }

    /**
     * Results other than RESULT_OK, such as a cancelled camera or picker, are ignored, so the
     * previously chosen picture and its stored path stay.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Compressed copies are written into the public DCIM directory, named by nowTime.
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
        if (resultCode == Activity.RESULT_OK) {
            // A 14-digit stamp of the form yyyyMMddHHmmss names the compressed file, giving names
            // such as DCIM/<14 digits>.jpg.
            String nowTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date(System.currentTimeMillis()));
            String fileName = (String) SharedHelper.get(this, "path", "");
            if (fileName == null) return;
            Bitmap bitmap;
            // The camera output is decoded first for every request code; an unreadable "path"
            // file stops a camera result only, a gallery result reads its own file below.
            try (FileInputStream fis = new FileInputStream(fileName)) {
                bitmap = BitmapFactory.decodeStream(fis);
            } catch (IOException e) {
                e.printStackTrace();
                bitmap = null;
            }
            // A camera result whose captured file could not be decoded ends here silently, leaving
            // the licence unchanged.
            if (bitmap == null && (requestCode == SELECT_IMAGE_RESULT_CODE_PERMIT || requestCode == SELECT_IMAGE_RESULT_CODE_FOOD)) return;
            if (requestCode == SELECT_IMAGE_RESULT_CODE_PERMIT) {
                // 拍摄完后把图片压缩到我们自己的目录
                String fileResultPath = ImageUtils.compressBitmap(bitmap, path + "/" + nowTime + ".jpg", 55);
                if (fileResultPath.equals("")) {
                    ToastManager.getInstance().showToast("图片压缩失败，请重新上传！");
                } else {
                    SharedHelper.put(CredentialsActivity.this, "permitPath", fileResultPath);
                }
                Picasso.with(this)
                        .load("file://" + fileResultPath)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(permit);

                // The label now invites replacing the picture instead of adding one.
                tvPermit.setText("请修改工商营业执照");

            } else if (requestCode == SELECT_IMAGE_RESULT_CODE_FOOD) {
                // 拍摄完后把图片压缩到我们自己的目录
                String fileResultPath = ImageUtils.compressBitmap(bitmap, path + "/" + nowTime + ".jpg", 55);
                if (fileResultPath.equals("")) {
                    ToastManager.getInstance().showToast("图片压缩失败，请重新上传！");
                } else {
                    // Same flow as the permit branch, but it fills the food key, image and label.
                    SharedHelper.put(CredentialsActivity.this, "foodPath", fileResultPath);
                }
                Picasso.with(this)
                        .load("file://" + fileResultPath)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(food);
                tv_food.setText("请修改食品经营许可证");

            } else if (requestCode == SELECT_LOAD_PERMIT) {
                // 处理选择回来的图片
                Uri selectedImage = data.getData();
                if (selectedImage == null) return;
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                if (cursor == null) {
                    return;
                }
                // Only the first row is read, since a single picked image gives one row; no row,
                // no DATA column or no path in it leaves the licence as it was.
                boolean hasRow = cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String imgPath = hasRow && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                cursor.close();
                if (imgPath == null) return;
                try {
                    // The picked file is decoded directly; the bitmap decoded from "path" earlier
                    // is replaced here.
                    bitmap = BitmapFactory.decodeStream(new FileInputStream(imgPath));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return;
                }
                // 压缩选择的图片到我们自己定义的目录
                String fileResultPath = ImageUtils.compressBitmap(bitmap, path + "/" + nowTime + ".jpg", 55);
                if (fileResultPath.equals("")) {
                    ToastManager.getInstance().showToast("图片压缩失败，请重新上传！");
                    // Unlike the camera branches, a compression failure returns before the preview
                    // and label change.
                    return;
                }
                // Stored only after a successful compression, so send uploads this copy and not
                // the original gallery file.
                SharedHelper.put(CredentialsActivity.this, "permitPath", fileResultPath);
                Picasso.with(this)
                        .load("file://" + fileResultPath)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(permit);
                tvPermit.setText("请修改工商营业执照");

            } else if (requestCode == SELECT_LOAD_FOOD) {
                // 处理选择回来的图片
                Uri selectedImage = data.getData();
                if (selectedImage == null) return;
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                if (cursor == null) {
                    return;
                }
                // Same row and column handling as the permit branch.
                boolean hasRow = cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String imgPath = hasRow && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                cursor.close();
                if (imgPath == null) return;
                try {
                    bitmap = BitmapFactory.decodeStream(new FileInputStream(imgPath));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return;
                }
                // 压缩选择的图片到我们自己定义的目录
                String fileResultPath = ImageUtils.compressBitmap(bitmap, path + "/" + nowTime + ".jpg", 55);
                if (fileResultPath.equals("")) {
                    ToastManager.getInstance().showToast("图片压缩失败，请重新上传！");
                    return;
                }
                // Stored only after a successful compression, so send uploads this copy.
                SharedHelper.put(CredentialsActivity.this, "foodPath", fileResultPath);
                Picasso.with(this)
                        .load("file://" + fileResultPath)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(food);
                tv_food.setText("请修改食品经营许可证");
            }
        }
    }

    /**
     * 选择图片方式的弹窗
     */
    private void showPhotoOptionPopup(String type) {
        // The type is "permit" or "food"; any other string makes the camera and album items do
        // nothing.
        View contentView = LayoutInflater.from(this).inflate(R.layout.popwindow_camera, null);
        //PopupWindow初始化，宽高
        photoOptionPopup = new PopupWindow(contentView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        // Focusable together with outside-touchable, so a tap outside the popup dismisses it.
        photoOptionPopup.setContentView(contentView);
        photoOptionPopup.setOutsideTouchable(true);
        //设置各个控件的点击响应
        View takeView = contentView.findViewById(R.id.tv_pop_take_photo);
        takeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Compared by value with equals, so any string holding the same text selects the
                // branch.
                if (type.equals("permit"))
                    takePhoto(SELECT_IMAGE_RESULT_CODE_PERMIT);
                else if (type.equals("food"))
                    takePhoto(SELECT_IMAGE_RESULT_CODE_FOOD);
            }
        });

        View albumView = contentView.findViewById(R.id.tv_pop_album);
        albumView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gallery path dismisses here, while the camera path dismisses inside
                // takePhoto.
                photoOptionPopup.dismiss();
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // The gallery request code mirrors the camera one, so onActivityResult stores the
                // result under the same licence.
                if (type.equals("permit"))
                    startActivityForResult(intent, SELECT_LOAD_PERMIT);
                else if (type.equals("food"))
                    startActivityForResult(intent, SELECT_LOAD_FOOD);
            }
        });

        View cancelView = contentView.findViewById(R.id.tv_pop_cancel);
        cancelView.setOnClickListener(this);

        // As in showLoadingDialog, an inflated activity_main view is only the anchor; the popup
        // sits at the bottom of the screen.
        View rootview = LayoutInflater.from(this).inflate(R.layout.activity_main, null);
        photoOptionPopup.showAtLocation(rootview, Gravity.BOTTOM, 0, 0);
    }

    /**
     * The target depends on the merchant loaded in initView, not the one saved after the upload.
     */
    protected View.OnClickListener confirmListener = new View.OnClickListener() {           //dialog点击确定时的监听
        @Override
        public void onClick(View v) {
            // dialog is the one send created with showSingleDialog.
            dialog.dismiss();
            if (merchant != null) {
                // The activity finishes before starting the next screen in both branches, so it is
                // not left on the back stack.
                finish();
                Intent intent = new Intent(CredentialsActivity.this, SettingActivity.class);
                startActivity(intent);

            } else {
                finish();
                Intent intent = new Intent(CredentialsActivity.this, LoginActivity.class);
                // CLEAR_TASK only takes effect together with NEW_TASK; the two clear the current
                // task, so after registering, back does not return to this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }
    };

}
