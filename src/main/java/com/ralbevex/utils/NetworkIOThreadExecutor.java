/*
 * Runs network tasks on a pool of the given number of scheduled threads, so tasks may run
 * concurrently; schedule delays are in milliseconds. The package-private constructor limits
 * creation to this package.
 */
package com.ralbevex.utils;

import android.support.annotation.NonNull;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class NetworkIOThreadExecutor implements AppExecutor {
    private final ScheduledExecutorService mNetworkIO;

    NetworkIOThreadExecutor(int threads) {
        mNetworkIO = Executors.newScheduledThreadPool(threads);
    }

    @Override
    public void schedule(Runnable runnable, long delay) {
        mNetworkIO.schedule(runnable, delay, TimeUnit.MILLISECONDS);
    }

    @Override
    public void execute(@NonNull Runnable command) {
        mNetworkIO.execute(command);
    }
}
