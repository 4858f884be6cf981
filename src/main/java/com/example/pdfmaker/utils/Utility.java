/*
 * Holds static helpers used across the app. Lenient conversions turn any object into a string,
 * int, long or boolean, falling back to empty or zero instead of throwing. Other helpers parse
 * file names, copy streams, make unique time-based names, read device and app identifiers, and
 * wrap the clipboard, soft keyboard and toasts. The conversions build on getSafeString. Every
 * copyFile overload ends in the stream version, which creates missing parent folders and closes
 * the stream.
 */
package com.example.pdfmaker.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.example.pdfmaker.PdfApplication;
import com.example.pdfmaker.common.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Helpers: null-safe conversions, file names and copies, toasts and the soft keyboard.
 */
public final class Utility {

    private Utility() {
    }

    public static boolean isNullOrEmpty(String s) {
        return StringUtil.isEmpty(s);
    }

    public static String getSafeString(Object o) {
        return o == null ? "" : o.toString();
    }

    /** 0 when o is null or not a number. */
    public static int getSafeInt32(Object o) {
        // Numbers are truncated, so 3.9 gives 3. Anything else goes through its string form, so
        // "42" and " 42 " give 42 while "4.2" gives 0.
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        Integer n = getSafeInt32DefaultNative(getSafeString(o));
        return n == null ? 0 : n;
    }

    /** null when s is not an integer. */
    public static Integer getSafeInt32DefaultNative(String s) {
        try {
            // Any exception counts as not an integer, including a null s, which throws on trim,
            // and values outside the int range.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return null;
        }
    }

    public static long getSafeLong(Object o) {
        try {
            // Numbers are parsed from their string form, so a Double such as 2.0 gives "2.0" and
            // then 0, unlike getSafeInt32.
            return Long.parseLong(getSafeString(o).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean getSafeBoolean(Object o) {
        // Only text equal to true, in any letter case, gives true; null gives false through the
        // empty string.
        return Boolean.parseBoolean(getSafeString(o));
    }

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds positive values to nearest. For example, 10 dp at
        // density 2.75 is 27.5, plus 0.5 is 28, so 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static double getMbSize(long bytes) {
        return bytes / 1024.0 / 1024.0;
    }

    public static String getGUID() {
        return UUID.randomUUID().toString();
    }

    private static long sLastDate;

    /** The current time as a file name: no separators, with milliseconds; a millisecond past the last one when that is taken, so names made in a loop differ. */
    public static synchronized String getStrDateByCurrentDate() {
        // Synchronization on the class keeps two threads from taking the same sLastDate. The name
        // is formatted from that value rather than the clock, so after a burst of calls it can run
        // ahead of real time.
        sLastDate = Math.max(sLastDate + 1, System.currentTimeMillis());
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date(sLastDate));
    }

    /** "/a/b.jpg" gives "b.jpg", or "b" without the extension. */
    public static String getLastFileName(String path, boolean withExtension) {
        String name = new File(getSafeString(path)).getName();
        int dot = name.lastIndexOf('.');
        // The last dot decides, so "a.tar.gz" gives "a.tar"; a name with no dot comes back whole.
        return withExtension || dot < 0 ? name : name.substring(0, dot);
    }

    /** "/a/b.jpg" gives ".jpg" or "jpg"; "" when there is no extension. */
    public static String getFileExtends(String path, boolean withDot) {
        String name = getLastFileName(path, true);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(withDot ? dot : dot + 1);
    }

    public static String getAppVersion(Context context) {
        try {
            return getSafeString(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getDeviceUniqueId() {
        return getSafeString(Settings.Secure.getString(PdfApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    /** The device's own language, whatever language the app is set to. */
    public static String getNativeLangCode() {
        return Resources.getSystem().getConfiguration().locale.getLanguage();
    }

    public static boolean copyFile(String src, String dst) throws IOException {
        return copyFile(new File(src), new File(dst));
    }

    public static boolean copyFile(File src, File dst) throws IOException {
        // The stream opened here is closed by the stream overload, even when the copy fails.
        return copyFile(new FileInputStream(src), dst);
    }

    /** An existing dst is kept unless overwrite is set. */
    public static boolean copyFile(File src, File dst, boolean overwrite) {
        // Returns false without touching dst when dst exists and overwrite is off. An IOException
        // also gives false instead of propagating.
        if (dst.exists() && !overwrite) {
            return false;
        }
        try {
            return copyFile(src, dst);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Writes the stream into dst (parent folders are created) and closes it. */
    public static boolean copyFile(InputStream in, File dst) throws IOException {
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (InputStream is = in; OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int read;
            // Copies in 8 KB chunks until read returns -1 at end of stream. Try-with-resources
            // closes both streams, also when a write fails.
            while ((read = is.read(buf)) > 0) {
                out.write(buf, 0, read);
            }
        }
        return true;
    }

    /** Shallow copy of every instance field of src into dst. */
    public static void copyEntity(Object src, Object dst) {
        // Walks from src's class up through its superclasses, so inherited fields are copied too.
        // dst must have those same fields, or set throws an IllegalArgumentException, which is not
        // caught here.
        for (Class<?> cl = src.getClass(); cl != null && cl != Object.class; cl = cl.getSuperclass()) {
            for (Field field : cl.getDeclaredFields()) {
                // Static fields belong to the class and final ones are skipped. Field values,
                // including references, are assigned as they are, not cloned.
                if ((field.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) != 0) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    field.set(dst, field.get(src));
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void copyTextToClipboard(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    public static void showInput(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hiddenInput(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public static void toastMakeSuccess(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void toastMakeError(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }
}
