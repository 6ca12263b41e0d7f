/*
 * Keeps the merchant's stall categories in the local database and a market category list in
 * memory, syncing both with the server through IndexApi callbacks. Stall reads, adds and deletes
 * go to the server first. They change local rows only when the reply has ret 200 and data code 0.
 * Local writes are queued on the diskIO executor, and failures in those calls show as toasts.
 * editStallCategory instead wraps its call in a PostResource, so the caller observes a Resource
 * rather than a toast.
 */
package com.ralbevex.repository;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.support.annotation.NonNull;

import com.ralbevex.api.ApiCallback;
import com.ralbevex.api.IndexApi;
import com.ralbevex.bean.Category;
import com.ralbevex.bean.Merchant;
import com.ralbevex.db.CategoryDao;
import com.ralbevex.db.MerchandiseDao;
import com.ralbevex.manager.MerchantManager;
import com.ralbevex.manager.ToastManager;
import com.ralbevex.utils.AppExecutors;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

public class CategoryRepository {

    /**
     * Single shared instance; once it exists, the arguments to later getInstance calls are
     * ignored.
     */
    private static CategoryRepository sInstance;

    //region Member variables
    private CategoryDao categoryDao;
    private MerchandiseDao merchandiseDao;
    /**
     * Obtained once from the DAO in the constructor; refreshes write to the database, never to
     * this field.
     */
    private LiveData<List<Category>> stallCategoryList;
    /**
     * Filled only from the network and held in memory; nothing here writes it to the database.
     */
    private MutableLiveData<List<Category>> marketCategoryList;
    private AppExecutors executors;

    public static synchronized CategoryRepository getInstance(CategoryDao categoryDao, MerchandiseDao merchandiseDao, AppExecutors executors) {
        if (sInstance == null) {
            sInstance = new CategoryRepository(categoryDao, merchandiseDao, executors);
        }
        return sInstance;
    }

    private CategoryRepository(CategoryDao categoryDao, MerchandiseDao merchandiseDao, AppExecutors executors) {
        this.categoryDao = categoryDao;
        this.merchandiseDao = merchandiseDao;
        this.executors = executors;
        this.stallCategoryList = this.categoryDao.getCategoryList();
        this.marketCategoryList = new MutableLiveData<>();
    }

    /**
     * 店主的货摊的分类
     */
    public LiveData<List<Category>> getStallCategoryList() {
        // Starts a server refresh on every call but returns the database-backed LiveData at once,
        // so the refresh reaches observers only through the database.
        loadStallCategoryList();
        return stallCategoryList;
    }

    private void loadStallCategoryList() {
        IndexApi.getShopClass(MerchantManager.getInstance().loadMerchant(), new ApiCallback<List<Category>>() {
            @Override
            public void onFailure(IOException exception) {
                ToastManager.getInstance().showToast("网络不给力");
            }

            @Override
            public void onResponse(com.ralbevex.api.ApiResponse<List<Category>> response) {
                if (response.getRet() != 200) {
                    ToastManager.getInstance().showToast(response.getMsg());
                } else if (response.getData().getCode() != 0) {
                    ToastManager.getInstance().showToast(response.getData().getMsg());
                } else {
                    // clear is queued before insertAll, so the server list replaces the stored one
                    // instead of merging with it, as long as diskIO runs its tasks in order.
                    clear();
                    insertAll(response.getData().getInfo());
                }
            }
        });
    }

    /**
     * 市场类别列表
     */
    public LiveData<List<Category>> getMarketCategoryList() {
        // Fetches only while no value is set. After one successful load the list stays cached for
        // the singleton's lifetime. A failed load leaves the value null, so the next call retries.
        if (marketCategoryList.getValue() == null) {
            loadMarketCategoryList();
        }
        return marketCategoryList;
    }

    private void loadMarketCategoryList() {
        IndexApi.getListClass(new ApiCallback<List<Category>>() {
            @Override
            public void onFailure(IOException exception) {
                ToastManager.getInstance().showToast("网络不给力");
            }

            @Override
            public void onResponse(com.ralbevex.api.ApiResponse<List<Category>> response) {
                if (response.getRet() != 200) {
                    ToastManager.getInstance().showToast(response.getMsg());
                } else if (response.getData().getCode() != 0) {
                    ToastManager.getInstance().showToast(response.getData().getMsg());
                } else {
                    // setValue, unlike postValue, must be called on the main thread.
                    marketCategoryList.setValue(response.getData().getInfo());
                }
            }
        });
    }

    /**
     * These writes run on the diskIO executor, so each method returns before the database changes.
     */
    public void insert(final Category category) {
        executors.diskIO(() -> categoryDao.insert(category));
    }

