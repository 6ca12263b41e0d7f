package com.ralbevex.utils.log;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.ralbevex.netease.DemoCache;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logs to logcat and appends the same line to a daily file in <external>/<packageName>/merchant,
 * the folder LogManager packs and uploads. The folder is made again on each write, because
 * LogManager moves it away when it packs. File logging starts once DemoCache has the context.
 */
public class LogUtils {

    private static final String FOLDER_NAME = "merchant";
    private static final SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
    private static final SimpleDateFormat lineTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        write("D", tag, msg, null);
    }

    /**
     * The only three-argument d, so d(tag, msg, null) stays unambiguous.
     */
    public static void d(String tag, String msg, Throwable tr) {
        Log.d(tag, msg, tr);
        write("D", tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        write("I", tag, msg, null);
    }

    // Called from many threads; one lock keeps lines whole and in order.
    private static synchronized void write(String level, String tag, String msg, Throwable tr) {
        Context context = DemoCache.getContext();
        if (context == null) {
            return;
        }
        Date now = new Date();
        File folder = new File(Environment.getExternalStorageDirectory() + File.separator
                + context.getPackageName() + File.separator + FOLDER_NAME);
        if (!folder.exists() && !folder.mkdirs()) {
            return;
        }
        File file = new File(folder, fileNameFormat.format(now) + ".log");
        try (PrintWriter writer = new PrintWriter(new FileWriter(file, true))) {
            writer.println(lineTimeFormat.format(now) + " " + level + "/" + tag + ": " + msg);
            if (tr != null) {
                tr.printStackTrace(writer);
            }
        } catch (IOException e) {
            Log.w("LogUtils", "write log file failed", e);
        }
    }
}
