package com.example.pdfmaker.view.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the live picture of an opened camera in portrait. The preview starts when the surface is
 * created, and the camera is stopped and released with the surface; the screens open the camera
 * again on their next resume.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private final Camera mCamera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        mCamera = camera;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.setDisplayOrientation(90);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Restarts the preview at the supported size whose shape is closest to the view's (the sensor's
     * width runs along the view's height), the largest among equals.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        try {
            mCamera.stopPreview();
            Camera.Parameters parameters = mCamera.getParameters();
            float ratio = (float) height / width;
            Camera.Size best = null;
            for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
                float diff = Math.abs((float) size.width / size.height - ratio);
                float bestDiff = best == null ? Float.MAX_VALUE : Math.abs((float) best.width / best.height - ratio);
                if (diff < bestDiff || diff == bestDiff && size.width > best.width) {
                    best = size;
                }
            }
            parameters.setPreviewSize(best.width, best.height);
            mCamera.setParameters(parameters);
            mCamera.startPreview();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /** The camera may already be released by the screen, which the calls then refuse. */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            mCamera.stopPreview();
            mCamera.release();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
