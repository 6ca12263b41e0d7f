/*
 * Backs a screen where a merchant supplies four credential photos (stall, ID card, business
 * license and food license) and then submits them. The repository's merchant LiveData feeds four
 * path mediators, and each one copies only its own field, so the displayed paths change only when
 * the repository emits. For camera capture, getPhotoFile returns the file that createPhotoFile
 * stored under the same take-photo request code. Gallery picks resolve to a path through
 * getFilePath. compressImage shrinks a path, and the setXxxPhoto methods hand it to the repository
 * for upload. submit validates the four paths in a fixed order and reports the first gap on
 * submitTip; otherwise it routes the repository's submission into result, which submitEvent
 * exposes as events.
 */
package com.ralbevex.ui;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Transformations;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.ralbevex.bean.Merchant;
import com.ralbevex.repository.MerchantRepository;
import com.ralbevex.repository.Resource;
import com.ralbevex.utils.ImageUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class UploadCredentialPhotoViewModel extends AndroidViewModel {
    public static final int PHOTO_TYPE_STALL = 0;
    public static final int PHOTO_TYPE_ID_CARD = 1;
    public static final int PHOTO_TYPE_BUSINESS_LICENSE = 2;
    public static final int PHOTO_TYPE_FOOD_LICENSE = 3;

    /**
     * Take-photo codes are the keys that createPhotoFile and getPhotoFile switch on; any other
     * value gets no stored file.
     */
    public static final int REQUEST_CODE_TAKE_PHOTO_STALL = 300;
    public static final int REQUEST_CODE_TAKE_PHOTO_ID_CARD = 301;
    public static final int REQUEST_CODE_TAKE_PHOTO_BUSINESS_LICENSE = 302;
    public static final int REQUEST_CODE_TAKE_PHOTO_FOOD_LICENSE = 303;

    public static final int REQUEST_CODE_SELECT_PHOTO_STALL = 400;
    public static final int REQUEST_CODE_SELECT_PHOTO_ID_CARD = 401;
    public static final int REQUEST_CODE_SELECT_PHOTO_BUSINESS_LICENSE = 402;
    public static final int REQUEST_CODE_SELECT_PHOTO_FOOD_LICENSE = 403;

    /**
     * Paired with every Resource sent on submitTip and result, so observers can tell which action
     * an outcome belongs to.
     */
    public static final int ACTION_SUBMIT = 1000;

    private MerchantRepository merchantRepository;
    private LiveData<Merchant> merchantLiveData;

    /**
     * Files handed out as camera output targets, kept so getPhotoFile can return them after the
     * camera returns; a later createPhotoFile for the same code replaces the stored file.
     */
    private File shopPhotoFile;
    private File idCardPhotoFile;
    private File businessLicensePhotoFile;
    private File foodLicensePhotoFile;

    /**
     * Values come only from merchant fields, never from the setXxxPhoto methods directly.
     */
    private MediatorLiveData<String> shopPhotoPath;
    private MediatorLiveData<String> idCardPhotoPath;
    private MediatorLiveData<String> businessLicensePhotoPath;
    private MediatorLiveData<String> foodLicensePhotoPath;

    /**
     * submitTip carries validation failures at once, result carries the repository outcome, and
     * source holds the current repository LiveData so the next submit can detach it.
     */
    private MutableLiveData<Event<Pair<Integer, Resource<Merchant>>>> submitTip;
    private MediatorLiveData<Pair<Integer, Resource<Merchant>>> result;
    private LiveData<Resource<Merchant>> source;
    private LiveData<Event<Pair<Integer, Resource<Merchant>>>> submitEvent;

    public UploadCredentialPhotoViewModel(@NonNull Application application, MerchantRepository merchantRepository) {
        super(application);

        this.merchantRepository = merchantRepository;
        this.merchantLiveData = this.merchantRepository.getMerchant();
        this.shopPhotoPath = new MediatorLiveData<>();
        this.idCardPhotoPath = new MediatorLiveData<>();
        this.businessLicensePhotoPath = new MediatorLiveData<>();
        this.foodLicensePhotoPath = new MediatorLiveData<>();
        this.submitTip = new MutableLiveData<>();
        this.result = new MediatorLiveData<>();
        // Each value emitted by result is wrapped in a new Event object.
        this.submitEvent = Transformations.map(this.result, Event<Pair<Integer, Resource<Merchant>>>::new);

        // A MediatorLiveData only listens to its sources while it has an active observer, so these
        // paths, and the checks in submit that read them, stay unset until the screen observes
        // them. Comparing before setting keeps an unchanged field from notifying again, and a null
        // merchant leaves the previous path in place.
        this.shopPhotoPath.addSource(this.merchantLiveData, merchant -> {
            if (null != merchant && !Objects.equals(this.shopPhotoPath.getValue(), merchant.getPic())) {
                this.shopPhotoPath.setValue(merchant.getPic());
            }
        });
        this.idCardPhotoPath.addSource(this.merchantLiveData, merchant -> {
            if (null != merchant && !Objects.equals(this.idCardPhotoPath.getValue(), merchant.getCard_pic())) {
                this.idCardPhotoPath.setValue(merchant.getCard_pic());
            }
        });
        this.businessLicensePhotoPath.addSource(this.merchantLiveData, merchant -> {
            if (null != merchant && !Objects.equals(this.businessLicensePhotoPath.getValue(), merchant.getBusiness_license())) {
                this.businessLicensePhotoPath.setValue(merchant.getBusiness_license());
            }
        });
        this.foodLicensePhotoPath.addSource(this.merchantLiveData, merchant -> {
            if (null != merchant && !Objects.equals(this.foodLicensePhotoPath.getValue(), merchant.getFood_license())) {
                this.foodLicensePhotoPath.setValue(merchant.getFood_license());
            }
        });
    }

    public LiveData<Merchant> getMerchant() {
        return merchantLiveData;
    }

    public LiveData<String> getShopPhotoPath() {
        return this.shopPhotoPath;
    }

    public LiveData<String> getIdCardPhotoPath() {
        return this.idCardPhotoPath;
    }

    public LiveData<String> getBusinessLicensePhotoPath() {
        return this.businessLicensePhotoPath;
    }

    public LiveData<String> getFoodLicensePhotoPath() {
        return this.foodLicensePhotoPath;
    }

    /**
     * The upload goes through the repository. The path LiveData changes only when the repository's
     * merchant emits the new value. An empty path, from a photo that could not be read, uploads
     * nothing.
     */
    public void setShopPhoto(String path) {
        if (!TextUtils.isEmpty(path))
            this.merchantRepository.uploadShopPhoto(path);
    }

    public void setIdCardPhoto(String path) {
        if (!TextUtils.isEmpty(path))
            this.merchantRepository.uploadIdCardPhoto(path);
    }

    public void setBusinessLicensePhoto(String path) {
        if (!TextUtils.isEmpty(path))
            this.merchantRepository.uploadBusinessLicensePhoto(path);
    }

    public void setFoodLicensePhoto(String path) {
        if (!TextUtils.isEmpty(path))
            this.merchantRepository.uploadFoodLicensePhoto(path);
    }

    /**
     * Returns the new file even for a code that matches no branch, but only the four take-photo
     * codes store it for getPhotoFile; returns null when the temp file could not be created.
     */
    public File createPhotoFile(int requestCode) {
        File photoFile = createTempFile();
        if (REQUEST_CODE_TAKE_PHOTO_ID_CARD == requestCode) {
            this.idCardPhotoFile = photoFile;
        } else if (REQUEST_CODE_TAKE_PHOTO_STALL == requestCode) {
            this.shopPhotoFile = photoFile;
        } else if (REQUEST_CODE_TAKE_PHOTO_FOOD_LICENSE == requestCode) {
            this.foodLicensePhotoFile = photoFile;
        } else if (REQUEST_CODE_TAKE_PHOTO_BUSINESS_LICENSE == requestCode) {
            this.businessLicensePhotoFile = photoFile;
        }
        return photoFile;
    }

    private File createTempFile() {
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File photoFile = null;
        try {
            // createTempFile puts a generated number between the prefix and ".jpg", so calls
            // within the same second still get distinct names.
            photoFile = File.createTempFile(generateFileName(), ".jpg", storageDir);
            photoFile.deleteOnExit();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return photoFile;
    }


    /**
     * Builds a prefix of "JPEG_", a timestamp to the second in the default locale, and "_".
     */
    private static String generateFileName() {
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        String timeStamp = timeStampFormat.format(new Date());
        return "JPEG_" + timeStamp + "_";
    }


    /**
     * Uses the same code-to-field mapping as createPhotoFile; any other code, or a code with
     * nothing stored yet, yields null.
     */
    public File getPhotoFile(int requestCode) {
        return REQUEST_CODE_TAKE_PHOTO_ID_CARD == requestCode ? idCardPhotoFile
                : (REQUEST_CODE_TAKE_PHOTO_STALL == requestCode ? shopPhotoFile
                : (REQUEST_CODE_TAKE_PHOTO_FOOD_LICENSE == requestCode ? foodLicensePhotoFile
                : REQUEST_CODE_TAKE_PHOTO_BUSINESS_LICENSE == requestCode
                ? businessLicensePhotoFile : null));
    }

    /**
     * Decodes in two passes: the first reads only the dimensions, and the second decodes at a
     * power-of-two subsample. The bitmap is then written into the cache directory at quality 55,
     * and the method returns what ImageUtils.compressBitmap returns. If decoding throws, it
     * returns "", which the setXxxPhoto methods ignore.
     */
    public String compressImage(String filePath) {
        Bitmap bitmap;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // 数字越大读出的图片占用的heap越小 不然总是溢出
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            options.inJustDecodeBounds = false;
            //看看图片本身尺寸大小,按２倍减少
            int w = options.outWidth;
            int h = options.outHeight;
            int scale = 1;
            // Doubles scale until both scaled sides are at most 2000. For example, for 4032x3024:
            // 4032/1 > 2000 gives 2, and 4032/2 = 2016 > 2000 gives 4, after which 1008x756 stops
            // the loop and inSampleSize is 4.
            while ((h / scale) > 2000 ||
                    (w / scale) > 2000) {
                scale *= 2;
            }
            options.inSampleSize = scale;

            bitmap = BitmapFactory.decodeFile(filePath, options);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        // The cache file is named from the current time to the second.
        String tempImageName = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date(System.currentTimeMillis()));
        String imageCompressPath = getApplication().getCacheDir().getAbsolutePath() + "/" + tempImageName + ".jpg";
        return ImageUtils.compressBitmap(bitmap, imageCompressPath, 55);
    }

    /**
     * Returns "" for a null uri, a null or empty cursor or a cursor without the DATA column.
     * Otherwise it reads the DATA column of the first row.
     */
    public String getFilePath(Uri uri) {
        if (uri == null) {
            return "";
        }
        String[] projection = {MediaStore.Images.Media.DATA};
        ContentResolver resolver = getApplication().getContentResolver();
        Cursor cursor = resolver.query(uri, projection, null, null, null);
        if (cursor == null) {
            return "";
        }
        // moveToFirst is false for an empty cursor, and getColumnIndex is -1 when DATA is absent;
        // both cases fall to "".
        boolean hasRow = cursor.moveToFirst();
        int columnIndex = cursor.getColumnIndex(projection[0]);
        String path = hasRow && columnIndex >= 0 ? cursor.getString(columnIndex) : "";
        cursor.close();
        return path;
    }

    /**
     * Checks shop, ID card, business license and food license in that order, and reports only the
     * first empty one before returning.
     */
    public void submit() {
        if (TextUtils.isEmpty(this.shopPhotoPath.getValue())) {
            this.submitTip.setValue(new Event<>(Pair.create(ACTION_SUBMIT, Resource.error("请上传店铺照片", null))));
            return;
        }
        if (TextUtils.isEmpty(this.idCardPhotoPath.getValue())) {
            this.submitTip.setValue(new Event<>(Pair.create(ACTION_SUBMIT, Resource.error("请上传身份证正面照", null))));
            return;
        }
        if (TextUtils.isEmpty(this.businessLicensePhotoPath.getValue())) {
            this.submitTip.setValue(new Event<>(Pair.create(ACTION_SUBMIT, Resource.error("请上传营业执照照片", null))));
            return;
        }
        if (TextUtils.isEmpty(this.foodLicensePhotoPath.getValue())) {
            this.submitTip.setValue(new Event<>(Pair.create(ACTION_SUBMIT, Resource.error("请上传食品经营许可证", null))));
            return;
        }
        // Detaching the previous repository LiveData before attaching the new one stops an earlier
        // submission from still pushing into result after a resubmit.
        this.result.removeSource(this.source);
        this.source = this.merchantRepository.submit();
        this.result.addSource(this.source, resource -> this.result.setValue(Pair.create(ACTION_SUBMIT, resource)));
    }

    public LiveData<Event<Pair<Integer, Resource<Merchant>>>> getSubmitEvent() {
        return this.submitEvent;
    }

    public LiveData<Event<Pair<Integer, Resource<Merchant>>>> getSubmitTip() {
        return this.submitTip;
    }
}
