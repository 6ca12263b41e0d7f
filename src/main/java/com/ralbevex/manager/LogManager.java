/*
 * Packs the app's log folders into one dated zip per calendar day and sends pending zips to an FTP
 * server. init must run first; it loads or creates a device UUID and records the package name,
 * which the paths and zip names need. packLog moves the merchant and nim folders into
 * upload/yyyyMMdd on the calling thread, zips that folder on the disk-IO executor, saves the pack
 * time, then queues uploadLog on the network executor. On a day already packed it only queues the
 * upload.
 */
package com.ralbevex.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.ralbevex.utils.AppExecutors;
import com.ralbevex.utils.FTPUtils;
import com.ralbevex.utils.log.LogUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogManager {

    private static final String TAG = "LogManager";
    private static final String MERCHANT_TAG = "[MERCHANT]" + TAG;

    private static final String PREFERENCES_NAME = "log";
    private static final String KEY_UUID = "UUID";
    private static final String KEY_LAST_PACK_LOG_DATE = "last-pack-log-date";
    // Settings in the "log" preferences that point the upload at another FTP server
    public static final String KEY_FTP_HOST = "ftp-host";
    public static final String KEY_FTP_PORT = "ftp-port";
    /**
     * The same Calendar formats both the staging folder and the zip name, so the two day stamps
     * match within one pack.
     */
    private static final DateFormat fileNameFormat = new SimpleDateFormat("yyyyMMdd",
            Locale.getDefault());

    /**
     * packLog and uploadLog read this static field, so calling them before init fails with a
     * NullPointerException.
     */
    private static SharedPreferences preferences;

    private static LogManager sInstance;

    private static String uuid;
    private static String packageName;

    public static void init(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // A UUID is generated only when none is stored, so the device keeps one id across
        // launches. Removing the four dashes leaves 32 hex characters.
        if (!preferences.contains(KEY_UUID)) {
            uuid = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(KEY_UUID, uuid).apply();
        } else {
            uuid = preferences.getString(KEY_UUID, "");
        }
        packageName = context.getPackageName();
    }

    public static synchronized LogManager getInstance() {
        if (sInstance == null) {
            sInstance = new LogManager();
        }
        return sInstance;
    }

    /**
     * 打包log
     */
    public void packLog() {
        // A missing key reads as 0, the epoch, which is a different day from now, so the first
        // call packs.
        long lastPackDate = preferences.getLong(KEY_LAST_PACK_LOG_DATE, 0);
        Calendar oldCalendar = Calendar.getInstance();
        oldCalendar.setTimeInMillis(lastPackDate);
        Calendar newCalendar = Calendar.getInstance();

        //超过一天，做一次打包
        if (!isSameDay(oldCalendar, newCalendar)) {
            //log路径
            String rootString = Environment.getExternalStorageDirectory() + File.separator +
                    packageName + File.separator;
            String merchantPathname = rootString + "merchant";
            String nimPathname = rootString + "nim" + File.separator + "log";
            // The zip is named from the UUID, the day stamp and a fixed suffix, and sits in upload
            // beside the staging folder it is built from.
            String uploadZipPathname = rootString + "upload" + File.separator +
                    uuid + "-" + fileNameFormat.format(newCalendar.getTime())
                    + "-247bfc7-241" + ".zip";
            String uploadPathname = rootString + "upload" + File.separator + fileNameFormat
                    .format(newCalendar.getTime());

            File merchantFolder = new File(merchantPathname);
            File nimFolder = new File(nimPathname);
            File uploadFolder = new File(uploadPathname);
            File destMerchantFolder = new File(uploadFolder.getAbsolutePath() + File.separator +
                    "merchant");
            File destNimFolder = new File(uploadFolder.getAbsolutePath() + File.separator + "nim");

            //创建upload文件夹
            if (!uploadFolder.exists()) { uploadFolder.mkdirs(); }
            //移动到upload文件夹
            if (merchantFolder.exists()) { merchantFolder.renameTo(destMerchantFolder); }
            // renameTo moves rather than copies, so after packing the original log paths are gone
            // until something writes there again.
            if (nimFolder.exists()) { nimFolder.renameTo(destNimFolder); }

            AppExecutors.getInstance().diskIO(new Runnable() {
                @Override
                public void run() {
                    //压缩upload文件夹，并上传服务器
                    try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream
                            (uploadZipPathname));
                         BufferedOutputStream bos = new BufferedOutputStream(zos)) {
                        LogUtils.d(MERCHANT_TAG, "start zip...");
                        zip(zos, bos, uploadFolder, uploadFolder.getName());
                        Log.e(MERCHANT_TAG, "zip finished");
                    } catch (IOException e) {
                        LogUtils.d(MERCHANT_TAG, "zip throw exception", e);
                        // On failure the pack date is not saved and nothing is uploaded, so the
                        // next packLog call runs the whole pack again.
                        return;
                    }
                    //保存打包log的日期
                    SharedPreferences.Editor editor = preferences.edit();
                    // Saved only after a successful zip, so later calls on the same day take the
                    // upload-only branch.
                    editor.putLong(KEY_LAST_PACK_LOG_DATE, newCalendar.getTimeInMillis());
                    editor.apply();
                    //上传
                    uploadLog();
                }
            });
        } else {
            //没有到打包时间，则检查log是否需要上传
            uploadLog();
        }
    }

    /**
     * Compares era, year and day-of-year in the default time zone. So 23:59 and 00:01 the next
     * morning count as different days even though they are two minutes apart.
     */
    private boolean isSameDay(Calendar cal1, Calendar cal2) {
        return cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * zip压缩文件夹
     *
     * @param out    输出文件
     * @param bo     缓冲输出流
     * @param fi     输入文件
     * @param sname: 空文件夹相对路径，若不需要保留可直接用fi.getName()
     */
    private void zip(ZipOutputStream out, BufferedOutputStream bo, File fi, String sname) throws
            IOException {
        // Recurses depth first, joining names with "/". An empty directory becomes a single entry
        // ending in "/", and each file becomes one entry whose bytes pass through bo into out.
        if (fi.isDirectory()) {
            File[] flist = fi.listFiles();
            if (flist.length == 0) {
                out.putNextEntry(new ZipEntry(sname + "/"));
            } else {
                for (File file : flist) {
                    zip(out, bo, file, sname + "/" + file.getName());
                }
            }
        } else {
            out.putNextEntry(new ZipEntry(sname));
            // A read error on one file is logged and swallowed. That entry may be empty or
            // partial, and zipping goes on with the next file.
            try (FileInputStream fi2 = new FileInputStream(fi);
                 BufferedInputStream bi2 = new BufferedInputStream(fi2)) {
                int value;
                while ((value = bi2.read()) != -1) {
                    bo.write(value);
                }
                // 写完当前条目后刷新缓冲，避免内容落入下一个条目
                bo.flush();
            } catch (IOException e) {
                LogUtils.d(MERCHANT_TAG, "zip throw exception", e);
            }
        }
    }

    private void uploadLog() {
        AppExecutors.getInstance().networkIO(new Runnable() {
            @Override
            public void run() {
                //检查网络是否可用
                if (!NetworkManager.getInstance().isNetworkAvailable()) { return; }
                //连接到ftp服务器
                if (!FTPUtils.ftpConnect(preferences.getString(KEY_FTP_HOST, "203.0.113.10"), "ftpuser", "FTP_PASSWORD", preferences.getInt(KEY_FTP_PORT, 21))) {
                    Log.w(MERCHANT_TAG, "连接ftp服务器失败");
                    return;
                }
                //上传log
                doUpload();
                //关闭ftp连接
                if (FTPUtils.ftpDisconnect()) {
                    Log.e(MERCHANT_TAG, "关闭ftp连接成功");
                } else {
                    Log.e(MERCHANT_TAG, "关闭ftp连接失败");
                }
            }
        });
    }

    /**
     * Runs on the network thread inside the FTP session uploadLog opened, and gives up if the
     * remote directory cannot be entered.
     */
    private void doUpload() {
        //切换ftp目录
        if (!FTPUtils.ftpChangeDir("/home/ftpuser/log/merchant/android")) {
            Log.w(MERCHANT_TAG, "切换ftp目录失败");
            return;
        }
        //log upload pathname
        String pathname = Environment.getExternalStorageDirectory() + File.separator +
                packageName + File.separator + "upload";
        final File uploadFolder = new File(pathname);
        File[] uploadFiles = uploadFolder.listFiles();
        // listFiles returns null when the upload folder does not exist or cannot be read, for
        // example before the first pack.
        if (uploadFiles == null) { return; }
        //上传并删除文件，删除文件夹
        for (File file : uploadFiles) {
            // Subfolders are deleted without being uploaded; only plain files go to the server. A
            // file is deleted locally only after its upload succeeds, so failed uploads remain for
            // the next uploadLog.
            if (file.isDirectory()) {
                deleteDir(file);
            } else {
                if (!FTPUtils.ftpUpload(file.getAbsolutePath(), file.getName(), "/")) {
                    Log.w(MERCHANT_TAG, "上传失败");
                } else {
                    Log.w(MERCHANT_TAG, "上传成功");
                    file.delete();
                }
            }
        }
    }

    /**
     * 删除目录（文件夹）以及目录下的文件
     *
     * @param dir 要删除的目录的文件路径
     * @return 目录删除成功返回true，否则返回false
     */
    private static boolean deleteDir(File dir) {
        // Returns false for null or a plain file. Otherwise it deletes child files, recurses into
        // subfolders, and returns false at the first subfolder it cannot remove, leaving the
        // remaining entries in place.
        if (dir == null || dir.isFile()) {
            return false;
        }

        File[] files = dir.listFiles();

        for (File file : files) {
            // 删除子文件
            if (file.isFile()) {
                file.delete();
            }
            // 删除子目录
            else {
                if (!deleteDir(file)) {
                    return false;
                }
            }
        }

        // 删除当前目录
        return dir.delete();
    }

}
