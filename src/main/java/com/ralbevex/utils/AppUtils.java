/*
 * Downloads an app update APK through the system DownloadManager and installs it when the download
 * completes. downloadApk removes any earlier file of the same name in the public Downloads folder
 * and enqueues the request. It also registers a receiver that, for a completion broadcast whose id
 * equals the one AppManager holds, unregisters itself and calls installApk. So the id downloadApk
 * returns must be stored in AppManager for the install to happen. installApk first requires that
 * the archive is this same package with the same signatures, then opens the system installer.
 */
package com.ralbevex.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.ralbevex.manager.AppManager;
import com.ralbevex.utils.log.LogUtils;

import java.io.File;
import java.util.Arrays;

/**
 * APP工具类
 */
public class AppUtils {

    /**
     * Every exception, including NameNotFoundException from the signature check, is caught and
     * printed, so a failure simply installs nothing and the caller learns nothing.
     */
    public static void installApk(Context context, File file) {
        try {
            if (!isSignedLikeThisApp(context, file)) {
                LogUtils.d("[MERCHANT]AppUtils", "安装包签名不一致", null);
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context, "com.ralbevex.hemaishop.fileprovider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(file);
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when the archive can't be parsed, carries no signatures or names a different
     * package. Otherwise Arrays.equals compares both signature arrays element by element, in
     * order.
     */
    private static boolean isSignedLikeThisApp(Context context, File file) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !context.getPackageName().equals(archive.packageName)) {
            return false;
        }
        PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        return Arrays.equals(archive.signatures, installed.signatures);
    }

    /**
     * Returns the DownloadManager id, or -1 when url is null or empty or when nothing got
     * enqueued.
     */
    public static long downloadApk(Context context, String url) {
        if (null == url || url.equals("")) {
            return -1;
        }
        long downloadId = -1;
        try {
            DownloadManager downloadManager;
            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Uri uri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(uri);

            // 设置下载文件标题
            request.setTitle("倪的菜商户端");

            // 设置支持的网络类型，流量和WiFi等，默认为不限制类型
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            // 设置通知栏可见性
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            // 设置是否在下载曲目界面显示
            request.setVisibleInDownloadsUi(true);
            File externalPublicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (null != externalPublicDirectory && !externalPublicDirectory.exists()) {
                externalPublicDirectory.mkdirs();
            }
            File file = new File(externalPublicDirectory, "倪的菜商户端.apk");
            // Deleting a leftover file means the path captured in file, which the receiver
            // installs, refers to the fresh download.
            if (file.exists()) {
                file.delete();
            }
            // 设置下载文件保存的路径和文件名
            request.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS, "倪的菜商户端.apk");
            if (downloadManager != null) {
                downloadId = downloadManager.enqueue(request);
                // 下载完成后安装：只认最近一次记下的下载id
                context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context ctx, Intent intent) {
                        // ACTION_DOWNLOAD_COMPLETE fires for every download on the device, so the
                        // id comparison filters out the others.
                        if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == AppManager.getInstance().getDownloadApkId()) {
                            ctx.getApplicationContext().unregisterReceiver(this);
                            installApk(ctx, file);
                        }
                    }
                }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            }
        } catch (IllegalArgumentException | NoClassDefFoundError | SecurityException e) {
            LogUtils.d("[MERCHANT]AppUtils", "下载异常", e);
        } catch (Exception no_need) {
        }
        return downloadId;
    }
}
