/*
 * Keeps goods in the local database and syncs them with the server through IndexApi calls that
 * return raw OkHttp responses. Each server call is wrapped in a NetworkBoundResource or
 * PostResource. createCall posts an ApiResponse into a MutableLiveData from an HMCallback, and the
 * database hooks (saveCallResult, updateDb) queue writes on the diskIO executor. In the
 * PostResource callbacks, success replaces the response's info with the affected Merchandise, so
 * callers see the local object, not the server's data.
 */
package com.ralbevex.repository;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.reflect.TypeToken;
import com.ralbevex.api.IndexApi;
import com.ralbevex.bean.Category;
import com.ralbevex.bean.Merchandise;
import com.ralbevex.bean.MerchandiseListInfo;
import com.ralbevex.db.MerchandiseDao;
import com.ralbevex.manager.MerchantManager;
import com.ralbevex.manager.ToastManager;
import com.ralbevex.utils.AppExecutors;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.IOException;
import java.util.List;

import okhttp3.Response;

public class MerchandiseRepository {

    /**
     * State codes sent to delGoods: a good whose state is "1" is sent ON_SHELF, any other state
     * OFF_SHELF, while deleteMerchandise sends 0.
     */
    private static final int ON_SHELF = 1;
    private static final int OFF_SHELF = 2;

    /**
     * Single shared instance; once it exists, later getInstance arguments are ignored.
     */
    private static MerchandiseRepository sInstance;

    //region Member variables
    private MerchandiseDao mMerchandiseDao;
    private AppExecutors executors;

    public synchronized static MerchandiseRepository getInstance(MerchandiseDao merchandiseDao, AppExecutors executors) {
        if (sInstance == null) {
            sInstance = new MerchandiseRepository(merchandiseDao, executors);
        }
        return sInstance;
    }

    private MerchandiseRepository(MerchandiseDao merchandiseDao, AppExecutors executors) {
        this.mMerchandiseDao = merchandiseDao;
        this.executors = executors;
    }

    public LiveData<Merchandise> getMerchandise(int merchandiseId) {
        // Reads straight from the DAO, with no server call.
        return mMerchandiseDao.getMerchandise(merchandiseId);
    }

    public LiveData<Resource<List<Merchandise>>> loadMerchandiseListByCategory(Category category) {
        // Because shouldFetch always returns true, the list is fetched from the server on every
        // call, while loadFromDb supplies the category's stored rows.
        return new NetworkBoundResource<List<Merchandise>, MerchandiseListInfo>(executors) {
            @Override
            protected void saveCallResult(@NonNull MerchandiseListInfo info) {
                insertAll(info.getList());
            }

            @Override
            @NonNull
            protected LiveData<List<Merchandise>> loadFromDb() {
                return mMerchandiseDao.loadMerchandiseListByCategory(category.getId());
            }

            @Override
            @NonNull
            protected LiveData<ApiResponse<MerchandiseListInfo>> createCall() {
                MutableLiveData<ApiResponse<MerchandiseListInfo>> result = new MutableLiveData<>();
                IndexApi.getListGoods(MerchantManager.getInstance().loadMerchant(), category.getId(), "", 1, 1000, new HMCallback() {
                    @Override
                    public void onFailure(IOException exception) {
                        // A network failure only shows a toast and posts nothing, so result never
                        // gets a value for this call.
                        ToastManager.getInstance().showToast("网络不给力");
                    }

                    @Override
                    public void onResponse(Response response) {
                        // Only a successful response clears the category's rows, before the result
                        // is posted. They are queued for deletion ahead of the insert from
                        // saveCallResult, assuming ordered diskIO.
                        ApiResponse<MerchandiseListInfo> apiResponse = new ApiResponse<>(response, new TypeToken<MerchandiseListInfo>() {
                        });
                        if (apiResponse.isSuccessful()) {
                            deleteMerchandiseByCategory(category.getId());
                        }
                        result.postValue(apiResponse);
                    }
                });
                return result;
            }

            @Override
            protected boolean shouldFetch(@Nullable List<Merchandise> data) {
                return true;
            }
        }.asLiveData();
    }

