package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Shows a bitmap fit into the view with a free four-corner crop polygon over it. The polygon is
 * kept in bitmap pixels as x,y pairs in the order LT, RT, RB, LB, and is shown through the image
 * matrix, so rotating, zooming or resizing the view keeps the selected region. Own children: the
 * magnifier (holding the image and the polygon) and the loading progress bar.
 */
public class CropImageView extends FrameLayout {

    /**
     * Set by the multi-page editor, whose pages sit in a swipe pager: there only the corners take
     * touches, so a drag inside the polygon still swipes the page or clicks the view.
     */
    public boolean isMulEditPage;

    private final MagnifierLayout mMagnifierLayout;
    private final ImageView mImageView;
    private final PolygonView mPolygonView;
    private final ProgressBar mProgressBar;
    private final Matrix mImageMatrix = new Matrix();
    /** The polygon in view coordinates, refreshed from mCropPoints whenever it is read. */
    private final RectPolygon mViewPolygon = new RectPolygon();
    private Bitmap mBitmap;
    private Uri mLoadedImageUri;
    /** The Uri of the latest load; a load that finishes after a newer image was set is dropped. */
    private Uri mLoadingUri;
    /** The polygon in bitmap pixels. */
    private float[] mCropPoints;
    private int mDegreesRotated;
    private float mZoom = 1f;
    private boolean mAutoZoomEnabled = true;
    private boolean mHasDelete = true;
    private IOnPolygonMoveChanged mOnPolygonMoveChanged;
    private OnCropImageCompleteListener mOnCropImageCompleteListener;
    private OnSetImageUriCompleteListener mOnSetImageUriCompleteListener;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMagnifierLayout = new MagnifierLayout(context);
        // The magnifier paints its background inside the lens, so it must have one.
        mMagnifierLayout.setBackground(new ColorDrawable(Color.TRANSPARENT));
        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.MATRIX);
        mPolygonView = new PolygonView(context);
        mMagnifierLayout.addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mMagnifierLayout.addView(mPolygonView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mMagnifierLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mProgressBar = new ProgressBar(context);
        mProgressBar.setVisibility(GONE);
        addView(mProgressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mViewPolygon.ptLT = new PointF();
        mViewPolygon.ptRT = new PointF();
        mViewPolygon.ptRB = new PointF();
        mViewPolygon.ptLB = new PointF();
    }

    /**
     * Another bitmap resets the rotation, the zoom and the polygon (to the whole image) and clears
     * the image Uri; setting the same bitmap again changes nothing. A pending Uri load is dropped.
     */
    public void setImageBitmap(Bitmap bitmap) {
        mLoadingUri = null;
        mProgressBar.setVisibility(GONE);
        setBitmap(bitmap, null);
    }

    private void setBitmap(Bitmap bitmap, Uri uri) {
        if (bitmap == mBitmap) {
            return;
        }
        mBitmap = bitmap;
        mLoadedImageUri = uri;
        mDegreesRotated = 0;
        mZoom = 1f;
        mCropPoints = getWholeCropPoints();
        BitmapDrawable drawable = null;
        if (bitmap != null) {
            // Drawn at its pixel size, so the image matrix maps bitmap pixels whatever the density.
            drawable = new BitmapDrawable(getResources(), bitmap);
            drawable.setTargetDensity(bitmap.getDensity());
        }
        mImageView.setImageDrawable(drawable);
        applyImageMatrix();
    }

    /**
     * Decodes the image off the main thread, turned upright by its EXIF orientation, then shows it
     * and reports to OnSetImageUriCompleteListener (error is null on success).
     */
    public void setImageUriAsync(final Uri uri) {
        mLoadingUri = uri;
        mProgressBar.setVisibility(VISIBLE);
        new Thread(() -> {
            Bitmap bitmap = null;
            Exception error = null;
            try {
                bitmap = decodeUpright(uri);
            } catch (Exception e) {
                error = e;
            }
            final Bitmap fBitmap = bitmap;
            final Exception fError = error;
            post(() -> {
                if (uri != mLoadingUri) {
                    return;
                }
                mLoadingUri = null;
                mProgressBar.setVisibility(GONE);
                if (fBitmap != null) {
                    setBitmap(fBitmap, uri);
                }
                if (mOnSetImageUriCompleteListener != null) {
                    mOnSetImageUriCompleteListener.onSetImageUriComplete(this, uri, fError);
                }
            });
        }).start();
    }

    public void setImagePathAsync(String path) {
        setImageUriAsync(Uri.fromFile(new File(path)));
    }

    private Bitmap decodeUpright(Uri uri) throws IOException {
        Bitmap bitmap;
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        if (bitmap == null) {
            throw new IOException("Cannot decode " + uri);
        }
        int orientation;
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        }
        int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public Uri getImageUri() {
        return mLoadedImageUri;
    }

    /** The bitmap as set, unrotated; the crop points are in its pixels. */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    /** Maps bitmap pixels to view coordinates (rotation, fit and zoom). */
    public Matrix getImageMatrix() {
        return mImageView.getImageMatrix();
    }

    /** Turns the shown image by degrees more (90 turns right, -90 left); the polygon turns with it. */
    public void rotateImage(int degrees) {
        if (mBitmap == null) {
            return;
        }
        mDegreesRotated = ((mDegreesRotated + degrees) % 360 + 360) % 360;
        applyImageMatrix();
    }

    public int getRotatedDegrees() {
        return mDegreesRotated;
    }

    /** The polygon's bounding box in view coordinates. */
    public RectF getCropWindowRect() {
        float[] p = getPolygonViewCropPointsOrigin();
        RectF rect = new RectF();
        if (p != null) {
            rect.set(p[0], p[1], p[0], p[1]);
            for (int i = 2; i < 8; i += 2) {
                rect.union(p[i], p[i + 1]);
            }
        }
        return rect;
    }

    /** Sets the polygon to a rectangle given in bitmap pixels. */
    public void setCropRect(Rect rect) {
        setCropPoints(new float[]{rect.left, rect.top, rect.right, rect.top, rect.right, rect.bottom, rect.left, rect.bottom});
    }

    public float[] getCropPoints() {
        return getPolygonViewCropPoints();
    }

    /**
     * Sets the polygon from the first 8 values (x,y of LT, RT, RB, LB in bitmap pixels), kept
     * inside the bitmap; null selects the whole image.
     */
    public void setCropPoints(float[] points) {
        if (mBitmap == null) {
            return;
        }
        float[] p = points == null ? getWholeCropPoints() : Arrays.copyOf(points, 8);
        for (int i = 0; i < 8; i++) {
            p[i] = Math.max(0, Math.min(i % 2 == 0 ? mBitmap.getWidth() : mBitmap.getHeight(), p[i]));
        }
        mCropPoints = p;
        applyImageMatrix();
    }

    /** The 4 corners of the bitmap, or null without one. */
    public float[] getWholeCropPoints() {
        if (mBitmap == null) {
            return null;
        }
        float w = mBitmap.getWidth();
        float h = mBitmap.getHeight();
        return new float[]{0, 0, w, 0, w, h, 0, h};
    }

    /** The polygon in bitmap pixels, or null without a bitmap. */
    public float[] getPolygonViewCropPoints() {
        return mCropPoints == null ? null : mCropPoints.clone();
    }

    /** The polygon in view coordinates, or null without a bitmap. */
    public float[] getPolygonViewCropPointsOrigin() {
        if (mCropPoints == null) {
            return null;
        }
        float[] p = mCropPoints.clone();
        mImageMatrix.mapPoints(p);
        return p;
    }

    public void setShowCropOverlay(boolean showCropOverlay) {
        mPolygonView.setVisibility(showCropOverlay ? VISIBLE : GONE);
    }

    /** When on, letting go of a corner zooms the image so the polygon fills about 60% of the view. */
    public void setAutoZoomEnabled(boolean autoZoomEnabled) {
        mAutoZoomEnabled = autoZoomEnabled;
        if (!autoZoomEnabled) {
            mZoom = 1f;
            applyImageMatrix();
        }
    }

    /** When on (the default), the image is inset by half a 22dp delete icon so an icon on its corner fits. */
    public void setHasDelete(boolean hasDelete) {
        mHasDelete = hasDelete;
        applyImageMatrix();
    }

    /** The polygon cut out of the bitmap, straightened to a rectangle, then rotated like the view. */
    public Bitmap getCroppedImage() {
        return mBitmap == null ? null : cropBitmap(mBitmap, mCropPoints, mDegreesRotated);
    }

    /**
     * Crops off the main thread and writes a JPEG to saveUri, then reports to
     * OnCropImageCompleteListener; the result's Uri is null when saving failed.
     */
    public void saveCroppedImageAsync(final Uri saveUri) {
        final Bitmap bitmap = mBitmap;
        final float[] points = getPolygonViewCropPoints();
        final int degrees = mDegreesRotated;
        mProgressBar.setVisibility(VISIBLE);
        new Thread(() -> {
            Uri uri = null;
            try (OutputStream out = getContext().getContentResolver().openOutputStream(saveUri)) {
                cropBitmap(bitmap, points, degrees).compress(Bitmap.CompressFormat.JPEG, 90, out);
                uri = saveUri;
            } catch (Exception e) {
                e.printStackTrace();
            }
            final CropResult result = new CropResult(uri);
            post(() -> {
                mProgressBar.setVisibility(GONE);
                if (mOnCropImageCompleteListener != null) {
                    mOnCropImageCompleteListener.onCropImageComplete(this, result);
                }
            });
        }).start();
    }

    /**
     * Warps the quadrilateral onto a rectangle as wide as its longer top/bottom edge and as tall as
     * its longer side edge (a rectangle is cut out unchanged), then turns it by degrees.
     */
    private static Bitmap cropBitmap(Bitmap bitmap, float[] p, int degrees) {
        int w = Math.max(1, Math.round(Math.max(distance(p, 0, 1), distance(p, 3, 2))));
        int h = Math.max(1, Math.round(Math.max(distance(p, 0, 3), distance(p, 1, 2))));
        Matrix matrix = new Matrix();
        matrix.setPolyToPoly(p, 0, new float[]{0, 0, w, 0, w, h, 0, h}, 0, 4);
        Bitmap cropped = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(cropped).drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        if (degrees == 0) {
            return cropped;
        }
        matrix.setRotate(degrees);
        return Bitmap.createBitmap(cropped, 0, 0, w, h, matrix, true);
    }

    private static float distance(float[] p, int a, int b) {
        return (float) Math.hypot(p[a * 2] - p[b * 2], p[a * 2 + 1] - p[b * 2 + 1]);
    }

    public void setOnPolygonViewChanged(IOnPolygonMoveChanged listener) {
        mOnPolygonMoveChanged = listener;
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        mOnCropImageCompleteListener = listener;
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
        mOnSetImageUriCompleteListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyImageMatrix();
    }

    /**
     * Rotates the bitmap, fits it centred in the view (inset when hasDelete) and, when zoomed,
     * scales it about the polygon's centre moved to the view's centre.
     */
    private void applyImageMatrix() {
        int w = getWidth();
        int h = getHeight();
        if (mBitmap != null && w > 0 && h > 0) {
            float inset = mHasDelete ? dp(11) : 0;
            RectF bounds = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
            mImageMatrix.setRotate(mDegreesRotated);
            mImageMatrix.mapRect(bounds);
            float scale = Math.min((w - 2 * inset) / bounds.width(), (h - 2 * inset) / bounds.height());
            mImageMatrix.postTranslate(-bounds.left, -bounds.top);
            mImageMatrix.postScale(scale, scale);
            mImageMatrix.postTranslate((w - bounds.width() * scale) / 2, (h - bounds.height() * scale) / 2);
            if (mZoom > 1f) {
                float[] c = getPolygonViewCropPointsOrigin();
                mImageMatrix.postTranslate(w / 2f - (c[0] + c[2] + c[4] + c[6]) / 4, h / 2f - (c[1] + c[3] + c[5] + c[7]) / 4);
                mImageMatrix.postScale(mZoom, mZoom, w / 2f, h / 2f);
            }
            mImageView.setImageMatrix(mImageMatrix);
        }
        mPolygonView.invalidate();
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /** Refreshes mViewPolygon from the crop points; null without a bitmap. */
    private PointF[] viewCorners() {
        float[] p = getPolygonViewCropPointsOrigin();
        if (p == null) {
            return null;
        }
        PointF[] corners = {mViewPolygon.ptLT, mViewPolygon.ptRT, mViewPolygon.ptRB, mViewPolygon.ptLB};
        for (int i = 0; i < 4; i++) {
            corners[i].set(p[i * 2], p[i * 2 + 1]);
        }
        return corners;
    }

    /** Draws the polygon (outside dimmed) and lets its corners, or the whole polygon, be dragged. */
    private class PolygonView extends View {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mPath = new Path();
        /** The dragged corner (0-3 in LT, RT, RB, LB order), 4 for the whole polygon, -1 for none. */
        private int mDragged = -1;
        private float mLastX;
        private float mLastY;

        PolygonView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            PointF[] pts = viewCorners();
            if (pts == null) {
                return;
            }
            mPath.reset();
            mPath.setFillType(Path.FillType.EVEN_ODD);
            mPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            mPath.moveTo(pts[0].x, pts[0].y);
            for (int i = 1; i < 4; i++) {
                mPath.lineTo(pts[i].x, pts[i].y);
            }
            mPath.close();
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(0x66000000);
            canvas.drawPath(mPath, mPaint);
            mPaint.setStrokeWidth(dp(2));
            for (int i = 0; i < 4; i++) {
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setColor(0xFF297EE6);
                canvas.drawLine(pts[i].x, pts[i].y, pts[(i + 1) % 4].x, pts[(i + 1) % 4].y, mPaint);
                canvas.drawCircle(pts[i].x, pts[i].y, dp(8), mPaint);
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(Color.WHITE);
                canvas.drawCircle(pts[i].x, pts[i].y, dp(7), mPaint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            PointF[] pts = viewCorners();
            if (pts == null) {
                return false;
            }
            float x = event.getX();
            float y = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (mOnPolygonMoveChanged != null) {
                        mOnPolygonMoveChanged.onKeyDown();
                    }
                    mDragged = -1;
                    float nearest = dp(24);
                    for (int i = 0; i < 4; i++) {
                        float d = (float) Math.hypot(pts[i].x - x, pts[i].y - y);
                        if (d < nearest) {
                            nearest = d;
                            mDragged = i;
                        }
                    }
                    if (mDragged >= 0) {
                        // The magnifier follows the dragged corner.
                        MagnifierLayout.mIsShow = true;
                        mMagnifierLayout.pointCurrentCenter = pts[mDragged];
                    } else if (!isMulEditPage && contains(pts, x, y)) {
                        mDragged = 4;
                    } else {
                        return false;
                    }
                    mLastX = x;
                    mLastY = y;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (mDragged < 0) {
                        return false;
                    }
                    RectF b = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
                    mImageMatrix.mapRect(b);
                    b.intersect(0, 0, getWidth(), getHeight());
                    Matrix inverse = new Matrix();
                    mImageMatrix.invert(inverse);
                    if (mDragged == 4) {
                        RectF r = getCropWindowRect();
                        mViewPolygon.offset(clamp(x - mLastX, b.left - r.left, b.right - r.right),
                                clamp(y - mLastY, b.top - r.top, b.bottom - r.bottom));
                        float[] p = {pts[0].x, pts[0].y, pts[1].x, pts[1].y, pts[2].x, pts[2].y, pts[3].x, pts[3].y};
                        inverse.mapPoints(p);
                        mCropPoints = p;
                    } else {
                        // Only the dragged corner is mapped back; the others keep their exact values.
                        float[] p = {clamp(x, b.left, b.right), clamp(y, b.top, b.bottom)};
                        pts[mDragged].set(p[0], p[1]);
                        inverse.mapPoints(p);
                        mCropPoints[mDragged * 2] = p[0];
                        mCropPoints[mDragged * 2 + 1] = p[1];
                    }
                    mLastX = x;
                    mLastY = y;
                    invalidate();
                    if (mOnPolygonMoveChanged != null) {
                        mOnPolygonMoveChanged.onChanged(CropImageView.this);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    MagnifierLayout.mIsShow = false;
                    mMagnifierLayout.pointCurrentCenter = null;
                    if (mDragged >= 0 && mDragged < 4 && mAutoZoomEnabled) {
                        RectF r = getCropWindowRect();
                        mZoom = Math.max(1f, Math.min(4f, mZoom * 0.6f * Math.min(getWidth() / r.width(), getHeight() / r.height())));
                        applyImageMatrix();
                    }
                    mDragged = -1;
                    return true;
            }
            return true;
        }

        private float clamp(float value, float min, float max) {
            return Math.max(min, Math.min(max, value));
        }

        /** Even-odd ray test of (x, y) against the quadrilateral. */
        private boolean contains(PointF[] pts, float x, float y) {
            boolean inside = false;
            for (int i = 0, j = 3; i < 4; j = i++) {
                if ((pts[i].y > y) != (pts[j].y > y)
                        && x < (pts[j].x - pts[i].x) * (y - pts[i].y) / (pts[j].y - pts[i].y) + pts[i].x) {
                    inside = !inside;
                }
            }
            return inside;
        }
    }

    public interface IOnPolygonMoveChanged {
        /** Called on every move of a corner or of the polygon. */
        void onChanged(CropImageView view);

        /** Called when a touch starts on the polygon overlay. */
        void onKeyDown();
    }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    public static class CropResult {
        private final Uri mUri;

        CropResult(Uri uri) {
            mUri = uri;
        }

        /** The file the cropped image was written to; null when it was not saved. */
        public Uri getUri() {
            return mUri;
        }
    }
}
