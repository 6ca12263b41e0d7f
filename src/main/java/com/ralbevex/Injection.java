/*
 * Wires repositories and ViewModel factories together by hand. Each repository provider gets
 * MerchantDatabase and AppExecutors through their getInstance methods and passes the matching DAO
 * and the executors to the repository's own getInstance. Each factory provider builds its factory
 * from those repository providers. Nothing is kept in this class, so every call repeats the
 * lookups, and any reuse of instances rests on the getInstance methods.
 */
package com.ralbevex;

import android.app.Application;
import android.content.Context;

import com.ralbevex.db.MerchantDatabase;
import com.ralbevex.repository.CategoryRepository;
import com.ralbevex.repository.MerchandiseRepository;
import com.ralbevex.repository.MerchantRepository;
import com.ralbevex.repository.OrderRepository;
import com.ralbevex.repository.ShopManageInfoRepository;
import com.ralbevex.ui.CategoryManagerViewModelFactory;
import com.ralbevex.ui.MainViewModelFactory;
import com.ralbevex.ui.MerchandiseDetailViewModelFactory;
import com.ralbevex.ui.MerchandiseManagerViewModelFactory;
import com.ralbevex.ui.StallManagerViewModelFactory;
import com.ralbevex.ui.TodayOrderViewModelFactory;
import com.ralbevex.ui.UploadCredentialPhotoViewModelFactory;
import com.ralbevex.utils.AppExecutors;

public class Injection {
    /**
     * The database is opened from the application context taken from the argument, so a caller may
     * pass an activity without that activity being what the database is built from.
     */
    public static OrderRepository provideOrderRepository(Context context) {
        MerchantDatabase database = MerchantDatabase.getInstance(context.getApplicationContext());
        AppExecutors executors = AppExecutors.getInstance();
        return OrderRepository.getInstance(database.orderDao(), executors);
    }


    public static CategoryRepository provideCategoryRepository(Context context) {
        MerchantDatabase database = MerchantDatabase.getInstance(context.getApplicationContext());
        AppExecutors executors = AppExecutors.getInstance();
        // The category repository is the only one here that gets two DAOs, category and
        // merchandise; each other repository gets a single DAO.
        return CategoryRepository.getInstance(database.categoryDao(), database.merchandiseDao(), executors);
    }

    public static MerchandiseRepository provideMerchandiseRepository(Context context) {
        MerchantDatabase database = MerchantDatabase.getInstance(context.getApplicationContext());
        AppExecutors executors = AppExecutors.getInstance();
        return MerchandiseRepository.getInstance(database.merchandiseDao(), executors);
    }

    public static MerchantRepository provideMerchantRepository(Context context) {
        MerchantDatabase database = MerchantDatabase.getInstance(context.getApplicationContext());
        AppExecutors executors = AppExecutors.getInstance();
        return MerchantRepository.getInstance(database.merchantDao(), executors);
    }

    public static ShopManageInfoRepository provideShopManageInfoRepository(Context context) {
        MerchantDatabase database = MerchantDatabase.getInstance(context.getApplicationContext());
        AppExecutors executors = AppExecutors.getInstance();
        return ShopManageInfoRepository.getInstance(database.shopManageInfoDao(), executors);
    }


    /**
     * An Application is a Context, so it is passed straight to the repository providers; the
     * merchandise manager factory needs the category and merchandise repositories.
     */
    public static MerchandiseManagerViewModelFactory provideMerchandiseManagerViewModelFactory(Application application) {
        CategoryRepository categoryRepository = provideCategoryRepository(application);
        MerchandiseRepository merchandiseRepository = provideMerchandiseRepository(application);
        return new MerchandiseManagerViewModelFactory(categoryRepository, merchandiseRepository);
    }

    public static MerchandiseDetailViewModelFactory provideMerchandiseDetailViewModelFactory(Application application) {
        CategoryRepository categoryRepository = provideCategoryRepository(application);
        MerchandiseRepository merchandiseRepository = provideMerchandiseRepository(application);
        // Unlike the manager factory, the detail factory also receives the Application itself.
        return new MerchandiseDetailViewModelFactory(application, categoryRepository, merchandiseRepository);
    }

    public static UploadCredentialPhotoViewModelFactory provideUploadCredentialPhotoViewModelFactory(Application application) {
        MerchantRepository merchantRepository = provideMerchantRepository(application);
        return new UploadCredentialPhotoViewModelFactory(application, merchantRepository);
    }

    public static CategoryManagerViewModelFactory provideCategoryManagerViewModelFactory(Application application) {
        CategoryRepository categoryRepository = provideCategoryRepository(application);
        return new CategoryManagerViewModelFactory(categoryRepository);
    }

    /**
     * The stall manager factory and the main factory are built from the same pair, the merchant
     * and shop management info repositories.
     */
    public static StallManagerViewModelFactory provideStallManagerViewModelFactory(Context context) {
        MerchantRepository merchantRepository = provideMerchantRepository(context);
        ShopManageInfoRepository shopManageInfoRepository = provideShopManageInfoRepository(context);

        return new StallManagerViewModelFactory(merchantRepository, shopManageInfoRepository);
    }

    public static TodayOrderViewModelFactory provideTodayOrderViewModelFactory(Context context) {
        OrderRepository orderRepository = provideOrderRepository(context);
        return new TodayOrderViewModelFactory(orderRepository);
    }

    public static MainViewModelFactory provideMainViewModelFactory(Context context) {
        MerchantRepository merchantRepository = provideMerchantRepository(context);
        ShopManageInfoRepository shopManageInfoRepository = provideShopManageInfoRepository(context);
        return new MainViewModelFactory(merchantRepository, shopManageInfoRepository);
    }

}
