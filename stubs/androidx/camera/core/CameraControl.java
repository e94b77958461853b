/*
 * Stand-in for androidx.camera (CameraX), which no registry serves: only the members this app calls.
 * Controls a bound camera; there is no device behind it, so it keeps what it was told.
 */
package androidx.camera.core;

public final class CameraControl {

    /** 0 is the minimum zoom, 1 the maximum. */
    public float linearZoom = 0f;

    /**
     * This stub clamps the value to 0..1, whereas CameraX fails the returned future with
     * IllegalArgumentException for a value outside that range.
     */
    public void setLinearZoom(float linearZoom) {
        this.linearZoom = Math.max(0f, Math.min(1f, linearZoom));
    }
}
