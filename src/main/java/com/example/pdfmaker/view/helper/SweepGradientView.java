/*
 * Paints an anti-aliased circle shaded with a sweep gradient, the swatch ColorHelper shows for its
 * gradient entry.
 */
package com.example.pdfmaker.view.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.example.pdfmaker.utils.Utility;

public class SweepGradientView extends View {
    private Paint mPaint = null;
    private SweepGradient mSweepGradient = null;

    public SweepGradientView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The first color is repeated at the end, so the sweep closes on the color it started with
        // and leaves no seam.
        int[] colors = {Color.parseColor("#297EE6"), Color.parseColor("#3DC77A"), Color.parseColor("#FFBB34"), Color.parseColor("#FA4A4A"), Color.parseColor("#297EE6")};
        mSweepGradient = new SweepGradient(getWidth() / 2, getHeight() / 2, colors, null);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setShader(mSweepGradient);
        // The radius is a fixed 9dp, half of ColorHelper's 18dp unselected size, so the circle
        // does not grow when the view is set to 20dp.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, Utility.dip2px(getContext(), 9), mPaint);
    }
}
