/*
 * Lets a merchant supply a shop photo and an ID-card photo and upload them for the shop id passed
 * in the launching intent. Each photo is taken with the camera or picked from the gallery.
 * showPopwindow offers the two sources. takePhoto stores the camera file path under "path", and
 * onActivityResult decodes the chosen image, compresses it into DCIM under a timestamp name, and
 * saves that path under "shopPath" or "cardPath" in SharedHelper while showing a preview. The
 * title-right button calls upload, which sends whichever stored files exist through
 * UserApi.addReg3 and copies returned picture paths into the saved merchant. On success it resets
 * both stored paths and opens CredentialsActivity.
 */
package com.ralbevex.hemaishop;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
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

import com.ralbevex.api.ApiCallback;
import com.ralbevex.api.ApiResponse;
import com.ralbevex.api.UserApi;
import com.ralbevex.bean.AuthenticationPicturePath;
import com.ralbevex.bean.Merchant;
import com.ralbevex.manager.MerchantManager;
import com.ralbevex.manager.ToastManager;
import com.ralbevex.utils.ImageUtils;
import com.ralbevex.utils.SharedHelper;
import com.ralbevex.utils.UrlUtils;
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
 * 实名认证界面
 */

public class AuthenticationActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Labels laid over the two previews; their text changes once a new image has been chosen.
     */
    private TextView shopLogo,card;
    /**
     * Request codes 200 and 100 are camera captures for shop and card, 300 and 400 are gallery
     * picks for shop and card; onActivityResult branches on them.
     */
    private static final int SELECT_IMAGE_RESULT_CODE_CARD = 100;
    private static final int SELECT_IMAGE_RESULT_CODE_SHOP = 200;
    private static final int SELECT_LOAD_SHOP = 300;
    private static final int SELECT_LOAD_CARD = 400;
    /**
     * pop is the camera/album chooser and popupWindow is the loading dialog; the cancel button
     * dismisses the first, the upload callbacks dismiss the second.
     */
    private PopupWindow pop;
    /**
     * Taken from the "shopId" extra, 0 when absent; sent as a string to addReg3 and forwarded as
     * "pid" to CredentialsActivity.
     */
    private int shopId;
    private ImageView ivCard,ivShopLogo;
    private PopupWindow popupWindow;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication);
        initView();
    }

    private void initView(){
        shopLogo=findViewById(R.id.tv_auth_shop_logo);
        card=findViewById(R.id.tv_auth_shop_card);
        findViewById(R.id.rl_auth_card).setOnClickListener(this);
        findViewById(R.id.rl_auth_shop_logo).setOnClickListener(this);

        TextView tvTitle=findViewById(R.id.tv_title);
        findViewById(R.id.iv_title_back).setVisibility(View.INVISIBLE);//设置不见
        TextView toMain=findViewById(R.id.tv_title_right);
        toMain.setVisibility(View.VISIBLE);
        toMain.setOnClickListener(this);
        ivCard = findViewById(R.id.iv_auth_card);
        ivShopLogo = findViewById(R.id.iv_auth_shop_logo);
        //设置透明度
        card.getBackground().setAlpha(180);
        shopLogo.getBackground().setAlpha(180);
        Merchant merchant = MerchantManager.getInstance().loadMerchant();
        // No stored merchant means a new registration; onClick also uses this test to demand both
        // photos before uploading.
        if(merchant == null)
            tvTitle.setText("注册");
        else
            tvTitle.setText("修改信息");
        Intent intent = getIntent();
        shopId = intent.getIntExtra("shopId",0);

        // Existing pictures are stored as server-relative paths and loaded with the host prefix; a
        // later pick replaces these previews.
        if(merchant != null&&merchant.getPic() != null){
            Picasso.with(this)
                    .load(UrlUtils.HOST + merchant.getPic())//服务器地址+图片地址
                    .placeholder(R.drawable.shop_background)//占位图
                    .config(Bitmap.Config.RGB_565)//以RGB_565格式解码
                    .fit()
                    .centerCrop()
                    .into(ivShopLogo);
        }
        if(merchant != null&&merchant.getCard_pic() != null){
            Picasso.with(this)
                    .load(UrlUtils.HOST + merchant.getCard_pic())//服务器地址+图片地址
                    .placeholder(R.drawable.card_icon)//占位图
                    .config(Bitmap.Config.RGB_565)//以RGB_565格式解码
                    .fit()
                    .centerCrop()
                    .into(ivCard);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_auth_shop_logo:
                showPopwindow("shop");
                break;
            case R.id.rl_auth_card:
                showPopwindow("card");
                break;
            case R.id.tv_title_right:
                // A new registration must have both stored paths set; editing an existing merchant
                // allows none, one or both, and upload decides what to do.
                if(MerchantManager.getInstance().loadMerchant()==null){
                    // SharedHelper.get is given "" as the default, so a key that was never set
                    // compares equal to "" here.
                    if(Objects.equals(SharedHelper.get(this, "shopPath", ""), ""))
                        ToastManager.getInstance().showToast("商铺照片不能为空！");
                    else if(Objects.equals(SharedHelper.get(this, "cardPath", ""), ""))
                        ToastManager.getInstance().showToast("身份证照片不能为空！");
                    else{
                        upload();
                    }
                }else{
                    upload();
                }


                break;
            case R.id.tv_pop_cancel:
                pop.dismiss();
                break;
        }
    }
    //请求上传服务器
    private void upload(){
        String shopPath = (String) SharedHelper.get(this, "shopPath", "");
        String cardPath = (String) SharedHelper.get(this, "cardPath", "");
        File shopFile = null,cardFile = null;
        if(!TextUtils.isEmpty(shopPath)){
            shopFile = new File(shopPath);
        }
        if(!TextUtils.isEmpty(cardPath)){
            cardFile = new File(cardPath);
        }
        // With nothing newly chosen there is no request; the screen goes straight to
        // CredentialsActivity with the pid. Only editing reaches this, since a new registration
        // was checked for both paths.
        if(shopFile == null && cardFile == null){
            Bundle bundle = new Bundle();
            bundle.putInt("pid",shopId);
            startActivity(CredentialsActivity.class,bundle);
        }else{
            // The loading popup is shown before the request, and both callbacks dismiss it through
            // popupWindow.
            showLoadingDialog();
            UserApi.addReg3(String.valueOf(shopId), shopFile, cardFile, new ApiCallback<AuthenticationPicturePath>() {
                @Override
                public void onFailure(IOException e) {
                    ToastManager.getInstance().showToast("网络不给力");
                    if(popupWindow != null)
                        popupWindow.dismiss();
                }

                @Override
                public void onResponse(ApiResponse<AuthenticationPicturePath> response) {
                    if(popupWindow != null)
                        popupWindow.dismiss();
                    // Success has two layers: ret must be 200 and then the data code must be 0.
                    // Otherwise the matching message is toasted, and the stored paths are kept so
                    // the user can try again.
                    if(response.getRet() != 200)
                        ToastManager.getInstance().showToast(response.getMsg());
                    else {
                        if(response.getData().getCode() != 0) {
                            ToastManager.getInstance().showToast(response.getData().getMsg());
                        }else {
                            // A returned path overwrites the saved merchant only when it is
                            // non-empty, so an empty card_pic leaves the saved card picture as it
                            // was. For a new registration no merchant is stored, so nothing is
                            // saved here.
                            Merchant merchant = MerchantManager.getInstance().loadMerchant();
                            if(merchant != null){
                                if(!TextUtils.isEmpty(response.getData().getInfo().getPic()))
                                    merchant.setPic(response.getData().getInfo().getPic());
                                if(!TextUtils.isEmpty(response.getData().getInfo().getCard_pic()))
                                    merchant.setCard_pic(response.getData().getInfo().getCard_pic());
                                MerchantManager.getInstance().saveMerchant(merchant);
                            }
                            ToastManager.getInstance().showToast("上传成功");
                            Bundle bundle = new Bundle();
                            bundle.putInt("pid",shopId);
                            startActivity(CredentialsActivity.class,bundle);
                            // Resetting both paths makes a later upload with no new picks skip the
                            // request and only navigate.
                            SharedHelper.put(AuthenticationActivity.this,"shopPath","");
                            SharedHelper.put(AuthenticationActivity.this,"cardPath","");
                        }
                    }
                }
            });
        }
    }

    /**
     * Builds a focusable, content-sized loading popup shown centred; upload's callbacks close it.
     */
    public void showLoadingDialog(){
        //设置content
        View content = LayoutInflater.from(this).inflate(R.layout.item_popwindow_loading,null);
        //设置宽高
        popupWindow = new PopupWindow(content,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,true);

        popupWindow.setContentView(content);
        //设置popupwindow显示位置
        View main=LayoutInflater.from(this).inflate(R.layout.activity_main,null);
        popupWindow.showAtLocation(main,Gravity.CENTER,0,0);
    }



    /**
     * The type argument is the request code, so it picks the shop or card branch in
     * onActivityResult. The camera gets a content Uri from FileProvider with authority package
     * name plus ".fileprovider". The chooser is closed only when the camera is really launched; on
     * either failure it stays open after the toast.
     */
    private void takePhoto(int type){
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePhotoIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go.
            File photoFile = createImageFile();
            if (photoFile != null)
                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this,getApplicationContext().getPackageName()+".fileprovider",photoFile));
            else {
                ToastManager.getInstance().showToast("创建照片失败");
                return;
            }
        }else {
            ToastManager.getInstance().showToast("未找到相机应用");
            return;
        }
        pop.dismiss();
        startActivityForResult(takePhotoIntent,type);
    }
    /**
     * The camera result does not return the file, so the path is saved under "path" for
     * onActivityResult to read back. If createTempFile throws, null is returned and "path" keeps
     * its previous value.
     */
    private File createImageFile(){
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File image = null;
        try {
            image = File.createTempFile(generateFileName(), ".jpg", storageDir);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(image!=null)
            SharedHelper.put(this,"path",image.getAbsolutePath());
        return image;
    }
    //使用时间戳命名
    public static String generateFileName() {
        String fileName;
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyyMMdd_HHmmss", Locale.getDefault());
        fileName = "JPEG_" + dateFormat.format(date) + "_";
        return fileName;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap bm = null;
        // Compressed copies go into public DCIM, named by the current time to the second as
        // yyyyMMddHHmmss.jpg.
        String path= Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
        // A cancelled or failed result does nothing, so the previews and stored paths are kept.
        if (resultCode == RESULT_OK) {
            String time=new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date(System.currentTimeMillis()));//获取当前时间
            // This reads back the file saved by createImageFile for the camera result; a gallery
            // result does not need it.
            String photoPath = (String) SharedHelper.get(this, "path", "");
            if(photoPath == null){
                return;
            }
            // Decodes the last camera file. For gallery requests bm is replaced further down, and
            // only the camera codes stop on a null bitmap.
            try{
                bm = BitmapFactory.decodeStream(new FileInputStream(photoPath));
            }catch (FileNotFoundException e){
                e.printStackTrace();
            }
            if (bm == null && (requestCode == SELECT_IMAGE_RESULT_CODE_SHOP || requestCode == SELECT_IMAGE_RESULT_CODE_CARD)){
                return;
            }
            if (requestCode == SELECT_IMAGE_RESULT_CODE_SHOP){
                //进行压缩图压缩 返回地址
                String compressPath = ImageUtils.compressBitmap(bm, path + "/" + time + ".jpg",50);
                if(TextUtils.isEmpty(compressPath)){
                    ToastManager.getInstance().showToast("图片压缩失败，请重新上传！");
                    return;
                }
                SharedHelper.put(this,"shopPath",compressPath);
                Picasso.with(this)
                        .load("file://" + compressPath)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(ivShopLogo);
                shopLogo.setText("请修改商铺图片");
            }else if (requestCode == SELECT_IMAGE_RESULT_CODE_CARD){
                String compressPath = ImageUtils.compressBitmap(bm, path + "/" + time + ".jpg",50);
                if(compressPath.equals("")){
                    ToastManager.getInstance().showToast("图片压缩失败，请重新上传！");
                    return;
                }
                SharedHelper.put(this,"cardPath",compressPath);
                Picasso.with(this)
                        .load("file://" + compressPath)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(ivCard);
                card.setText("请修改身份证正面照");
            }else if(requestCode == SELECT_LOAD_SHOP){
                // A gallery pick returns a content Uri, which is turned into a file path through
                // the MediaStore DATA column. A missing Uri, cursor, row or column ends the
                // handling without a message.
                Uri selectedImage = data.getData();
                if (selectedImage == null){
                    return;
                }
                String[] filePathColumns={MediaStore.Images.Media.DATA};
                Cursor c = this.getContentResolver().query(selectedImage, filePathColumns, null,null, null);
                if (c == null){
                    return;
                }
                boolean hasRow = c.moveToFirst();
                int columnIndex = c.getColumnIndex(filePathColumns[0]);
                String imagePath= hasRow && columnIndex >= 0 ? c.getString(columnIndex) : null;
                c.close();
                if (imagePath == null){
                    return;
                }

                // The stream is closed by try-with-resources, and a read error ends the handling.
                try(FileInputStream  fis=new FileInputStream(imagePath)) {
                    bm=BitmapFactory.decodeStream(fis);
                }catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                String compressPath = ImageUtils.compressBitmap(bm, path + "/" + time + ".jpg",50);
                if(compressPath.equals("")){
                    ToastManager.getInstance().showToast("图片压缩失败，请重新上传！");
                    return;
                }
                SharedHelper.put(this,"shopPath",compressPath);
                Picasso.with(this)
                        .load("file://" + compressPath)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(ivShopLogo);
                shopLogo.setText("请修改商铺图片");
            }else if(requestCode == SELECT_LOAD_CARD){
                Uri selectedImage = data.getData();
                if (selectedImage == null){
                    return;
                }
                String[] filePathColumns={MediaStore.Images.Media.DATA};
                Cursor c = this.getContentResolver().query(selectedImage, filePathColumns, null,null, null);
                if (c == null){
                    return;
                }
                boolean hasRow = c.moveToFirst();
                int columnIndex = c.getColumnIndex(filePathColumns[0]);
                String imagePath= hasRow && columnIndex >= 0 ? c.getString(columnIndex) : null;
                c.close();
                if (imagePath == null){
                    return;
                }
                try {
                    bm= BitmapFactory.decodeStream(new FileInputStream(imagePath));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return;
                }
                String compressPath = ImageUtils.compressBitmap(bm, path + "/" + time + ".jpg",50);
                if(compressPath.equals("")){
                    ToastManager.getInstance().showToast("图片压缩失败，请重新上传！");
                    return;
                }
                SharedHelper.put(this,"cardPath",compressPath);
                Picasso.with(this)
                        .load("file://" + compressPath)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(ivCard);
                card.setText("请修改身份证正面照");
            }
        }

    }

    //选择拍照、相册
    private void showPopwindow(final String type){
        //设置content
        View content = LayoutInflater.from(this).inflate(R.layout.popwindow_camera,null);
        // Full-width and focusable. The type, "shop" or "card", decides which request code both
        // source buttons use.
        pop = new PopupWindow(content,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,true);

        pop.setContentView(content);
        //点击外面dismiss
        pop.setOutsideTouchable(true);
        //点击拍照
        content.findViewById(R.id.tv_pop_take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(type.equals("shop")){
                    takePhoto(SELECT_IMAGE_RESULT_CODE_SHOP);
                }else if(type.equals("card")){
                    takePhoto(SELECT_IMAGE_RESULT_CODE_CARD);
                }
            }
        });
        //点击相册
        content.findViewById(R.id.tv_pop_album).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The album button closes the chooser before launching, while the camera path
                // closes it inside takePhoto.
                pop.dismiss();
                Intent intentFromGallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                if(type.equals("shop"))
                    startActivityForResult(intentFromGallery,SELECT_LOAD_SHOP);
                else if (type.equals("card"))
                    startActivityForResult(intentFromGallery,SELECT_LOAD_CARD);
            }
        });
        // Cancel goes through the activity's onClick, which dismisses pop.
        content.findViewById(R.id.tv_pop_cancel).setOnClickListener(this);
        //设置popupwindow显示位置(这里设置为底部)
        View main=LayoutInflater.from(this).inflate(R.layout.activity_main,null);
        // The chooser slides in at the bottom of the screen.
        pop.showAtLocation(main, Gravity.BOTTOM,0,0);
    }
}
