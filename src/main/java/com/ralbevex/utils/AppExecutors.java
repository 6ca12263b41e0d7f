package com.ralbevex.utils;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

/**
 * The app's three executors: one disk thread (tasks run in submission order), a small network
 * pool, and the main thread. Delays are in milliseconds.
 */
public class AppExecutors {

    private static final int NETWORK_THREADS = 3;

    private static AppExecutors sInstance;

    private final AppExecutor diskIO;
    private final AppExecutor networkIO;
    private final AppExecutor mainThread;

    private AppExecutors() {
        diskIO = new DiskIOThreadExecutor();
        networkIO = new NetworkIOThreadExecutor(NETWORK_THREADS);
        mainThread = new MainThreadExecutor();
    }

    public static synchronized AppExecutors getInstance() {
        if (sInstance == null) {
            sInstance = new AppExecutors();
        }
        return sInstance;
    }

    public void diskIO(Runnable runnable) {
        diskIO.execute(runnable);
    }

    public void networkIO(Runnable runnable) {
        networkIO.execute(runnable);
    }

    /**
     * Always posted, so the task runs after the current main-thread work even when called there.
     */
    public void mainThread(Runnable runnable) {
        mainThread.execute(runnable);
    }

    public void mainThread(Runnable runnable, long delayMs) {
        mainThread.schedule(runnable, delayMs);
    }

    private static class MainThreadExecutor implements AppExecutor {
        private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(@NonNull Runnable command) {
            mainThreadHandler.post(command);
        }

        @Override
        public void schedule(Runnable runnable, long delay) {
            mainThreadHandler.postDelayed(runnable, delay);
        }
    }
}
