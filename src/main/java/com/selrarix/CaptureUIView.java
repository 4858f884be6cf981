/*
 * Overlay view that draws the four corner points written by the renderer as red circles. The
 * static gView holds the most recently constructed instance. It is set again on attach when empty
 * and cleared on detach only by the instance it points to, so the renderer always updates
 * whichever view holds it.
 */
package com.selrarix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CaptureUIView extends View {
    /**
     * The renderer replaces this array with a copy of its own points; only the first eight floats,
     * four (x, y) pairs, are drawn.
     */
    public float[] points = new float[8];
    public Matrix matrix = new Matrix();
    float time = 0;
    static CaptureUIView gView = null;

    public CaptureUIView(Context context) {
        super(context);
        gView = this;
    }

    public CaptureUIView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gView = this;
    }

    public CaptureUIView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        gView = this;
    }

    public CaptureUIView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        gView = this;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (gView == null) {
            gView = this;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (gView == this) {
            gView = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // The matrix is applied to every circle position and is the identity unless a caller
        // changes it.
        canvas.setMatrix(matrix);
        Paint p = new Paint();
        p.setColor(Color.rgb(255, 0, 0));
        for (int i = 0; i < 4; i++) {
            canvas.drawCircle(Math.round(points[i * 2]), Math.round(points[i * 2 + 1]), 20, p);
        }
        time += 1;
    }
}
