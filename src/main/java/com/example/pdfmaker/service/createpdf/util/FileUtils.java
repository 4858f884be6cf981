package com.example.pdfmaker.service.createpdf.util;

import android.app.Activity;
import android.net.Uri;

/**
 * File helpers bound to an activity.
 */
public class FileUtils {

    private final Activity mContext;

    public FileUtils(Activity context) {
        mContext = context;
    }

    public String getUriRealPath(Uri uri) {
        return ImageUtils.getPath(mContext, uri);
    }

    /**
     * The last path segment with its extension, e.g. "/a/scan1.jpg" gives "scan1.jpg".
     */
    public static String getFileName(String path) {
        return com.blankj.utilcode.util.FileUtils.getFileName(path);
    }
}
