/*
 * Opens items in MainActivity under Robolectric and checks the video call. The tests cover the
 * front camera bound through ProcessCameraProvider with its zoom, the looping ringtone and ripple
 * after the call button, the item's video looping once the call is picked up, and everything
 * stopping on end call. setUp serves the sample data, clears any camera a previous test left
 * bound, and records every MediaPlayer created, so a test can inspect the ringtone.
 */
package com.garvolix.creatures.pokecraft.mods;

import static com.garvolix.creatures.pokecraft.mods.AppHost.current;
import static com.garvolix.creatures.pokecraft.mods.AppHost.view;
import static com.garvolix.creatures.pokecraft.mods.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.VideoView;

import androidx.camera.core.CameraSelector;
import androidx.camera.lifecycle.ProcessCameraProvider;

import app.download.ui.SubscriptionFragment;

import com.garvolix.creatures.pokecraft.mods.ui.activity.MainActivity;
import com.skyfishjy.library.RippleBackground;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.List;

import server.LocalFileServer;

/** The video call over the front camera's preview. */
@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {

    private LocalFileServer server;
    /**
     * getInstance always hands out the same static provider, so a bound camera outlives a test
     * unless setUp's unbindAll resets it.
     */
    private ProcessCameraProvider cameras;
    /**
     * Players are kept in creation order; the first one made after the call button is pressed is
     * the ringtone.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = AppHost.serve(AppHost.SAMPLE_DATA);
        AppHost.setOnline(true);
        cameras = ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get();
        cameras.unbindAll();
        // The host's media information, so that MediaPlayer.create finds the ringtone
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void callRingsThenPlaysTheItemsVideoLoopingOverTheFrontCameraUntilEnded() {
        // The camera permission is granted before the item opens, so the preview can bind at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = AppHost.openItem(3);
        assertTrue(waitFor(() -> cameras.boundCamera != null));
        assertEquals(CameraSelector.LENS_FACING_FRONT, cameras.boundCamera.lensFacing);
        // 0.3 lies inside 0 to 1, so CameraControl keeps it exactly as set.
        assertEquals(0.3f, cameras.boundCamera.getCameraControl().linearZoom, 0.001f);

        AppHost.click(activity, R.id.callButton);
        RippleBackground ripple = view(activity, R.id.rippleBackground);
        assertTrue(ripple.isRippleAnimationRunning());
        MediaPlayer ringtone = players.get(0);
        assertTrue(ringtone.isPlaying() && ringtone.isLooping());

        VideoView video = view(activity, R.id.videoView);
        // The call is picked up after a delay; at that point the video appears with the item's URL
        // and the ringtone stops.
        assertTrue(waitFor(() -> video.getVisibility() == View.VISIBLE));
        assertEquals(activity.content.getUrl(), shadowOf(video).getVideoURIString());
        assertFalse(ringtone.isPlaying());
        // As the media framework would, tell the view that its video is ready
        MediaPlayer videoPlayer = new MediaPlayer();
        // The view must set looping on whatever player it is handed and then start the video.
        shadowOf(video).getOnPreparedListener().onPrepared(videoPlayer);
        assertTrue(videoPlayer.isLooping());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        // Ending the call hides and stops the video and stops the ripple.
        AppHost.click(activity, R.id.endCallButton);
        assertEquals(View.INVISIBLE, video.getVisibility());
        assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
        assertFalse(ripple.isRippleAnimationRunning());
    }

    @Test
    public void callEndedBeforeItIsPickedUpNeverStartsTheVideo() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = AppHost.openItem(3);
        AppHost.click(activity, R.id.callButton);
        AppHost.click(activity, R.id.endCallButton);
        // The call would be picked up 6 to 11 s after the press
        Thread.sleep(11500);
        // 11500 ms outlasts the latest pickup time, so any pickup still scheduled would have set
        // the video's URI by now.
        VideoView video = view(activity, R.id.videoView);
        assertEquals(View.INVISIBLE, video.getVisibility());
        assertNull(shadowOf(video).getVideoURIString());
    }

    @Test
    public void deniedCameraBindsNothingAndPremiumCallOpensSubscriptionInsteadOfRinging() {
        // No permission was granted, so opening the item asks for it; the test passes the denial
        // back by hand, and idle lets the activity react to it.
        MainActivity activity = AppHost.openItem(4);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        AppHost.idle();
        assertNull(cameras.boundCamera);

        // Item 4's call opens the subscription screen instead of ringing, so no MediaPlayer is
        // ever created.
        AppHost.click(activity, R.id.callButton);
        assertTrue(current(activity) instanceof SubscriptionFragment);
        assertTrue(players.isEmpty());
    }
}
