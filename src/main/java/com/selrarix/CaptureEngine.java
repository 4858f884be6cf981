/*
 * Java front end for the native CaptureEngine library, which is loaded when the class is
 * initialized; most methods are native calls on bitmaps and float point arrays. The Java helpers
 * post-process native results. One pushes a detected quadrilateral outward and checks its bounds.
 * One snaps a width and height to the nearer of two paper aspect ratios. One allocates the target
 * bitmap for the native warp.
 */
package com.selrarix;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.example.pdfmaker.utils.FirebaseUtils;

public class CaptureEngine {
    // 底层工具库支持的过滤器功能
    public final static int Filter_Remove_Shader    = 1;
    public final static int Filter_To_Gray          = 2;
    public final static int Filter_To_White_Black   = 3;
    public final static int Filter_To_Brightness    = 4;
    public final static int Filter_To_Brightness_Sharp  = 5;

    /**
     * Width-to-height ratios tried by MinDistanceFromPapersAspect: one below 1 for portrait and
     * one above 1 for landscape.
     */
    public static final float[] Paper_Aspect = {0.7070707f, 1.4142857f};
    private static final String MODEL_FILE = "models/hed_lite_model_quantize.tflite";
    private Context context = null;

    public CaptureEngine(Context _context) {
        String name = "";
        Log.i("Tobren", name.getClass().getCanonicalName());
        context = _context;
    }

    public native String stringFromJNI();

    public native int GetVersion();
    public native void SetDebugMode(int mode);
    public native int GetDebugMode();

    public native int RectangleDetectByBitmap(Bitmap bmSrc, float[] points);
    public int RectangleDetectByBitmapWithOffset(Bitmap bmSrc, float[] points, float offset) {
        // Scratch array for the native detector; only its first eight floats, four (x, y) corners,
        // are read below, and the caller's points must hold at least eight floats.
        float[] pointsSrc = new float[8 * 4];
        FirebaseUtils.logEventScanner("FUNCTION_EDGECHECK_APPLY");
        int r = RectangleDetectByBitmap(bmSrc, pointsSrc);
        FirebaseUtils.logEventScanner("FUNCTION_EDGECHECK_APPLY_OK");
        if(r != 0) {
            return r;
        }

        // Example: corners (0,0), (100,0), (100,100), (0,100) give centre (50,50). With offset 0.1
        // each corner moves outward by 10% of its distance from the centre, so (0,0) becomes
        // (-5,-5) and (100,100) becomes (105,105). A negative offset pulls corners inward.
        float cx = 0, cy = 0;
        for(int i = 0;i<4;i++) {
            cx += pointsSrc[i * 2];
            cy += pointsSrc[i * 2 + 1];
        }
        cx *= 1 / 4.0;
        cy *= 1 / 4.0;
        for(int i = 0;i<4;i++) {
            points[i*2] = pointsSrc[i*2] + (pointsSrc[i*2] - cx) * offset;
            points[i*2+1] = pointsSrc[i*2+1] + (pointsSrc[i*2+1] - cy) * offset;
        }

        // Any coordinate more than 10 pixels past the right or bottom edge makes the result 1;
        // only these upper limits are tested.
        int bw = bmSrc.getWidth() + 10;
        int bh = bmSrc.getHeight() + 10;
        if(points[0] > bw || points[1] > bh || points[2] > bw || points[3] > bh ||
        points[4] > bw || points[5] > bh || points[6] > bw || points[7] > bh ) {
            return 1;
        }
        return 0;
    }

    public native int TrackBitmap(Bitmap bmSrc, float[] points);
    public native int BitmapFilter(Bitmap bmSrc, Bitmap bmDst, int filterType);
    /**
     * pointsSrc[0] and [1] are read as width and height. Example: 1000 x 1500 has aspect 0.667, so
     * the nearest ratio is 0.7071 at distance 0.0404. The larger side, the height, is kept, the
     * width becomes round(1500 * 0.7070707) = 1061, and 0.0404 is returned.
     */
    public float MinDistanceFromPapersAspect(int[] pointsSrc, int[] pointsDst) {
        float min_d = 10.0f;
        float aspect = (float)pointsSrc[0] / pointsSrc[1];
        float min_aspect = aspect;
        for(int i = 0;i<Paper_Aspect.length;i++) {
            float d = Math.abs(aspect - Paper_Aspect[i]);
            if(d < min_d) {
                min_d = d;
                min_aspect = Paper_Aspect[i];
            }
        }
        if(pointsSrc[0] > pointsSrc[1]) {
            pointsDst[0] = pointsSrc[0];
            pointsDst[1] = Math.round(pointsSrc[0] / min_aspect);
        } else {
            pointsDst[1] = pointsSrc[1];
            pointsDst[0] = Math.round(pointsSrc[1] * min_aspect);
        }
        return min_d;
    }
    public native int ComputeBitmapSizeByPoints(float[] points, int[] size);
    public native int WrapBitmapByPoints(Bitmap bmSrc, Bitmap bmDst, float[] points);

    public Context getContext() {
        return context;
    }

    public Bitmap WrapBitmap(Bitmap bmSrc, float[] points, int wrapWidth, int wrapHeight) {
        // A zero width or height returns the source bitmap itself, not a new one.
        if(wrapWidth == 0 || wrapHeight == 0) {
            return bmSrc;
        }

        Bitmap wrapImg = Bitmap.createBitmap(wrapWidth, wrapHeight, Bitmap.Config.ARGB_8888);
        WrapBitmapByPoints(bmSrc, wrapImg, points);
        return wrapImg;
    }

    static {
        System.loadLibrary("CaptureEngine");
    }
}
