// Stand-in for the native libCaptureEngine, which can't be had here: plain edge detection, filters and warp in Java.
package com.selrarix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CaptureEngine.class)
public class ShadowCaptureEngine {

    /** Corners LT, RT, RB, LB of the box around the pixels that differ clearly from the border colour, else the image inset by 5%. */
    @Implementation
    protected int RectangleDetectByBitmap(Bitmap bm, float[] points) {
        if (bm == null) {
            return -1;
        }
        int w = bm.getWidth(), h = bm.getHeight(), step = Math.max(1, Math.max(w, h) / 400);
        int[] p = pixels(bm);
        long[] sum = new long[3];
        int n = 0;
        for (int i = 0; i < w + h; i += step, n += 2) {
            int a = i < w ? p[i] : p[(i - w) * w], b = i < w ? p[(h - 1) * w + i] : p[(i - w) * w + w - 1];
            for (int c = 0; c < 3; c++) {
                sum[c] += (a >> 8 * c & 255) + (b >> 8 * c & 255);
            }
        }
        int x0 = w, y0 = h, x1 = -1, y1 = -1;
        for (int y = 0; y < h; y += step) {
            for (int x = 0; x < w; x += step) {
                int d = 0;
                for (int c = 0; c < 3; c++) {
                    d += Math.abs((p[y * w + x] >> 8 * c & 255) - (int) (sum[c] / n));
                }
                if (d > 96) {
                    x0 = Math.min(x0, x);
                    y0 = Math.min(y0, y);
                    x1 = Math.max(x1, x);
                    y1 = Math.max(y1, y);
                }
            }
        }
        if (x1 - x0 < w / 8 || y1 - y0 < h / 8) {
            x0 = w / 20;
            y0 = h / 20;
            x1 = w - 1 - x0;
            y1 = h - 1 - y0;
        }
        float[] r = {x0, y0, x1, y0, x1, y1, x0, y1};
        System.arraycopy(r, 0, points, 0, 8);
        return 0;
    }

    @Implementation
    protected int TrackBitmap(Bitmap bm, float[] points) {
        return RectangleDetectByBitmap(bm, points);
    }

    /** Writes src filtered into dst (same size): 1 shadows removed, 2 gray, 3 black and white, 4 brighter, 5 brighter and sharpened. */
    @Implementation
    protected int BitmapFilter(Bitmap src, Bitmap dst, int type) {
        int w = src.getWidth(), h = src.getHeight();
        int[] p = pixels(src);
        if (type == CaptureEngine.Filter_Remove_Shader || type == CaptureEngine.Filter_To_White_Black) {
            removeShadows(p, w, h);
        }
        int[] q = p.clone();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x, v = p[i] & 0xff000000;
                int gray = ((p[i] >> 16 & 255) * 299 + (p[i] >> 8 & 255) * 587 + (p[i] & 255) * 114) / 1000;
                for (int c = 0; c < 24; c += 8) {
                    int s = p[i] >> c & 255;
                    if (type == CaptureEngine.Filter_To_Gray) {
                        s = gray;
                    } else if (type == CaptureEngine.Filter_To_White_Black) {
                        s = gray < 160 ? 0 : 255;
                    } else if (type == CaptureEngine.Filter_To_Brightness || type == CaptureEngine.Filter_To_Brightness_Sharp) {
                        s = s * 13 / 10;
                        if (type == CaptureEngine.Filter_To_Brightness_Sharp && x > 0 && y > 0 && x < w - 1 && y < h - 1) {
                            s = 5 * s - (((p[i - 1] >> c & 255) + (p[i + 1] >> c & 255) + (p[i - w] >> c & 255) + (p[i + w] >> c & 255)) * 13 / 10);
                        }
                    }
                    v |= Math.max(0, Math.min(255, s)) << c;
                }
                q[i] = v;
            }
        }
        dst.setPixels(q, 0, w, 0, 0, w, h);
        return 0;
    }

    /** Divides each channel by the paper colour (the brightest value per block, interpolated), so paper turns white. */
    private static void removeShadows(int[] p, int w, int h) {
        int s = Math.max(16, Math.max(w, h) / 16), gw = (w + s - 1) / s, gh = (h + s - 1) / s;
        int[][] bg = new int[3][gw * gh];
        for (int i = 0; i < w * h; i++) {
            for (int c = 0; c < 3; c++) {
                int g = i / w / s * gw + i % w / s;
                bg[c][g] = Math.max(bg[c][g], p[i] >> 8 * c & 255);
            }
        }
        for (int y = 0; y < h; y++) {
            float fy = Math.max(0, Math.min(gh - 1, (y + .5f) / s - .5f)), ay = fy - (int) fy;
            int r0 = (int) fy * gw, r1 = Math.min((int) fy + 1, gh - 1) * gw;
            for (int x = 0; x < w; x++) {
                float fx = Math.max(0, Math.min(gw - 1, (x + .5f) / s - .5f)), ax = fx - (int) fx;
                int c0 = (int) fx, c1 = Math.min(c0 + 1, gw - 1), v = p[y * w + x] & 0xff000000;
                for (int c = 0; c < 3; c++) {
                    int[] b = bg[c];
                    float paper = (b[r0 + c0] * (1 - ax) + b[r0 + c1] * ax) * (1 - ay) + (b[r1 + c0] * (1 - ax) + b[r1 + c1] * ax) * ay;
                    v |= Math.min(255, Math.round((p[y * w + x] >> 8 * c & 255) * 255f / Math.max(1, paper))) << 8 * c;
                }
                p[y * w + x] = v;
            }
        }
    }

    /** The quad's size: the longer top/bottom side by the longer left/right side. */
    @Implementation
    protected int ComputeBitmapSizeByPoints(float[] points, int[] size) {
        size[0] = Math.round(Math.max(side(points, 0, 1), side(points, 3, 2)));
        size[1] = Math.round(Math.max(side(points, 0, 3), side(points, 1, 2)));
        return 0;
    }

    /** Draws the quad of src (LT, RT, RB, LB) straightened onto the whole of dst. */
    @Implementation
    protected int WrapBitmapByPoints(Bitmap src, Bitmap dst, float[] points) {
        int w = dst.getWidth(), h = dst.getHeight();
        Matrix m = new Matrix();
        m.setPolyToPoly(points, 0, new float[]{0, 0, w, 0, w, h, 0, h}, 0, 4);
        new Canvas(dst).drawBitmap(src, m, new Paint(Paint.FILTER_BITMAP_FLAG));
        return 0;
    }

    private static float side(float[] p, int a, int b) {
        return (float) Math.hypot(p[a * 2] - p[b * 2], p[a * 2 + 1] - p[b * 2 + 1]);
    }

    private static int[] pixels(Bitmap bm) {
        int[] p = new int[bm.getWidth() * bm.getHeight()];
        bm.getPixels(p, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
        return p;
    }
}
