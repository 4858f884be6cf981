package com.example.pdfmaker.service.createpdf.util;

import android.content.Context;
import android.net.Uri;

import com.blankj.utilcode.util.UriUtils;
import com.example.pdfmaker.utils.BitmapUtils;

import java.io.File;

/**
 * Image path helpers for the crop screens.
 */
public class ImageUtils {

    /**
     * The file behind a file or content Uri; null when it can't be resolved.
     */
    public static String getPath(Context context, Uri uri) {
        File file = UriUtils.uri2File(uri);
        return file == null ? null : file.getAbsolutePath();
    }

    /**
     * EXIF rotation of the image in degrees (0, 90, 180 or 270).
     */
    public static int readPictureDegree(String path) {
        return BitmapUtils.readPictureDegree(path);
    }
}
