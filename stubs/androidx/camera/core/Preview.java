// Stand-in for CameraX core (not served here): only the shape CaptureRenderer implements.
package androidx.camera.core;

public final class Preview {
    private Preview() {
    }

    public interface SurfaceProvider {
        void onSurfaceRequested(SurfaceRequest request);
    }
}
