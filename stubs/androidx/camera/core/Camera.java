/*
 * Stand-in for androidx.camera (CameraX), which no registry serves: only the members this app calls.
 * A camera bound to a lifecycle, with the use cases it serves.
 */
package androidx.camera.core;

public final class Camera {

    public final int lensFacing;
    public final UseCaseGroup useCases;
    private final CameraControl cameraControl = new CameraControl();

    public Camera(CameraSelector selector, UseCaseGroup useCases) {
        this.lensFacing = selector.lensFacing;
        this.useCases = useCases;
    }

    public CameraControl getCameraControl() {
        return cameraControl;
    }
}
