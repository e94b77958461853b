/*
 * Stand-in for androidx.camera (CameraX), which no registry serves: only the members this app calls.
 * The visible part of the camera's picture: the size of the view that shows it.
 */
package androidx.camera.core;

public final class ViewPort {

    public final int width;
    public final int height;

    /**
     * CameraX's ViewPort holds an aspect ratio and a rotation, not a size.
     */
    public ViewPort(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
