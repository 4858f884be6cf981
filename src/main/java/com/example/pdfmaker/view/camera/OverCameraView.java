package com.example.pdfmaker.view.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.view.View;

import java.util.Collections;
import java.util.List;

/**
 * Transparent layer over the camera preview. A tap asks the camera to focus and meter there and
 * draws a square round the spot: white while focusing, green once focusing is over.
 */
public class OverCameraView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** The focus square in view coordinates; null when hidden. */
    private RectF mTouchFocusRect;
    private boolean mIsFocusing;

    public OverCameraView(Context context) {
        super(context);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /**
     * Focuses and meters on (x, y) and then calls autoFocusCallback. The preview is turned 90
     * degrees, so the view's y runs along the sensor's x, whose area coordinates go from -1000 to
     * 1000.
     */
    public void setTouchFoucusRect(Camera camera, Camera.AutoFocusCallback autoFocusCallback, float x, float y) {
        float half = 36 * getResources().getDisplayMetrics().density;
        mTouchFocusRect = new RectF(x - half, y - half, x + half, y + half);
        int cx = Math.round(Math.max(-900, Math.min(900, y / getHeight() * 2000 - 1000)));
        int cy = Math.round(Math.max(-900, Math.min(900, 1000 - x / getWidth() * 2000)));
        List<Camera.Area> areas = Collections.singletonList(new Camera.Area(new Rect(cx - 100, cy - 100, cx + 100, cy + 100), 1000));
        try {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getMaxNumFocusAreas() > 0) {
                parameters.setFocusAreas(areas);
            }
            if (parameters.getMaxNumMeteringAreas() > 0) {
                parameters.setMeteringAreas(areas);
            }
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            camera.cancelAutoFocus();
            camera.setParameters(parameters);
            camera.autoFocus(autoFocusCallback);
            mIsFocusing = true;
        } catch (RuntimeException e) {
            // The camera refuses to focus while its preview is not running.
            e.printStackTrace();
        }
        invalidate();
    }

    public void setFocusing(boolean focusing) {
        mIsFocusing = focusing;
        invalidate();
    }

    /** Hides the focus square. */
    public void disDrawTouchFocusRect() {
        mTouchFocusRect = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mTouchFocusRect != null) {
            mPaint.setColor(mIsFocusing ? Color.WHITE : Color.parseColor("#3DC77A"));
            canvas.drawRect(mTouchFocusRect, mPaint);
        }
    }
}
