package com.ralbevex;

import android.content.Context;
import android.support.v4.content.FileProvider;
import com.bumptech.glide.Glide;
import com.ralbevex.db.MerchantDatabase;
import com.ralbevex.manager.AppManager;
import com.ralbevex.manager.DialogManager;
import com.ralbevex.manager.HMAVChatManager;
import com.ralbevex.manager.LogManager;
import com.ralbevex.manager.MerchantManager;
import com.ralbevex.manager.NetworkManager;
import com.ralbevex.manager.PrinterManager;
import com.ralbevex.manager.ToastManager;
import com.ralbevex.repository.CategoryRepository;
import com.ralbevex.repository.MerchandiseRepository;
import com.ralbevex.repository.MerchantRepository;
import com.ralbevex.repository.OrderRepository;
import com.ralbevex.repository.ShopManageInfoRepository;
import com.ralbevex.utils.AppExecutors;
import com.ralbevex.utils.AudioUtils;
import com.ralbevex.utils.NetDetectHelper;
import com.squareup.picasso.Picasso;
import java.util.Map;
import org.greenrobot.eventbus.EventBus;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric runs the app through this subclass (Test + the manifest's application name). Each test
 * is a new process for the app: the singletons and caches that one JVM keeps between tests start
 * empty. It also points the log upload's FTP setting at this machine, so no run dials the address
 * LogManager names.
 */
public class TestMerchantApplication extends MerchantApplication {

    private static final Class<?>[] SINGLETONS = {
            MerchantManager.class, AppManager.class, ToastManager.class, PrinterManager.class,
            LogManager.class, NetworkManager.class, HMAVChatManager.class, DialogManager.class,
            AppExecutors.class, AudioUtils.class, NetDetectHelper.class, MerchantDatabase.class,
            MerchantRepository.class, CategoryRepository.class, MerchandiseRepository.class,
            OrderRepository.class, ShopManageInfoRepository.class};

    @Override
    public void onCreate() {
        for (Class<?> singleton : SINGLETONS) {
            ReflectionHelpers.setStaticField(singleton, "sInstance", null);
        }
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        Glide.tearDown();
        // FileProvider keeps the roots of the storage it read first; each test has its own storage
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        MerchantApplication.hasNewVersion = false;
        getSharedPreferences("log", Context.MODE_PRIVATE).edit()
                .putString(LogManager.KEY_FTP_HOST, "127.0.0.1")
                .putInt(LogManager.KEY_FTP_PORT, 2121).commit();
        super.onCreate();
    }
}
