/*
 * Keeps the merchant, its IM wrapper, the tip sound path, a shop-open flag and a login flag in a
 * singleton, persisted in the private "merchant" preferences. init must be called with the
 * Application first, because every preference access and repository call uses the static fields it
 * sets. Loads fill the in-memory fields from preferences and fall back to them when a key is
 * absent. clear wipes the merchant, closes the shop and logs out in one pass.
 */
package com.ralbevex.manager;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.google.gson.Gson;
import com.ralbevex.Injection;
import com.ralbevex.bean.Merchant;
import com.ralbevex.bean.TipSound;
import com.ralbevex.message.model.IMMerchant;

import java.io.File;

public class MerchantManager {

    private static Application sApplication;
    private static MerchantManager sInstance;

    private static SharedPreferences preferences;

    private Merchant merchant;
    private IMMerchant imMerchant;

    private String tipSoundPath;

    private boolean shopOpen;

    public static void init(Application application) {
        sApplication = application;
        preferences = sApplication.getSharedPreferences("merchant", Context.MODE_PRIVATE);
    }

    public static synchronized MerchantManager getInstance() {
        if (sInstance == null) {
            sInstance = new MerchantManager();
        }
        return sInstance;
    }

    /**
     * Parses the stored JSON only when nothing is cached, so after saveMerchant the in-memory
     * object is returned and preferences are not read again.
     */
    public Merchant loadMerchant() {
        if (merchant == null && preferences.contains("merchant-json")) {
            String jsonString = preferences.getString("merchant-json", "");
            merchant = Merchant.parse(jsonString);
        }
        return merchant;
    }

    public void saveMerchant(Merchant merchant) {
        saveMerchant(merchant, false);
    }

    /**
     * The IMMerchant is rebuilt on every save so it wraps the current merchant. With insert true,
     * the merchant is also written to the repository.
     */
    public void saveMerchant(Merchant merchant, boolean insert) {
        this.merchant = merchant;
        this.imMerchant = new IMMerchant(merchant);

        Gson gson = GsonManager.getInstance();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("merchant-json", gson.toJson(merchant));
        editor.apply();

        if (insert) {
            Injection.provideMerchantRepository(sApplication).insert(merchant);
        }
    }

    public void saveTipSoundPath(TipSound tipSound) {
        tipSoundPath = tipSound.getPath();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("tip-sound-path", tipSound.getPath());
        // commit writes synchronously, unlike the apply used for the merchant JSON.
        editor.commit();
    }

    public String loadTipSoundPath() {
        // With no stored key, the cached field is returned; it is null until saveTipSoundPath
        // runs.
        if (preferences.contains("tip-sound-path")) {
            String defaultPath = Environment.getExternalStorageDirectory() +
                    File.separator + "com.ralbevex.hemaishop" +
                    File.separator + "tipsound" +
                    File.separator + "familymart.mp3";
            tipSoundPath = preferences.getString("tip-sound-path", defaultPath);
        }
        return tipSoundPath;
    }

    public void clear() {
        merchant = null;
        imMerchant = null;

        SharedPreferences.Editor editor = preferences.edit();
        // The key is overwritten with an empty string rather than removed, so contains still
        // reports it afterwards.
        editor.putString("merchant-json", "");
        editor.putBoolean("shop-open", false);
        editor.commit();

        Injection.provideMerchantRepository(sApplication).clear();

        clearLogin();
    }

    /**
     * Calls loadMerchant first so that after a restart the wrapper is built from the merchant
     * restored from preferences.
     */
    public IMMerchant loadIMMerchant() {
        loadMerchant();
        if (imMerchant == null) {
            imMerchant = new IMMerchant(merchant);
        }
        return imMerchant;
    }

    public void saveShopOpen(boolean value) {
        shopOpen = value;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("shop-open", shopOpen);
        editor.apply();
    }

    /**
     * When the key was never written, returns the in-memory value, which is false on a fresh
     * instance.
     */
    public boolean loadShopOpen() {
        if (preferences.contains("shop-open")) {
            shopOpen = preferences.getBoolean("shop-open", false);
        }
        return shopOpen;
    }

    public void doneLogin() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("login", true);
        editor.commit();
    }

    public void clearLogin() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("login", false);
        editor.commit();
    }

    /**
     * Reads false until doneLogin has run, and again after clearLogin.
     */
    public boolean hasLogin() {
        return preferences.getBoolean("login", false);
    }

}
