package com.example.pdfmaker.view.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bitmap sticker (a signature) that can be dragged, scaled and turned with the handle on its
 * bottom-right corner, and removed with the one on its top-left while its edit controls show.
 * getMatrix() is the sticker's bitmap-to-view transform; the view's own transform stays identity.
 */
public class StickerView extends View {
    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_SCALE_ROTATE = 2;

    /** The file the sticker bitmap was decoded from. */
    public String imagePath;
    /** Preview-to-original scale ratios, set by the caller to map getMatrix() onto the full image. */
    public float fRateW;
    public float fRateH;

    private final Matrix mMatrix = new Matrix();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final float mHandleRadius;
    private Bitmap mBitmap;
    private int mWidth;
    private int mHeight;
    private boolean mInEdit;
    private int mMode = MODE_NONE;
    private float mLastX;
    private float mLastY;
    private OperationListener mOperationListener;

    public StickerView(Context context) {
        super(context);
        mHandleRadius = 12 * getResources().getDisplayMetrics().density;
    }

    /** The area the sticker is first centred in, normally the size the view is given. */
    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /** Places the bitmap centred in the size area, its longer side half the area's shorter side. */
    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        float scale = Math.min(mWidth, mHeight) * 0.5f / Math.max(bitmap.getWidth(), bitmap.getHeight());
        mMatrix.setScale(scale, scale);
        mMatrix.postTranslate((mWidth - bitmap.getWidth() * scale) / 2, (mHeight - bitmap.getHeight() * scale) / 2);
        invalidate();
    }

    /** Shows or hides the frame and the delete and scale/rotate handles. */
    public void setInEdit(boolean inEdit) {
        mInEdit = inEdit;
        invalidate();
    }

    public void showEditController() {
        setInEdit(true);
    }

    public void hiddenEditController() {
        setInEdit(false);
    }

    public void setOperationListener(OperationListener operationListener) {
        mOperationListener = operationListener;
    }

    /** The sticker's transform from bitmap pixels to this view. */
    @Override
    public Matrix getMatrix() {
        return mMatrix;
    }

    /** The bitmap's corners in view coordinates: LT, RT, RB, LB as x,y pairs. */
    private float[] corners() {
        float[] p = {0, 0, mBitmap.getWidth(), 0, mBitmap.getWidth(), mBitmap.getHeight(), 0, mBitmap.getHeight()};
        mMatrix.mapPoints(p);
        return p;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(mBitmap, mMatrix, mPaint);
        if (!mInEdit) {
            return;
        }
        float[] p = corners();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(mHandleRadius / 6);
        paint.setColor(Color.parseColor("#297EE6"));
        for (int i = 0; i < 8; i += 2) {
            canvas.drawLine(p[i], p[i + 1], p[(i + 2) % 8], p[(i + 3) % 8], paint);
        }
        // Scale/rotate handle: a blue disc with a white ring.
        canvas.drawCircle(p[4], p[5], mHandleRadius, paint);
        // Delete handle: a red disc with a white cross.
        paint.setColor(Color.parseColor("#FA4A4A"));
        canvas.drawCircle(p[0], p[1], mHandleRadius, paint);
        paint.setColor(Color.WHITE);
        float d = mHandleRadius / 2.5f;
        canvas.drawLine(p[0] - d, p[1] - d, p[0] + d, p[1] + d, paint);
        canvas.drawLine(p[0] - d, p[1] + d, p[0] + d, p[1] - d, paint);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(p[4], p[5], mHandleRadius / 2, paint);
    }

    /**
     * A touch on neither the sticker nor a shown handle is not taken, so the views below get it.
     * Touching the sticker reports onTop and onEdit.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        float[] p = corners();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mInEdit && Math.hypot(p[0] - x, p[1] - y) <= mHandleRadius * 1.5f) {
                    if (mOperationListener != null) {
                        mOperationListener.onDeleteClick(this);
                    }
                    return true;
                }
                if (mInEdit && Math.hypot(p[4] - x, p[5] - y) <= mHandleRadius * 1.5f) {
                    mMode = MODE_SCALE_ROTATE;
                } else {
                    float[] local = {x, y};
                    Matrix inverse = new Matrix();
                    mMatrix.invert(inverse);
                    inverse.mapPoints(local);
                    if (local[0] < 0 || local[1] < 0 || local[0] > mBitmap.getWidth() || local[1] > mBitmap.getHeight()) {
                        return false;
                    }
                    mMode = MODE_DRAG;
                }
                if (mOperationListener != null) {
                    mOperationListener.onTop(this);
                    mOperationListener.onEdit(this);
                }
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mMode == MODE_DRAG) {
                    mMatrix.postTranslate(x - mLastX, y - mLastY);
                } else if (mMode == MODE_SCALE_ROTATE) {
                    // Scales and turns about the centre, following the handle's distance and angle.
                    float cx = (p[0] + p[4]) / 2;
                    float cy = (p[1] + p[5]) / 2;
                    float scale = (float) (Math.hypot(x - cx, y - cy) / Math.hypot(mLastX - cx, mLastY - cy));
                    // The diagonal never gets shorter than two handles.
                    if (Math.hypot(p[4] - p[0], p[5] - p[1]) * scale >= mHandleRadius * 4) {
                        mMatrix.postScale(scale, scale, cx, cy);
                    }
                    mMatrix.postRotate((float) Math.toDegrees(Math.atan2(y - cy, x - cx) - Math.atan2(mLastY - cy, mLastX - cx)), cx, cy);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mMode = MODE_NONE;
                break;
        }
        mLastX = x;
        mLastY = y;
        return true;
    }

    public interface OperationListener {
        /** The delete handle was touched; the owner removes the view. */
        void onDeleteClick(StickerView stickerView);

        /** The sticker was touched for editing. */
        void onEdit(StickerView stickerView);

        /** The sticker was touched and may be brought to the top. */
        void onTop(StickerView stickerView);
    }
}
