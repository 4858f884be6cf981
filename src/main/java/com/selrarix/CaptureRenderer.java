/*
 * Renders CameraX preview frames, which arrive in a SurfaceTexture, as a full-screen quad with an
 * external OES texture, and after each frame runs the native tracker on a bitmap. onSurfaceCreated
 * builds the quad, shader program and SurfaceTexture. onSurfaceRequested wraps that SurfaceTexture
 * for the camera, so it must come after. Each onDrawFrame latches the newest camera image, draws
 * it, writes tracked corners into points and hands a copy to the current CaptureUIView. Drawing
 * and the frame-available callback both lock on this renderer.
 */
package com.selrarix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceRequest;
import androidx.core.util.Consumer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Executor;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CaptureRenderer implements Preview.SurfaceProvider,GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
    SquareShape panel = null;
    SurfaceTexture surfaceTexture = null;
    Executor mGlExecutor = null;
    /**
     * GL handles; they stay zero until onSurfaceCreated has run on the GL thread.
     */
    int program = 0;
    int texture = 0;
    private Boolean running = false;
    private Camera mCamera;
    private Camera.Parameters mCameraParams;
    /**
     * Texture transform read from the SurfaceTexture on every frame.
     */
    private float[] matrix = new float[16];
    private Boolean updateTexture = false;
    private Bitmap bitmap = null;
    private Canvas canvas = null;
    private Paint paint = null;
    CaptureEngine engine = null;

    ByteBuffer buffer = ByteBuffer.allocateDirect(1024 * 16 * 1024).order(ByteOrder.nativeOrder());
    /**
     * A copy of this array is handed to gView after each tracking pass, so the overlay never reads
     * it while the tracker writes.
     */
    float[] points = new float[8*8];
    float time = 0;
    @Override
    public void onSurfaceRequested(@NonNull SurfaceRequest surfaceRequest) {
        Surface vSurface = new Surface(surfaceTexture);
        // The executor runs the result callback inline on the thread CameraX calls from, and that
        // callback releases the wrapping Surface once CameraX reports it is done with it.
        surfaceRequest.provideSurface(vSurface, new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        }, new Consumer<SurfaceRequest.Result>() {
            @Override
            public void accept(SurfaceRequest.Result result) {
                vSurface.release();
            }
        });
        Log.i("Tobren", "update");
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        panel = new SquareShape();
        CreateShader();
        createSurfaceTexture();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Shares this lock with onFrameAvailable, which can be called on another thread.
        synchronized (this) {
            gl.glClearColor(1, 1, 1, 1);
            gl.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // updateTexImage must run on the GL thread that owns the texture; it latches the
            // newest camera image, and the transform is read after it so that it matches that
            // image.
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(matrix);
            draw();
            CaptureImage();
            if (bitmap != null) {
                engine.TrackBitmap(bitmap, points);
                CaptureUIView view = CaptureUIView.gView;
                if(view != null) {
                    // postInvalidate is used because this runs on the GL thread, not the UI
                    // thread.
                    view.points = points.clone();
                    view.postInvalidate();
                }
            }
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    void draw() {
        GLES20.glUseProgram(program);
        int handle = GLES20.glGetAttribLocation(program, "vPosition");
        GLES20.glEnableVertexAttribArray(handle);

        // Three floats per vertex match SquareShape.COORDS_PER_VERTEX, and the six indices draw
        // the quad as two triangles.
        GLES20.glVertexAttribPointer(handle, 3, GLES20.GL_FLOAT, false, 0, panel.vertexBuffer);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, panel.drawListBuffer);
        GLES20.glDisableVertexAttribArray(handle);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        handle = GLES20.glGetUniformLocation(program, "video_matrix");
        GLES20.glUniformMatrix4fv(handle, 1, false, matrix, 0);
    }

    /**
     * Creates the external OES texture that receives camera frames, with linear filtering, and
     * releases any earlier SurfaceTexture before making a new one bound to it.
     */
    void createSurfaceTexture() {
        int[] t = new int[1];
        GLES20.glGenTextures(1, t, 0);
        texture = t[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        surfaceTexture = new SurfaceTexture(texture);
        surfaceTexture.setOnFrameAvailableListener(this);
    }

    void CreateShader() {
        // Positions pass through unchanged; uv maps xy from -1..1 to 0..1, then swaps and inverts
        // the axes. For example, vertex (-1, 1) gives fuv (0, 1), fuv.yx (1, 0) and uv (0, 1).
        String vertex = "attribute vec4 vPosition;" +
                "uniform mat4 video_matrix;\n" +
                "varying vec2 uv;" +
                "void main() {" +
                "vec4 fuv=vec4((vPosition.xy+1.0)*.5,0.0,1.0);" +
                "uv=1.0-fuv.yx;" +
                "  gl_Position = vPosition;" +
                "}";
        String pixel = "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;" +
                "uniform samplerExternalOES image;" +
                "varying vec2 uv;" +
                "void main() {" +
                "vec4 color=texture2D(image,uv);" +
                "  gl_FragColor = color;" +
                "}";
        program = GLES20.glCreateProgram();
        int vShader = loadShader(GLES20.GL_VERTEX_SHADER, vertex);
        int pshader = loadShader(GLES20.GL_FRAGMENT_SHADER, pixel);
        // Both shaders are attached before linking, and the program is made current once it is
        // linked.
        GLES20.glAttachShader(program, pshader);
        GLES20.glAttachShader(program, vShader);
        GLES20.glLinkProgram(program);
        GLES20.glUseProgram(program);
        GLES20.glUniform1i(GLES20.glGetAttribLocation(program, "image"), 0);
    }

    public static int loadShader(int type, String shaderCode) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);
        // The compile log goes to logcat; the handle is returned whatever the compile status.
        Log.i("Tobren", GLES20.glGetShaderInfoLog(shader));
        return shader;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (this) {
            updateTexture = true;
        }
        Log.i("Tobren", "update texture");
    }

    /**
     * Reads the current viewport size and, on the first call only, allocates an ARGB_4444 bitmap
     * of that size with its canvas and red paint. Later calls reuse it, so a viewport resize
     * doesn't change the bitmap's size.
     */
    void CaptureImage() {
        int[] buffer = new int[4];
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, buffer, 0);
        int width = buffer[2];
        int height = buffer[3];
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
            canvas = new Canvas(bitmap);
            paint = new Paint();
            paint.setColor(Color.rgb(255, 0, 0));
        }
    }

    void drawPoints(float[] points) {
    }

    /**
     * Opens the back android.hardware.Camera and previews into the given SurfaceTexture; running
     * becomes true only if the preview started.
     */
    void start(SurfaceTexture surfaceTexture) {
        Log.v("Tobren", "Starting Camera");
        mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
        mCameraParams = mCamera.getParameters();
        Log.v("Tobren", mCameraParams.getPreviewSize().width + " x " + mCameraParams.getPreviewSize().height);
        try {
            mCamera.setPreviewTexture(surfaceTexture);
            mCamera.startPreview();
            running = true;
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    void stop() {
        // With no started preview there is nothing to release, so repeat calls do nothing.
        if (running) {
            Log.v("Tobren", "Stopping Camera");
            mCamera.stopPreview();
            mCamera.release();
            running = false;
        }
    }

}
