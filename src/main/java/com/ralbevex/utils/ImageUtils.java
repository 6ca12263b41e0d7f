package com.ralbevex.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

    /**
     * Writes the bitmap as a JPEG of the given quality to outPath, creating its folder. Returns
     * outPath, or "" (never null) when the bitmap is null or the file cannot be written.
     */
    public static String compressBitmap(Bitmap bitmap, String outPath, int quality) {
        if (bitmap == null) {
            return "";
        }
        File file = new File(outPath);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (FileOutputStream fos = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos)) {
                return "";
            }
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        return outPath;
    }
}
