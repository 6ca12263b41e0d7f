/*
 * Backs a stall-information screen. It exposes the market category list and the merchant, and
 * forwards each edited field or photo path to the merchant repository. createPhotoFile makes a
 * temporary JPEG in DCIM and remembers it under a take-photo request code, so getPhotoFile can
 * return that file when the camera result comes back. compressImage downsamples a picture and
 * recompresses it into the cache directory. getFilePath turns a gallery content Uri into a file
 * path. The remembered files last only as long as this ViewModel.
 */
package com.ralbevex.ui;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;

import com.ralbevex.Injection;
import com.ralbevex.bean.Category;
import com.ralbevex.bean.ItemMarket;
import com.ralbevex.bean.Merchant;
import com.ralbevex.repository.CategoryRepository;
import com.ralbevex.repository.MerchantRepository;
import com.ralbevex.utils.ImageUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class StallInfoViewModel extends AndroidViewModel {
    public static final int PHOTO_TYPE_STALL = 0;
    public static final int PHOTO_TYPE_ID_CARD = 1;
    public static final int PHOTO_TYPE_BUSINESS_LICENSE = 2;
    public static final int PHOTO_TYPE_FOOD_LICENSE = 3;

    /**
     * Codes in the 3xx range are for taking a photo and 4xx for picking one; the last digit
     * follows the photo type order: 0 stall, 1 ID card, 2 business license, 3 food license.
     */
    public static final int REQUEST_CODE_MARKET = 100;
    public static final int REQUEST_CODE_LOCATION = 200;
    public static final int REQUEST_CODE_TAKE_PHOTO_STALL = 300;
    public static final int REQUEST_CODE_TAKE_PHOTO_ID_CARD = 301;
    public static final int REQUEST_CODE_TAKE_PHOTO_BUSINESS_LICENSE = 302;
    public static final int REQUEST_CODE_TAKE_PHOTO_FOOD_LICENSE = 303;
    public static final int REQUEST_CODE_SELECT_PHOTO_STALL = 400;
    public static final int REQUEST_CODE_SELECT_PHOTO_ID_CARD = 401;
    public static final int REQUEST_CODE_SELECT_PHOTO_BUSINESS_LICENSE = 402;
    public static final int REQUEST_CODE_SELECT_PHOTO_FOOD_LICENSE = 403;

    private CategoryRepository categoryRepository;
    private MerchantRepository merchantRepository;
    private LiveData<List<Category>> marketCategoryList;

    /**
     * Files created for pending camera captures, one per photo kind; each is replaced by the next
     * createPhotoFile call for that kind.
     */
    private File shopPhotoFile;
    private File idCardPhotoFile;
    private File foodLicensePhotoFile;
    private File businessLicensePhotoFile;

    public StallInfoViewModel(@NonNull Application application) {
        super(application);
        // The market category LiveData is fetched once here and the same instance is returned on
        // every call, while getMerchant asks the repository on each call.
        categoryRepository = Injection.provideCategoryRepository(application);
        marketCategoryList = categoryRepository.getMarketCategoryList();
        merchantRepository = Injection.provideMerchantRepository(application);
    }

    public LiveData<List<Category>> getMarketCategoryList() {
        return marketCategoryList;
    }

    public LiveData<Merchant> getMerchant() {
        return merchantRepository.getMerchant();
    }

    public void setCategory(Category category) {
        merchantRepository.updateCategory(category);
    }

    public void setMarket(ItemMarket market) {
        merchantRepository.updateMarket(market);
    }

    public void setAddress(String address) {
        merchantRepository.updateAddress(address);
    }

    public void setShopPhoto(String shopPhotoPath) {
        merchantRepository.uploadShopPhoto(shopPhotoPath);
    }

    public void setIdCardPhoto(String idCardPhotoPath) {
        merchantRepository.uploadIdCardPhoto(idCardPhotoPath);
    }

    public void setBusinessLicensePhoto(String businessLicensePhotoPath) {
        merchantRepository.uploadBusinessLicensePhoto(businessLicensePhotoPath);
    }

    public void setFoodLicensePhoto(String foodLicensePhotoPath) {
        merchantRepository.uploadFoodLicensePhoto(foodLicensePhotoPath);
    }

    /**
     * type should be a REQUEST_CODE_TAKE_PHOTO_* value; any other code still gets a file, but it
     * is not remembered. The result is null if the file could not be created.
     */
    public File createPhotoFile(int type) {
        File file = createTempFile();
        if (REQUEST_CODE_TAKE_PHOTO_ID_CARD == type) {
            idCardPhotoFile = file;
        } else if (REQUEST_CODE_TAKE_PHOTO_STALL == type) {
            shopPhotoFile = file;
        } else if (REQUEST_CODE_TAKE_PHOTO_FOOD_LICENSE == type) {
            foodLicensePhotoFile = file;
        } else if (REQUEST_CODE_TAKE_PHOTO_BUSINESS_LICENSE == type) {
            businessLicensePhotoFile = file;
        }
        return file;
    }

    private File createTempFile() {
        File dirFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File file = null;
        try {
            // createTempFile inserts random characters between the prefix JPEG_yyyyMMdd_HHmmss_
            // and the .jpg suffix, so calls within the same second still get distinct names.
            file = File.createTempFile(generateFileName(), ".jpg", dirFile);
            file.deleteOnExit();
        } catch (IOException e) {
            // On failure the stack trace is printed and null is returned to the caller.
            e.printStackTrace();
        }
        return file;
    }

    private static String generateFileName() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        return "JPEG_" + format.format(new Date()) + "_";
    }

    /**
     * Returns the file createPhotoFile remembered for the same take-photo code, or null for any
     * other code or when none has been created yet.
     */
    public File getPhotoFile(int requestCode) {
        if (REQUEST_CODE_TAKE_PHOTO_ID_CARD == requestCode) {
            return idCardPhotoFile;
        } else if (REQUEST_CODE_TAKE_PHOTO_STALL == requestCode) {
            return shopPhotoFile;
        } else if (REQUEST_CODE_TAKE_PHOTO_FOOD_LICENSE == requestCode) {
            return foodLicensePhotoFile;
        } else if (REQUEST_CODE_TAKE_PHOTO_BUSINESS_LICENSE == requestCode) {
            return businessLicensePhotoFile;
        }
        return null;
    }

    public String compressImage(String filePath) {
        Bitmap bm;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass decodes only the dimensions, without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            int outWidth = options.outWidth;
            int outHeight = options.outHeight;
            options.inJustDecodeBounds = false;
            // Halve the sample size until both sides fit within 2000px
            int scale = 1;
            // Example: for 4000x3000, scale 1 fails the test because 4000 > 2000, while scale 2
            // gives 2000x1500 and stops, so inSampleSize is 2. If the bounds decode failed, both
            // sizes are -1 and scale stays 1.
            while (outHeight / scale > 2000 || outWidth / scale > 2000) {
                scale *= 2;
            }
            options.inSampleSize = scale;
            bm = BitmapFactory.decodeFile(filePath, options);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        // Names the output by the current second in the app cache directory, so two compressions
        // in the same second target the same file.
        String name = sdf.format(new Date(System.currentTimeMillis()));
        String cachePath = getApplication().getCacheDir().getAbsolutePath() + "/" + name + ".jpg";
        // Returns whatever ImageUtils.compressBitmap returns for this cache path, at quality 55.
        return ImageUtils.compressBitmap(bm, cachePath, 55);
    }

    /**
     * Maps a content Uri to a file path through the media DATA column, reading only the first row.
     * Returns "" for a null uri, a null or empty cursor, or a cursor without that column.
     */
    public String getFilePath(Uri uri) {
        String filePath = "";
        if (uri == null) {
            return filePath;
        }
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getApplication().getContentResolver().query(uri,
                proj,
                null,
                null,
                null);
        if (null == cursor) {
            return filePath;
        }
        int columnIndex = cursor.getColumnIndex(proj[0]);
        // getColumnIndex returns -1 when the provider has no DATA column, so both checks guard
        // getString.
        if (cursor.moveToFirst() && columnIndex != -1) {
            filePath = cursor.getString(columnIndex);
        }
        cursor.close();
        return filePath;
    }
}
