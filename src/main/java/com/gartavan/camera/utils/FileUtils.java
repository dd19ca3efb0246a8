/*
 * Writes a Bitmap as a PNG into the app's private files directory and returns its absolute path.
 * It returns null when the bitmap is null, when compress reports failure, or when an IOException
 * occurs.
 */
package com.gartavan.camera.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

    /**
     * 把图片存为应用 files 目录下的 PNG，返回文件路径；失败返回 null
     */
    public static String saveBitmap(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // The file name embeds the current time in milliseconds.
        File file = new File(context.getFilesDir(), "id_photo_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                return null;
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
