/*
 * Stand-in for androidx.camera (CameraX), which no registry serves: only the members this app calls.
 * The preview use case: what the camera sees goes to its surface provider (a PreviewView).
 */
package androidx.camera.core;

public final class Preview {

    /** Takes the camera's preview; PreviewView gives one. */
    public interface SurfaceProvider {
    }

    private SurfaceProvider surfaceProvider;

    /**
     * This stub only stores the provider, whereas CameraX's Preview starts sending frames to it.
     */
    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
