/*
 * Resolves the app's working directories, and creates them where needed, returning each as an
 * absolute path string. Most getters name a folder under the app-specific external files
 * directory. Some fall back to a same-named folder under the shared external storage root when
 * that directory is unavailable. getCropImagePath nests a "cropped" folder under a temp root.
 */
package com.example.pdfmaker.utils;

import android.os.Environment;

import com.example.pdfmaker.PdfApplication;

import java.io.File;

public class PathUtils {
    /**
     * Appends path to the external storage root, e.g. "orc" gives the root plus /orc, and creates
     * that folder with any missing parents before returning the string.
     */
    public static String getStorageDirectory(String path) {
        String secondExternal = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + path;
        File file = new File(secondExternal);
        if (!file.exists()) {
            file.mkdirs();
        }
        return secondExternal;
    }

    public static String getOriImageRootPath() {
        // getExternalFilesDir returns null when shared storage is not available; the branch below
        // covers that case with a folder under the external storage root.
        File file = PdfApplication.getContext().getExternalFilesDir("orgimage");
        if (null == file) {
            String secondExternal = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "orgimage";
            file = new File(secondExternal);
            if (!file.exists()) {
                file.mkdirs();
            }
        }
        return file.getAbsolutePath();
    }

    public static String getCompressRootPath() {
        return PdfApplication.getContext().getExternalFilesDir("compress").getAbsolutePath();
    }

    public static String getOrcRootPath() {
        // Same null fallback as getOriImageRootPath, routed through getStorageDirectory.
        File file = PdfApplication.getContext().getExternalFilesDir("orc");
        if (null != file) {
            return file.getAbsolutePath();
        } else {
            return getStorageDirectory("orc");
        }
    }

    public static String getZipPath() {
        return PdfApplication.getContext().getExternalFilesDir("zip").getAbsolutePath();
    }

    public static String getImageDoodleRootPath() {
        return PdfApplication.getContext().getExternalFilesDir("doodle").getAbsolutePath();
    }

    public static String getImageSignRootPath() {
        return PdfApplication.getContext().getExternalFilesDir("signhistory").getAbsolutePath();
    }

    public static String getImageWatermarkTempPath() {
        return PdfApplication.getContext().getExternalFilesDir("imagewatermarktmp").getAbsolutePath();
    }

    public static String getImageTempPath() {
        return PdfApplication.getContext().getExternalFilesDir("tmp").getAbsolutePath();
    }

    public static String getSharedTempPath() {
        return PdfApplication.getContext().getExternalFilesDir("shared").getAbsolutePath();
    }

    public static String getImageFinalRootPath() {
        return PdfApplication.getContext().getExternalFilesDir("imagefinal").getAbsolutePath();
    }

    public static String getFilterRootPath() {
        // Filter output uses the same null fallback, to a "filter" folder under the external
        // storage root.
        File file = PdfApplication.getContext().getExternalFilesDir("filter");
        if (null != file) {
            return file.getAbsolutePath();
        } else {
            return getStorageDirectory("filter");
        }
    }

    public static String getPdfPath() {
        // PDF output uses the same fallback, to a "pdf" folder under the external storage root.
        File file = PdfApplication.getContext().getExternalFilesDir("pdf");
        if (null != file) {
            return file.getAbsolutePath();
        } else {
            return getStorageDirectory("pdf");
        }
    }

    public static String getPdfSharedPath() {
        return PdfApplication.getContext().getExternalFilesDir("pdfshare").getAbsolutePath();
    }

    public static String getFileTmpPath() {
        return PdfApplication.getContext().getExternalFilesDir("filetmp").getAbsolutePath();
    }

    public static String getCropImagePath() {
        // The temp root falls back the same way, and "cropped" is created beneath whichever root
        // was chosen, giving the temp root plus /cropped.
        File tempFile = PdfApplication.getContext().getExternalFilesDir("temp");
        if (null == tempFile) {
            String tempPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "temp";
            tempFile = new File(tempPath);
            if (!tempFile.exists()) {
                tempFile.mkdirs();
            }
        }

        String secondExternal = tempFile.getPath() + File.separator + "cropped";
        File file = new File(secondExternal);
        if (!file.exists()) {
            file.mkdirs();
        }
        return secondExternal;
    }

    public static String getPdfExtraImagePath() {
        return PdfApplication.getContext().getExternalFilesDir("pdfextra").getAbsolutePath();
    }
}
