package com.ralbevex.utils;

public class TimeUtils {

    /**
     * The local clock in milliseconds, the same epoch as the IM server's message times.
     */
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
