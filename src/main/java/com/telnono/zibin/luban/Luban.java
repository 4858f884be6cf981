package com.telnono.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.example.pdfmaker.utils.BitmapUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Image compression: the image is decoded at a sample size picked from its long and short sides,
 * turned upright by its EXIF rotation and written as a JPEG into the cache. Files of 100 KB or
 * less are returned as they are.
 */
public class Luban {

    private static final int IGNORE_SIZE_KB = 100;
    private static final int QUALITY = 60;

    public static Builder with(Context context) {
        return new Builder(context);
    }

    /**
     * Square to 9:16 images keep their size under 1664 px on the long side, are halved under 4990
     * and quartered under 10240; larger ones, and 9:16 to 1:2 images, come down to about 1280 px on
     * the long side; longer strips to about 1280 px on the short side.
     */
    private static int computeSampleSize(int width, int height) {
        width = width % 2 == 1 ? width + 1 : width;
        height = height % 2 == 1 ? height + 1 : height;
        int longSide = Math.max(width, height);
        float scale = Math.min(width, height) / (float) longSide;
        if (scale > 0.5625f) {
            if (longSide < 1664) return 1;
            if (longSide < 4990) return 2;
            if (longSide < 10240) return 4;
            return Math.max(longSide / 1280, 1);
        }
        if (scale > 0.5f) {
            return Math.max(longSide / 1280, 1);
        }
        return (int) Math.ceil(longSide / (1280.0 / scale));
    }

    public static class Builder {
        private final Context context;

        Builder(Context context) {
            this.context = context;
        }

        public File get(String path) throws IOException {
            File source = new File(path);
            if (source.length() <= IGNORE_SIZE_KB << 10) {
                return source;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = computeSampleSize(options.outWidth, options.outHeight);
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap == null) {
                throw new IOException("Cannot decode " + path);
            }
            int degree = BitmapUtils.readPictureDegree(path);
            if (degree != 0) {
                bitmap = BitmapUtils.rotateBitmap(degree, bitmap);
            }
            File dir = new File(context.getCacheDir(), "luban_disk_cache");
            dir.mkdirs();
            File target = new File(dir, System.nanoTime() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(target)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
            }
            bitmap.recycle();
            return target;
        }
    }
}
