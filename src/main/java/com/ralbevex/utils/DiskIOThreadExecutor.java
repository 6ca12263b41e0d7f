/*
 * Runs disk tasks on one background thread, so submitted tasks never run at the same time as one
 * another; schedule delays are in milliseconds. The package-private constructor limits creation to
 * this package.
 */
package com.ralbevex.utils;

import android.support.annotation.NonNull;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DiskIOThreadExecutor implements AppExecutor {
    private final ScheduledExecutorService mDiskIO;

    DiskIOThreadExecutor() {
        mDiskIO = Executors.newSingleThreadScheduledExecutor();
    }

    @Override
    public void execute(@NonNull Runnable command) {
        mDiskIO.execute(command);
    }

    @Override
    public void schedule(Runnable command, long delay) {
        mDiskIO.schedule(command, delay, TimeUnit.MILLISECONDS);
    }
}
