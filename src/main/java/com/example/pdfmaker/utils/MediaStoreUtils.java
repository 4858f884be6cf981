/*
 * Copies image files into the shared DCIM gallery, registers them with MediaStore, and removes
 * them again, choosing the route by Android API level. On API 29 and above, syncGalley streams
 * each file into a new MediaStore row through the ContentResolver. Below that, it walks the list
 * through recursionSync, which deletes any same-named DCIM file and its index row, copies the
 * source into DCIM via syncOneFile, and inserts a row with a DATA path. Both routes take a
 * comma-separated path list and, unless auto-syncing, end with one success or error toast.
 * getVideoTime reads a clip's duration with MediaMetadataRetriever.
 */
package com.example.pdfmaker.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.blankj.utilcode.util.CloseUtils;
import com.blankj.utilcode.util.FileUtils;
import com.example.pdfmaker.R;
import com.example.pdfmaker.vo.ImageFile;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.Date;

public class MediaStoreUtils {
    /**
     * arrFiles is a comma-separated list of source paths, and bAutoSync true suppresses the result
     * toast; success is reported when at least one file was stored, not only when all were.
     */
    public static void syncGalley(Context context, String arrFiles, boolean bAutoSync) {
        if (Build.VERSION.SDK_INT >= 29) {
            // Any single file whose row update succeeds sets this, so with "a.jpg,b.jpg" where
            // only b.jpg is stored the success toast still appears.
            boolean bAllOk = false;
            ContentResolver localContentResolver = context.getContentResolver();
            // The regex "[,]" matches one comma, so "a.jpg,b.jpg" gives two paths; an empty string
            // gives one empty path, whose FileInputStream then fails inside the try.
            String[] arrayFiles = arrFiles.split("[,]");
            for (String filePath : arrayFiles) {
                FileInputStream inputStream = null;
                OutputStream outputStream = null;
                try {
                    inputStream = new FileInputStream(filePath);
                    ContentValues v = new ContentValues();
                    long currentTimeMillis = new Date().getTime();
                    // Under scoped storage the row is placed in DCIM by relative path, not by an
                    // absolute file path, and its display name is the source's last path segment.
                    v.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
                    v.put(MediaStore.MediaColumns.DISPLAY_NAME, Utility.getLastFileName(filePath, true));
                    v.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                    // The row must exist before any bytes are written, because openOutputStream
                    // needs its content Uri.
                    Uri localUri = localContentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
                    v.put(MediaStore.Images.Media.DATE_ADDED, currentTimeMillis);
                    v.put(MediaStore.Images.Media.DATE_MODIFIED, currentTimeMillis);
                    v.put(MediaStore.Images.Media.DATE_TAKEN, currentTimeMillis);
                    outputStream = localContentResolver.openOutputStream(localUri);
                    // 1 << 20 gives a 1,048,576-byte buffer; each pass writes only the i bytes
                    // that read returned and stops once read reports end of file.
                    byte[] arrayOfByte = new byte[(1 << 20)];
                    int i = 0;
                    while ((i = inputStream.read(arrayOfByte)) > 0) {
                        outputStream.write(arrayOfByte, 0, i);
                    }
                    // Closing here finishes the write before the row is updated; the finally block
                    // closes both streams again quietly, which also covers the exception path.
                    inputStream.close();
                    outputStream.close();
                    // Clearing drops the columns already sent, so the update changes IS_PENDING
                    // alone.
                    v.clear();
                    v.put(MediaStore.Images.ImageColumns.IS_PENDING, 0);
                    // A count of zero means the row was not updated; it is reported to Crashlytics
                    // and leaves bAllOk unchanged.
                    int updatedRows = localContentResolver.update(localUri, v, null, null);
                    if (updatedRows > 0) {
                        bAllOk = true;
                    } else {
                        FirebaseCrashlytics.getInstance().recordException(new Throwable("sync gallary RemoteException:err " + updatedRows));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    CloseUtils.closeIOQuietly(inputStream, outputStream);
                }
            }
            if (!bAutoSync) {
                if (bAllOk) {
                    // The toast names the public DCIM directory, plus the file name when exactly
                    // one path was given.
                    File fileDcimFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                    if (arrayFiles.length == 1) {
                        Utility.toastMakeSuccess(context,
                                context.getResources().getString(R.string.gallery_success) + fileDcimFolder.getAbsolutePath() + File.separator + Utility.getLastFileName(arrayFiles[0], true));
                    } else {
                        Utility.toastMakeSuccess(context,
                                context.getResources().getString(R.string.gallery_success) + fileDcimFolder.getAbsolutePath());
                    }
                } else {
                    Utility.toastMakeError(context, context.getResources().getString(R.string.unable_sync_gallery));
                }
            }
        } else {
            // Below API 29 files are handled one at a time, starting at index 0 with no successes
            // counted.
            String[] arrayFiles = arrFiles.split("[,]");
            recursionSync(context, arrayFiles, 0, bAutoSync, 0);
        }
    }

    /**
     * Handles arrayFiles[nIndex], then calls itself for nIndex + 1 with the success count carried
     * forward; when a DCIM file must first be deleted, the next step runs from the scan callback,
     * so the chain can continue after syncGalley has returned.
     */
    private static void recursionSync(final Context context, final String[] arrayFiles, final int nIndex,
                                      final boolean bAutoSync, final int nOkCount) {
        // Base case after the last file: the toast is shown only when not auto-syncing and the
        // context is an Activity, posted to its UI thread because this point can be reached from a
        // scan callback.
        if (nIndex == arrayFiles.length) {
            if (!bAutoSync && context instanceof Activity) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any success counts, e.g. 1 of 3 files inserted still gives the success
                        // toast.
                        if (nOkCount > 0) {
                            File fileDcimFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                            if (arrayFiles.length == 1) {
                                Utility.toastMakeSuccess(context,
                                        context.getResources().getString(R.string.gallery_success) + fileDcimFolder.getAbsolutePath() + File.separator + Utility.getLastFileName(arrayFiles[0], true));
                            } else {
                                Utility.toastMakeSuccess(context, context.getResources().getString(R.string.gallery_success) + fileDcimFolder.getAbsolutePath());
                            }
                        } else {
                            Utility.toastMakeError(context, context.getResources().getString(R.string.unable_sync_gallery));
                        }
                    }
                });
            }
            return;
        }
        File fileDcimFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        final String filePath = arrayFiles[nIndex];
        try {
            String lastFileName = Utility.getLastFileName(filePath, true);
            // The target is DCIM plus the source's last name segment, so two sources with the same
            // name map to the same DCIM file.
            String dcimPath = fileDcimFolder.getAbsolutePath() + File.separator + lastFileName;
            final File file = new File(dcimPath);
            boolean isExist = file.exists();
            // An existing target is deleted along with its MediaStore row before copying; the copy
            // and the recursion then wait for the rescan to complete.
            if (isExist) {
                deleteFromMediaStore(context, dcimPath, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String s, Uri uri) {
                        boolean bOk = syncOneFile(filePath, file.getAbsolutePath(), context, bAutoSync);
                        recursionSync(context, arrayFiles, nIndex + 1, bAutoSync, bOk ? nOkCount + 1 : nOkCount);
                    }
                });
            } else {
                boolean bOk = syncOneFile(filePath, file.getAbsolutePath(), context, bAutoSync);
                recursionSync(context, arrayFiles, nIndex + 1, bAutoSync, bOk ? nOkCount + 1 : nOkCount);
            }
        } catch (Exception e) {
            e.printStackTrace();
            recursionSync(context, arrayFiles, nIndex + 1, bAutoSync, nOkCount);
        }
    }

    /**
     * Copies src to dst and inserts a MediaStore row; if the copy fails the row points at the
     * source path instead, and the result is true only when the insert returned a Uri.
     */
    private static boolean syncOneFile(String src, String dst, Context context, boolean bAutoSync) {
        File srcFile = new File(src);
        File dstFile = new File(dst);
        String filePath = src;
        boolean bSuccess = Utility.copyFile(srcFile, dstFile, true);
        if (bSuccess) {
            filePath = dst;
        }
        return insertImageToMediaStore(context, filePath, new Date().getTime(), 0, 0);
    }

    /**
     * Deletes every comma-separated path in imagePath together with its same-named DCIM copy, then
     * asks the media scanner to rescan both paths; an exception ends the loop, skipping the
     * remaining paths, and is only logged.
     */
    public static void deleteFromMediaStore(Context context, ImageFile imageFile) {
        try {
            int nIndex = 0;
            String[] arrayFiles = imageFile.imagePath.split("[,]");
            File fileDcimFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            while (nIndex < arrayFiles.length) {
                String filePath = arrayFiles[nIndex];
                String dcimPath = fileDcimFolder.getAbsolutePath() + File.separator + Utility.getLastFileName(filePath, true);
                FileUtils.delete(filePath);
                FileUtils.delete(dcimPath);
                // The empty listener means nothing waits on the scan; the files are already
                // deleted by the time it runs.
                MediaScannerConnection.scanFile(context, new String[]{filePath, dcimPath}, new String[]{"image/jepg", "video/mp4"}, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String s, Uri uri) {
                    }
                });
                nIndex++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the file, removes image rows whose DATA equals path, then rescans. callback runs
     * from the scan completion, or directly if an earlier step throws.
     */
    public static void deleteFromMediaStore(Context context, String path, MediaScannerConnection.OnScanCompletedListener callback) {
        try {
            FileUtils.delete(path);
            ContentResolver localContentResolver = context.getApplicationContext().getContentResolver();
            // The match on DATA is exact, so path must be in the same absolute form that
            // initCommonContentValues stores.
            localContentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.ImageColumns.DATA + "=?", new String[]{path});
            MediaScannerConnection.scanFile(context, new String[]{path},
                    new String[]{"image/jepg", "video/mp4"}, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String s, Uri uri) {
                            callback.onScanCompleted(s, uri);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            // Passing a null Uri here keeps recursionSync's chain moving on to the next file.
            callback.onScanCompleted(path, null);
        }
    }

    /**
     * Builds the shared columns, then adds the image dates: DATE_TAKEN stays in milliseconds,
     * while DATE_ADDED and DATE_MODIFIED are divided down to seconds, e.g. 12,345 ms becomes 12.
     * This replaces the millisecond values that initCommonContentValues set.
     */
    private static boolean insertImageToMediaStore(Context context, String path, long timeTaken, int orientation, int size) {
        ContentValues v = initCommonContentValues(path, timeTaken);
        v.put(MediaStore.Images.Media.DATE_TAKEN, Long.valueOf(timeTaken));
        v.put(MediaStore.Images.Media.DATE_ADDED, Long.valueOf(timeTaken / 1000));
        v.put(MediaStore.Images.Media.DATE_MODIFIED, Long.valueOf(timeTaken / 1000));
        v.put(MediaStore.Images.Media.ORIENTATION, Integer.valueOf(0));
        if (Build.VERSION.SDK_INT > 16) {
            if (orientation > 0) {
                v.put(MediaStore.Images.Media.WIDTH, Integer.valueOf(0));
            }
            if (size > 0) {
                v.put(MediaStore.Images.Media.HEIGHT, Integer.valueOf(0));
            }
        }
        v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        ContentResolver contentResolver = context.getApplicationContext().getContentResolver();
        // Returns true exactly when the resolver gave back a Uri for the new row.
        Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        return uri != null;
    }

    /**
     * Video counterpart of the image insert: duration, width and height are added only when
     * positive, and all three dates are stored as given.
     */
    private static boolean insertVideoToMediaStore(Context context, String path, long timeTaken, int width, int height, long nDuration) {
        ContentValues v = initCommonContentValues(path, timeTaken);
        v.put(MediaStore.Video.Media.DATE_TAKEN, Long.valueOf(timeTaken));
        v.put(MediaStore.Video.Media.DATE_ADDED, Long.valueOf(timeTaken));
        v.put(MediaStore.Video.Media.DATE_MODIFIED, Long.valueOf(timeTaken));
        if (nDuration > 0) {
            v.put(MediaStore.Video.Media.DURATION, Long.valueOf(nDuration));
        }
        if (Build.VERSION.SDK_INT > 16) {
            if (width > 0) {
                v.put(MediaStore.Images.Media.WIDTH, Integer.valueOf(width));
            }
            if (height > 0) {
                v.put(MediaStore.Images.Media.HEIGHT, Integer.valueOf(height));
            }
        }
        v.put(MediaStore.Images.Media.MIME_TYPE, "video/mp4");
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
        return uri != null;
    }

    /**
     * Fills title, display name, absolute DATA path and size from the file; size comes from
     * File.length(), which is 0 for a missing file, so callers run this after the file is written,
     * as syncOneFile does.
     */
    private static ContentValues initCommonContentValues(String path, long timeModified) {
        ContentValues v = new ContentValues();
        File file = new File(path);
        v.put(MediaStore.Images.ImageColumns.TITLE, file.getName());
        v.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, file.getName());
        v.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, Long.valueOf(timeModified));
        v.put("date_added", Long.valueOf(timeModified));
        v.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());
        v.put(MediaStore.Images.ImageColumns.SIZE, Long.valueOf(file.length()));
        return v;
    }

    /**
     * Reads the duration metadata in milliseconds; if setting the source or extracting throws, the
     * result stays 0.
     */
    public static long getVideoTime(String videoPath) {
        long nDuration = 0;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(videoPath);
            String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            nDuration = Utility.getSafeLong(duration);
        } catch (Exception e) {
            Log.e("TAG", "MediaMetadataRetriever exception " + e);
        } finally {
            // Release is guarded separately, so a failure there can neither escape from finally
            // nor change the returned value.
            try {
                mmr.release();
            } catch (Exception e) {
            }
        }
        return nDuration;
    }
}