    private void deleteMerchandiseByCategory(int categoryId) {
        executors.diskIO(() -> mMerchandiseDao.deleteMerchandiseByCategory(categoryId));
    }

    /**
     * Each write below is queued on diskIO and returns before the database changes.
     */
    public void insert(final Merchandise merchandise) {
        executors.diskIO(() -> mMerchandiseDao.insert(merchandise));
    }

    public void insertAll(final List<Merchandise> merchandiseList) {
        executors.diskIO(() -> mMerchandiseDao.insertAll(merchandiseList));
    }

    public void update(final Merchandise merchandise) {
        executors.diskIO(() -> mMerchandiseDao.update(merchandise));
    }

    /**
     * Toggles a good between the two shelf states on the server and, on success, flips its local
     * state; updateDb stores it with update.
     */
    public LiveData<Resource<Merchandise>> shelfMerchandise(final Merchandise merchandise) {
        return new PostResource<Merchandise>(executors) {
            @Override
            protected void updateDb(@NonNull final Merchandise merchandise) {
                update(merchandise);
            }

            @Override
            @NonNull
            protected LiveData<ApiResponse<Merchandise>> createCall() {
                final MutableLiveData<ApiResponse<Merchandise>> result = new MutableLiveData<>();
                // Example: state "1" sends ON_SHELF (1), while state "0", null or any other value
                // sends OFF_SHELF (2).
                int state = "1".equals(merchandise.getState()) ? ON_SHELF : OFF_SHELF;
                IndexApi.delGoods(merchandise.getId(), state, new HMCallback() {
                    @Override
                    public void onFailure(IOException exception) {
                        // A network failure only toasts; unlike deleteMerchandise, no error
                        // response is posted.
                        ToastManager.getInstance().showToast("网络不给力");
                    }

                    @Override
                    public void onResponse(Response response) {
                        ApiResponse<Merchandise> apiResponse = new ApiResponse<>(response);
                        try {
                            if (apiResponse.isSuccessful()) {
                                // Recomputed from the same object, so the flip matches what was
                                // sent: "1" becomes "0" and any other state becomes "1". The
                                // passed-in Merchandise is changed in place.
                                int state = "1".equals(merchandise.getState()) ? ON_SHELF : OFF_SHELF;
                                if (state == ON_SHELF) {
                                    merchandise.setState("0");
                                } else {
                                    merchandise.setState("1");
                                }
                                result.postValue(apiResponse.changeInfo(merchandise));
                            } else {
                                result.postValue(apiResponse.changeInfo(null));
                            }
                        } catch (Exception e) {
                            // Any exception is only reported, and result then stays without a
                            // value.
                            CrashReport.postCatchedException(e);
                        }
                    }
                });
                return result;
            }
        }.asLiveData();
    }

    /**
     * Deletes by id on the server with state code 0; updateDb removes the local row whose id it is
     * given.
     */
    public LiveData<Resource<Merchandise>> deleteMerchandise(final int id) {
        return new PostResource<Merchandise>(executors) {
            @Override
            protected void updateDb(@NonNull Merchandise merchandise) {
                // The good's id is text here, so Integer.valueOf parses it, and a non-numeric id
                // throws NumberFormatException.
                deleteMerchandiseById(Integer.valueOf(merchandise.getId()));
            }

            @Override
            @NonNull
            protected LiveData<ApiResponse<Merchandise>> createCall() {
                final MutableLiveData<ApiResponse<Merchandise>> result = new MutableLiveData<>();
                IndexApi.delGoods(String.valueOf(id), 0, new HMCallback() {
                    @Override
                    public void onFailure(IOException exception) {
                        ApiResponse<Merchandise> apiResponse = new ApiResponse<>(exception);
                        result.postValue(apiResponse);
                    }

                    @Override
                    public void onResponse(Response response) {
                        ApiResponse<Merchandise> apiResponse = new ApiResponse<>(response);
                        try {
                            if (apiResponse.isSuccessful()) {
                                // The stored row is read synchronously on the callback's thread
                                // and posted as the info; no local delete happens in this
                                // callback.
                                Merchandise merchandise = mMerchandiseDao.getMerchandiseSync(id);
                                result.postValue(apiResponse.changeInfo(merchandise));
                            } else {
                                result.postValue(apiResponse.changeInfo(null));
                            }
                        } catch (Exception e) {
                            // A throw here is only reported; nothing is posted to result.
                            CrashReport.postCatchedException(e);
                        }
                    }
                });
                return result;
            }
        }.asLiveData();
    }

