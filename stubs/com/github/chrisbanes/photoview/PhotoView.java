// Stand-in for PhotoView (not served here): an image view that fits its picture and zooms it by pinch or setScale.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {
    private final Matrix mZoom = new Matrix();
    private final ScaleGestureDetector mDetector;
    private OnScaleChangedListener mListener;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                mZoom.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyZoom();
                if (mListener != null) {
                    mListener.onScaleChange(factor, detector.getFocusX(), detector.getFocusY());
                }
                return true;
            }
        });
    }

    /**
     * Zooms about the view centre with no range check, while PhotoView throws
     * IllegalArgumentException for a scale outside its minimum and maximum.
     */
    public void setScale(float scale) {
        mZoom.setScale(scale, scale, getWidth() / 2f, getHeight() / 2f);
        applyZoom();
    }

    public void setOnScaleChangeListener(OnScaleChangedListener listener) {
        mListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        applyZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only pinch is handled here, with no limits, and there is no drag, double-tap or fling as
        // in PhotoView.
        mDetector.onTouchEvent(event);
        return mDetector.isInProgress() || super.onTouchEvent(event);
    }

    /** The picture fitted to the view, then the zoom; mZoom is still null while the super constructor runs. */
    private void applyZoom() {
        Drawable drawable = getDrawable();
        if (mZoom == null || drawable == null) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        matrix.postConcat(mZoom);
        setImageMatrix(matrix);
    }
}
