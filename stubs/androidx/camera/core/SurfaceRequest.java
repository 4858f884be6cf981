// Stand-in for CameraX core (not served here): a surface request that reports its result once a surface is given.
package androidx.camera.core;

import android.view.Surface;

import androidx.core.util.Consumer;

import java.util.concurrent.Executor;

public final class SurfaceRequest {
    public void provideSurface(Surface surface, Executor executor, Consumer<Result> resultListener) {
        executor.execute(() -> resultListener.accept(new Result(surface)));
    }

    public static final class Result {
        private final Surface mSurface;

        Result(Surface surface) {
            mSurface = surface;
        }

        public Surface getSurface() {
            return mSurface;
        }
    }
}
