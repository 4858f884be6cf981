// Stand-in for tess-two's leptonica native library, which can't be had here: a "Pix" is the bitmap's PNG,
// kept under its handle for ShadowTessBaseAPI.
package com.googlecode.leptonica.android;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(ReadFile.class)
public class ShadowReadFile {
    public static final Map<Long, byte[]> PNGS = new ConcurrentHashMap<>();
    private static long lastHandle;

    @Implementation
    protected static synchronized long nativeReadBitmap(Bitmap bitmap) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        PNGS.put(++lastHandle, png.toByteArray());
        return lastHandle;
    }
}