    public void insertAll(final List<Category> categories) {
        executors.diskIO(() -> categoryDao.insertAll(categories));
    }

    /**
     * All deletions for the list run in one background task; an empty list queues a task that does
     * nothing.
     */
    public void deleteAll(final List<Category> categories) {
        executors.diskIO(() -> {
            for (Category category : categories) {
                categoryDao.delete(category.getId());
                // 级联删除这个分类下的所有商品
                merchandiseDao.deleteMerchandiseByCategory(category.getId());
            }
        });
    }

    public void clear() {
        executors.diskIO(() -> categoryDao.deleteAll());
    }

    /**
     * The server assigns the id; the local category is stored only after success, built from that
     * id and the name passed in.
     */
    public void addStallCategory(String categoryName) {
        IndexApi.addCategory(MerchantManager.getInstance().loadMerchant(), categoryName, new ApiCallback<String>() {
            @Override
            public void onFailure(IOException exception) {
                ToastManager.getInstance().showToast("网络不给力");
            }

            @Override
            public void onResponse(com.ralbevex.api.ApiResponse<String> response) {
                if (response.getRet() != 200) {
                    ToastManager.getInstance().showToast(response.getMsg());
                } else if (response.getData().getCode() != 0) {
                    ToastManager.getInstance().showToast(response.getData().getMsg());
                } else {
                    // The new id arrives as text; if it is not a decimal integer, parseInt throws
                    // NumberFormatException inside the callback.
                    int id = Integer.parseInt(response.getData().getInfo());
                    Category category = new Category();
                    category.setId(id);
                    category.setName(categoryName);
                    insert(category);
                }
            }
        });
    }

    public void deleteStallCategory(List<Category> delCategoryList) {
        Merchant merchant = MerchantManager.getInstance().loadMerchant();
        // Only ids go to the server; the full Category objects are kept for the local delete after
        // success. An empty list still makes a server call.
        List<Integer> ids = new ArrayList<>();
        for (Category category : delCategoryList) {
            ids.add(category.getId());
        }
        IndexApi.delCategory(merchant, ids, new ApiCallback<Integer>() {
            @Override
            public void onFailure(IOException exception) {
                ToastManager.getInstance().showToast("网络不给力");
            }

            @Override
            public void onResponse(com.ralbevex.api.ApiResponse<Integer> response) {
                if (response.getRet() != 200) {
                    ToastManager.getInstance().showToast(response.getMsg());
                } else if (response.getData().getCode() != 0) {
                    ToastManager.getInstance().showToast(response.getData().getMsg());
                } else {
                    deleteAll(delCategoryList);
                }
            }
        });
    }

    /**
     * The edit runs through a PostResource. On success the createCall result carries the category
     * that was sent as its info, and updateDb stores a category through insert.
     */
    public LiveData<Resource<Category>> editStallCategory(Category category) {
        return new PostResource<Category>(executors) {
            @Override
            protected void updateDb(@NonNull final Category category) {
                insert(category);
            }

            @Override
            @NonNull
            protected LiveData<ApiResponse<Category>> createCall() {
                final MutableLiveData<ApiResponse<Category>> result = new MutableLiveData<>();
                Merchant merchant = MerchantManager.getInstance().loadMerchant();
                // With no merchant loaded, no request is made; an error response with code 500 is
                // posted instead and also goes to the crash reporter.
                if (merchant == null) {
                    result.postValue(new ApiResponse<Category>(new Exception("状态出错")));
                    return result;
                }
                // The merchant's pid is parsed with Integer.valueOf, so a non-numeric pid throws
                // before the request starts.
                IndexApi.editGoodsType(Integer.valueOf(merchant.getPid()), category.getId(), category.getName(), new HMCallback() {
                    @Override
                    public void onFailure(IOException exception) {
                        ApiResponse<Category> apiResponse = new ApiResponse<>(exception);
                        result.postValue(apiResponse);
                    }

                    @Override
                    public void onResponse(Response response) {
                        // Built without a TypeToken. On success the info is replaced by the
                        // category that was sent, so callers get the edited values, not the
                        // server's payload.
                        ApiResponse<Category> apiResponse = new ApiResponse<>(response);
                        try {
                            if (apiResponse.isSuccessful()) {
                                result.postValue(apiResponse.changeInfo(category));
                            } else {
                                result.postValue(apiResponse.changeInfo(null));
                            }
                        } catch (Exception e) {
                            // If anything above throws, it is only reported and nothing is posted,
                            // so result keeps no value.
                            CrashReport.postCatchedException(e);
                        }
                    }
                });
                return result;
            }
        }.asLiveData();
    }

}
