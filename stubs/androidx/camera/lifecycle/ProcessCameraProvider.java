/*
 * Stand-in for androidx.camera (CameraX), which no registry serves: only the members this app calls.
 * The process's one camera provider. Its future completes at once, as there is no device to open;
 * a bound camera follows its owner's lifecycle and is unbound when the owner is destroyed.
 */
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCaseGroup;
import androidx.concurrent.futures.ResolvableFuture;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

public final class ProcessCameraProvider {

    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    /** The camera bound now, or null. */
    public Camera boundCamera;

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        ResolvableFuture<ProcessCameraProvider> future = ResolvableFuture.create();
        future.set(INSTANCE);
        return future;
    }

    /**
     * This stub can be called from any thread, whereas CameraX's bindToLifecycle throws
     * IllegalStateException off the main thread.
     */
    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCaseGroup useCaseGroup) {
        Camera camera = new Camera(selector, useCaseGroup);
        boundCamera = camera;
        owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY && boundCamera == camera)
                unbindAll();
        });
        return camera;
    }

    public void unbindAll() {
        boundCamera = null;
    }
}
