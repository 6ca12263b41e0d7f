/*
 * Sends one network request and reports its outcome as LiveData<Resource>, without reading the
 * database first. The constructor sets loading and calls createCall through post. On success,
 * updateDb runs on the disk executor, and success with the response's info is then posted on the
 * main thread. On failure, onFetchFailed runs and an error with no data is set.
 */
package com.ralbevex.repository;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.ralbevex.utils.AppExecutors;

import java.util.Objects;

/**
 * Network post logic that updates the database on success
 */
public abstract class PostResource<RequestType> {
    private final MediatorLiveData<Resource<RequestType>> result = new MediatorLiveData<>();
    private final AppExecutors appExecutors;

    @MainThread
    PostResource(AppExecutors appExecutors) {
        this.appExecutors = appExecutors;
        result.setValue(Resource.loading(null));
        // createCall runs inside the superclass constructor, before any field initialisers of a
        // subclass have run; the anonymous subclasses only use captured locals.
        post();
    }

    @MainThread
    private void setValue(Resource<RequestType> newValue) {
        if (!Objects.equals(result.getValue(), newValue)) {
            result.setValue(newValue);
        }
    }

    private void post() {
        // create call with network request
        final LiveData<ApiResponse<RequestType>> apiResponse = createCall();
        // Because this is a MediatorLiveData source, the response is handled only while asLiveData
        // has an active observer.
        result.addSource(apiResponse, newData -> {
            if (newData.isSuccessful()) { // if request succeeded
                appExecutors.diskIO(() -> { // run in background thread, update database
                    updateDb(processResponse(newData));
                    // The success payload is read again from the response body, not taken from
                    // what updateDb stored.
                    appExecutors.mainThread(() -> setValue(Resource.success(newData.body.getData().getInfo())));
                });
            } else { // request error occurred
                onFetchFailed();
                // Errors carry the response's errorMessage and no data.
                setValue(Resource.error(newData.errorMessage, null));
            }
        });
    }

    protected void onFetchFailed() {
    }

    public LiveData<Resource<RequestType>> asLiveData() {
        return result;
    }

    @WorkerThread
    protected RequestType processResponse(ApiResponse<RequestType> response) {
        if (null != response.body) {
            return response.body.getData().getInfo();
        } else {
            return null;
        }
    }

    @WorkerThread
    protected abstract void updateDb(@NonNull RequestType item);

    @NonNull
    @MainThread
    protected abstract LiveData<ApiResponse<RequestType>> createCall();
}
