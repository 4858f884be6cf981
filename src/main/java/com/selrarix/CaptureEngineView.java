/*
 * GL surface that shows the camera preview through CaptureRenderer. The renderer is also exposed
 * as the CameraX surface provider and holds the bitmap captured on each frame.
 */
package com.selrarix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;

import androidx.camera.core.Preview;

public class CaptureEngineView extends GLSurfaceView {
    private CaptureRenderer renderer = new CaptureRenderer();
    public CaptureEngineView(Context context, AttributeSet attr) {
        super(context, attr);
        Log.i("Tobren", "V2");
        // 设置OpenGL ES的版本为2.0
        setEGLContextClientVersion(2);
        // The engine is set before setRenderer starts the render thread, so it exists when
        // onDrawFrame calls TrackBitmap.
        renderer.engine = new CaptureEngine(context);
        // 设置与Surface View绑定的Renderer
        setRenderer(renderer);
    }
    public Preview.SurfaceProvider getSurfaceProvider() {
        return renderer;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        Paint p = new Paint();
        p.setColor(Color.rgb(255,0,0));
        canvas.drawCircle(100,100,150,p);
    }

    /**
     * Returns null until the renderer has drawn its first frame.
     */
    public Bitmap getBitmap() {
        return renderer.getBitmap();
    }
}
