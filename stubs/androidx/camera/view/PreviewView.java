/*
 * Stand-in for androidx.camera (CameraX), which no registry serves: only the members this app calls.
 * A plain view where the camera's preview would show. It has a view port once it is on screen and
 * laid out.
 */
package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.camera.core.Preview;
import androidx.camera.core.ViewPort;

public class PreviewView extends FrameLayout {

    public enum ImplementationMode {
        PERFORMANCE,
        COMPATIBLE
    }

    private final Preview.SurfaceProvider surfaceProvider = new Preview.SurfaceProvider() {
    };

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A plain view has no preview to implement: the mode changes nothing. */
    public void setImplementationMode(ImplementationMode implementationMode) {
    }

    /**
     * This stub's provider never receives anything, whereas CameraX's PreviewView provider is
     * handed each preview surface request.
     */
    public Preview.SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }

    public ViewPort getViewPort() {
        return isAttachedToWindow() && getWidth() > 0 && getHeight() > 0 ? new ViewPort(getWidth(), getHeight()) : null;
    }
}
