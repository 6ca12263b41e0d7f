/*
 * Extends Executor with delayed runs; both DiskIOThreadExecutor and NetworkIOThreadExecutor read
 * the delay as milliseconds.
 */
package com.ralbevex.utils;

import java.util.concurrent.Executor;

public interface AppExecutor extends Executor {
    void schedule(Runnable runnable, long delay);
}
