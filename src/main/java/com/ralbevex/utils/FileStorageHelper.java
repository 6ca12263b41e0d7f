/*
 * Copies an asset file or a whole asset directory tree into the filesystem. copyFilesFromAssets
 * strips trailing separators and lists the asset path. A non-empty listing means a directory: the
 * method recurses into subdirectories and passes each plain file to readInputStream. An empty
 * listing means the path is a single file. readInputStream writes only when the target doesn't
 * exist yet, so existing copies are never overwritten.
 */
package com.ralbevex.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileStorageHelper {
    private static final String SEPARATOR = File.separator;

    public static void copyFilesFromAssets(Context context, String assetsFilePath, String destFilePath) {
        // An empty destination copies nothing.
        if (TextUtils.isEmpty(destFilePath)) {
            return;
        }
        // One trailing separator is removed so the later joins with SEPARATOR don't double it.
        if (destFilePath.endsWith(SEPARATOR)) {
            destFilePath = destFilePath.substring(0, destFilePath.length() - 1);
        }
        String newAssetsFilePath = "";
        // An empty asset path or a bare separator becomes "", which AssetManager.list treats as
        // the assets root.
        if (!TextUtils.isEmpty(assetsFilePath) && !assetsFilePath.equals(SEPARATOR)) {
            if (assetsFilePath.endsWith(SEPARATOR)) {
                newAssetsFilePath = assetsFilePath.substring(0, assetsFilePath.length() - 1);
            } else {
                newAssetsFilePath = assetsFilePath;
            }
        }
        AssetManager assetMgr = context.getAssets();
        try {
            String[] fileNames;

            File file = new File(destFilePath);
            if (!file.exists()) {
                file.mkdirs();
            }
            //拿到该目录下所有文件和目录的相对路径

            fileNames = assetMgr.list(newAssetsFilePath);
            // AssetManager.list returns an empty array for a plain file, which is how files are
            // told from directories here.
            if (fileNames.length > 0) {
                //是目录
                for (String fileName : fileNames) {

                    String assetsPath = fileName;

                    if (!TextUtils.isEmpty(newAssetsFilePath)) {
                        assetsPath = newAssetsFilePath + SEPARATOR + fileName;
                    }

                    // A child that lists entries is a directory and is copied recursively into a
                    // same-named subfolder.
                    String[] listArray = assetMgr.list(assetsPath);
                    if (!TextUtils.isEmpty(assetsPath) && listArray.length > 0) {
                        copyFilesFromAssets(context, assetsPath, destFilePath + SEPARATOR + fileName);
                    } else {
                        InputStream is = assetMgr.open(assetsPath);
                        readInputStream(destFilePath + SEPARATOR + fileName, is);
                    }
                }
            } else {
                //如果是文件
                InputStream is = assetMgr.open(newAssetsFilePath);
                // lastIndexOf keeps the leading separator. For example, "fonts/a.ttf" yields
                // "/a.ttf", giving dest + "//a.ttf", and java.io.File collapses the repeated
                // separator.
                String fileName = newAssetsFilePath.contains(SEPARATOR)
                        ? newAssetsFilePath.substring(newAssetsFilePath.lastIndexOf(SEPARATOR), newAssetsFilePath.length())
                        : newAssetsFilePath;
                readInputStream(destFilePath + SEPARATOR + fileName, is);

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Takes ownership of inputStream: the finally block closes it on every path, including when
     * the target file already exists and nothing is written.
     */
    public static void readInputStream(String storageFile, InputStream inputStream) {
        File file = new File(storageFile);
        FileOutputStream fos = null;
        try {
            if (!file.exists()) {
                // 1.建立通道对象
                fos = new FileOutputStream(file);
                // 2.定义存储空间
                byte[] buffer = new byte[Math.max(inputStream.available(), 1024)];
                // 3.开始读文件
                int length = 0;
                while ((length = inputStream.read(buffer)) != -1) {
                    // 将Buffer中的数据写到outputStream对象中
                    fos.write(buffer, 0, length);
                }
                fos.flush();// 清空缓冲区
                // 4.关闭流
                fos.close();
                inputStream.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // 写入中途出错时删除不完整的文件，下次重新复制
            if (fos != null) {
                file.delete();
            }
        } finally {
            // 文件已存在或出错时也要关闭流
            try {
                if (fos != null) {
                    fos.close();
                }
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

}