    private void deleteMerchandiseById(int merchandiseId) {
        executors.diskIO(() -> mMerchandiseDao.deleteMerchandiseById(merchandiseId));
    }

    /**
     * Edits go through the same addGoods call as additions, but with the good's existing id;
     * updateDb saves the good with update rather than insert.
     */
    public LiveData<Resource<Merchandise>> editMerchandise(Merchandise merchandise) {
        return new PostResource<Merchandise>(executors) {
            @Override
            protected void updateDb(@NonNull Merchandise merchandise) {
                update(merchandise);
            }

            @Override
            @NonNull
            protected LiveData<ApiResponse<Merchandise>> createCall() {
                final MutableLiveData<ApiResponse<Merchandise>> result = new MutableLiveData<>();
                IndexApi.addGoods(MerchantManager.getInstance().loadMerchant(), merchandise.getId(), merchandise.getCid(), merchandise.getGname(), merchandise.getPrice(),
                        merchandise.getUnit(), new HMCallback() {
                            @Override
                            public void onFailure(IOException exception) {
                                ApiResponse<Merchandise> apiResponse = new ApiResponse<>(exception);
                                result.postValue(apiResponse);
                            }

                            @Override
                            public void onResponse(Response response) {
                                // Parsed without a TypeToken; on success the info becomes the
                                // merchandise that was sent.
                                ApiResponse<Merchandise> apiResponse = new ApiResponse<>(response);
                                try {
                                    if (apiResponse.isSuccessful()) {
                                        result.postValue(apiResponse.changeInfo(merchandise));
                                    } else {
                                        result.postValue(apiResponse.changeInfo(null));
                                    }
                                } catch (Exception e) {
                                    CrashReport.postCatchedException(e);
                                }
                            }
                        });
                return result;
            }
        }.asLiveData();
    }

    /**
     * An empty id is sent and the server assigns one. The returned id is written into the
     * merchandise before it is posted, and updateDb stores the good with insert.
     */
    public LiveData<Resource<Merchandise>> addMerchandise(Merchandise merchandise) {
        return new PostResource<Merchandise>(executors) {
            @Override
            protected void updateDb(@NonNull final Merchandise merchandise) {
                insert(merchandise);
            }

            @Override
            @NonNull
            protected LiveData<ApiResponse<Merchandise>> createCall() {
                final MutableLiveData<ApiResponse<Merchandise>> result = new MutableLiveData<>();
                IndexApi.addGoods(MerchantManager.getInstance().loadMerchant(), "", merchandise.getCid(), merchandise.getGname(), merchandise.getPrice(),
                        merchandise.getUnit(), new HMCallback() {
                            @Override
                            public void onFailure(IOException exception) {
                                // A network failure posts an error response with code 500, which
                                // also goes to the crash reporter.
                                result.postValue(new ApiResponse<Merchandise>(exception));
                            }

                            @Override
                            public void onResponse(Response response) {
                                // Parsed as String because the info here is the new id as text.
                                // changeInfo then puts the Merchandise in its place, which the
                                // unchecked cast allows because generic types are erased at run
                                // time.
                                ApiResponse<String> apiResponse = new ApiResponse<>(response, new TypeToken<String>() {
                                });
                                try {
                                    if (apiResponse.isSuccessful()) {
                                        merchandise.setId(apiResponse.body.getData().getInfo());
                                        result.postValue(apiResponse.changeInfo(merchandise));
                                    } else {
                                        result.postValue(apiResponse.changeInfo(null));
                                    }
                                } catch (Exception e) {
                                    // Only reported; result stays empty if anything above throws.
                                    CrashReport.postCatchedException(e);
                                }
                            }
                        });
                return result;
            }
        }.asLiveData();
    }
}
