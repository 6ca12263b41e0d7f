/*
 * Combines one database LiveData and one network call into a single LiveData<Resource>.
 * Construction on the main thread reports loading, waits for the first database value and asks
 * shouldFetch. If no fetch is needed, later database values are reported as success. Otherwise
 * they are reported as loading while createCall runs. On a successful response, saveCallResult
 * runs on the disk executor and a fresh loadFromDb is attached on the main thread; on failure, the
 * database values are reported with the error message. Subclasses supply loadFromDb, shouldFetch,
 * createCall and saveCallResult.
 */
package com.ralbevex.repository;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.Observer;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.ralbevex.utils.AppExecutors;

import java.util.Objects;

/**
 * Database bound logic with network
 */
public abstract class NetworkBoundResource<ResultType, RequestType> {
    /**
     * Source callbacks added to this MediatorLiveData run only while it has active observers, so
     * the fetch decision waits until asLiveData is observed.
     */
    private final MediatorLiveData<Resource<ResultType>> result = new MediatorLiveData<>();
    private final AppExecutors appExecutors;

    @MainThread
    NetworkBoundResource(AppExecutors appExecutors) {
        this.appExecutors = appExecutors;
        // Set before any source is added so that observers see loading first.
        result.setValue(Resource.loading(null)); // loading status first

        final LiveData<ResultType> dbSource = loadFromDb(); // get data from database
        result.addSource(dbSource, data -> { // add database data source
            // The source is removed after its first value, so the fetch decision is made only
            // once.
            result.removeSource(dbSource);
            if (shouldFetch(data)) { // fetch from network
                fetchFromNetwork(dbSource);
            } else { // show data from database
                result.addSource(dbSource, newData -> setValue(Resource.success(newData)));
            }
        });
    }

    @MainThread
    private void setValue(Resource<ResultType> newValue) {
        // Values equal to the current one, judged by Resource's equals, are not re-emitted.
        if (!Objects.equals(result.getValue(), newValue)) {
            result.setValue(newValue);
        }
    }

    private void fetchFromNetwork(final LiveData<ResultType> dbSource) {
        final LiveData<ApiResponse<RequestType>> apiResponse = createCall(); // create call with network request
        // Adds the same dbSource again, this time reporting its values as loading while the
        // request is in flight.
        result.addSource(dbSource, newData -> setValue(Resource.loading(newData))); // send loading status first
        apiResponse.observeForever(new Observer<ApiResponse<RequestType>>() {
            @Override
            public void onChanged(@Nullable ApiResponse<RequestType> response) { // get the network status
                // observeForever is used because there is no lifecycle owner; removing the
                // observer here means only the first response is handled.
                apiResponse.removeObserver(this);
                result.removeSource(dbSource);

                if (response.isSuccessful()) { // if request succeeded
                    appExecutors.diskIO(() -> { // run in background thread, save result into database
                        saveCallResult(processResponse(response));
                        appExecutors.mainThread(() ->
                                result.addSource(loadFromDb(), newData -> { // load data from database again
                                    if (newData != null) {
                                        setValue(Resource.success(newData)); // update via final data source
                                    }
                                }));
                    });
                } else { // request error occurred
                    onFetchFailed();
                    result.addSource(dbSource, newData -> setValue(Resource.error(response.errorMessage, newData)));
                }
            }
        });
    }

    protected void onFetchFailed() {
    }

    public LiveData<Resource<ResultType>> asLiveData() {
        return result;
    }

    @WorkerThread
    protected RequestType processResponse(ApiResponse<RequestType> response) {
        // Unwraps body.data.info from the response; a null body gives null.
        if (null != response.body) {
            return response.body.getData().getInfo();
        } else {
            return null;
        }
    }

    @WorkerThread
    protected abstract void saveCallResult(@NonNull RequestType item);

    @MainThread
    protected abstract boolean shouldFetch(@Nullable ResultType data);

    @NonNull
    @MainThread
    protected abstract LiveData<ResultType> loadFromDb();

    @NonNull
    @MainThread
    protected abstract LiveData<ApiResponse<RequestType>> createCall();
}
