/*
 * Static helpers for Android Bitmaps and image files: writing them out through one shared save
 * routine, reading EXIF rotation and rotating by it, joining several bitmaps into one strip,
 * drawing a tiled text watermark, and decoding large files at a reduced sample size. No method
 * keeps state between calls. Results come back as return values, with null marking a failed decode
 * or save, and 0 standing for no readable rotation.
 */
package com.example.pdfmaker.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Bitmap helpers: save, rotate, join, watermark and sampled decoding.
 */
public class BitmapUtils {

    /** Saves as JPEG; an empty path saves under a new name in the temp folder. Returns the path, or null on failure. */
    public static String saveBitmap(Bitmap bitmap, String path, int quality) {
        return save(bitmap, path, Bitmap.CompressFormat.JPEG, quality, ".jpg");
    }

    public static String saveBitmapPng(Bitmap bitmap, String path) {
        return save(bitmap, path, Bitmap.CompressFormat.PNG, 100, ".png");
    }

    private static String save(Bitmap bitmap, String path, Bitmap.CompressFormat format, int quality, String ext) {
        if (Utility.isNullOrEmpty(path)) {
            // Callers that pass no path learn the generated one from the return value.
            path = PathUtils.getImageTempPath() + File.separator + Utility.getGUID() + ext;
        }
        File file = new File(path);
        // Missing parent folders are created first so that the stream below can open.
        if (file.getParentFile() != null && !file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // A compress call that returns false yields null, just as an exception does.
            return bitmap.compress(format, quality, out) ? path : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** EXIF orientation in degrees: 0, 90, 180 or 270. */
    public static int readPictureDegree(String path) {
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Any other orientation, including flips and transposes, and any read error give 0.
        return 0;
    }

    public static Bitmap rotateBitmap(int degree, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        // Filtering smooths the rotated pixels; for 90 or 270 degrees the result's width and
        // height swap.
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap combineBitmaps(int orientation, List<Bitmap> bitmaps) {
        return combineBitmaps(orientation, bitmaps, 0);
    }

    /** orientation 1 stacks the bitmaps top to bottom, any other value left to right, spacing px apart, centred. */
    public static Bitmap combineBitmaps(int orientation, List<Bitmap> bitmaps, int spacing) {
        // Only 1 means vertical; 0 or any other value lays the bitmaps out left to right.
        boolean vertical = orientation == 1;
        int width = 0, height = 0;
        for (Bitmap b : bitmaps) {
            width = vertical ? Math.max(width, b.getWidth()) : width + b.getWidth();
            height = vertical ? height + b.getHeight() : Math.max(height, b.getHeight());
        }
        // There is one gap fewer than there are bitmaps: three bitmaps with spacing 10 add 20 px.
        // An empty list adds none and leaves a 0 x 0 size, which Bitmap.createBitmap rejects.
        int gaps = spacing * Math.max(0, bitmaps.size() - 1);
        Bitmap result = Bitmap.createBitmap(vertical ? width : width + gaps, vertical ? height + gaps : height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // The light grey shows in the gaps and beside any bitmap smaller than the widest one
        // (vertical) or the tallest one (horizontal).
        canvas.drawColor(Color.LTGRAY);
        int offset = 0;
        for (Bitmap b : bitmaps) {
            if (vertical) {
                // In the vertical case, widths 100 and 60 give a canvas 100 wide with the smaller
                // one drawn at x = 20; each next bitmap starts below the previous one's height
                // plus spacing.
                canvas.drawBitmap(b, (width - b.getWidth()) / 2f, offset, null);
                offset += b.getHeight() + spacing;
            } else {
                canvas.drawBitmap(b, offset, (height - b.getHeight()) / 2f, null);
                offset += b.getWidth() + spacing;
            }
        }
        return result;
    }

    /**
     * The image with content tiled over it at -45 degrees. fontSize is in dp as seen at screen
     * width, transparency is the text's alpha (0-255). null when the image can't be decoded.
     */
    public static Bitmap getWatermarkBitmap(Context context, String imagePath, String content, String hexColor, int fontSize, int transparency) {
        Bitmap src = BitmapFactory.decodeFile(imagePath);
        if (src == null) {
            return null;
        }
        // A mutable ARGB copy is needed because a Canvas draws only on mutable bitmaps; the
        // decoded original is recycled at once.
        Bitmap bitmap = src.copy(Bitmap.Config.ARGB_8888, true);
        src.recycle();
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.parseColor(hexColor));
        paint.setAlpha(transparency);
        // Scales the size by image width over screen width so the text keeps the same size
        // relative to the image. If dip2px gives 60 px, a 3000 px wide image on a 1080 px screen
        // gets 60 * 3000 / 1080, about 167 px. The floor of 1 keeps very small images from getting
        // a zero text size.
        paint.setTextSize(Math.max(1f, Utility.dip2px(context, fontSize) * (float) w / context.getResources().getDisplayMetrics().widthPixels));
        String text = Utility.getSafeString(content);
        // Each copy is spaced by the text width plus two text sizes; rows are four text sizes
        // apart.
        float stepX = paint.measureText(text) + paint.getTextSize() * 2;
        float stepY = paint.getTextSize() * 4;
        // The loops cover a square the size of the diagonal, centred on the image, so the tiles
        // still reach every corner after the -45 degree turn. A 300 x 400 image has a diagonal of
        // 500, so x runs from -100 to 400 and y from -50 to 450.
        float diagonal = (float) Math.hypot(w, h);
        Canvas canvas = new Canvas(bitmap);
        canvas.rotate(-45, w / 2f, h / 2f);
        for (float y = (h - diagonal) / 2; y < (h + diagonal) / 2; y += stepY) {
            for (float x = (w - diagonal) / 2; x < (w + diagonal) / 2; x += stepX) {
                canvas.drawText(text, x, y, paint);
            }
        }
        return bitmap;
    }

    /** Height before width. */
    public static Bitmap createImageThumbnail(String path, int reqHeight, int reqWidth) {
        // Forwards the two sizes swapped into decodeBitmapFromFilePath's width-then-height order.
        return decodeBitmapFromFilePath(path, reqWidth, reqHeight);
    }

    /** Decoded at the largest power-of-two step that stays at least reqWidth x reqHeight; null if unreadable. */
    public static Bitmap decodeBitmapFromFilePath(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions and decodes no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // The sample size doubles while the next step would still meet both sizes. A 4000 x 3000
        // file asked for 1000 x 700 stops at 4 (1000 x 750), since 8 would give only 500 x 375.
        while (options.outWidth / (options.inSampleSize * 2) >= reqWidth && options.outHeight / (options.inSampleSize * 2) >= reqHeight) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
