/*
 * Presents a call-style screen for the activity's content. It shows the user's front camera in a
 * preview, rings when the call button is pressed and, after a random delay, plays the content's
 * video in a VideoView. onCreateView wires the views, fonts, audio routing and button listeners,
 * and checks the camera permission. The CameraX preview is bound only once the permission is held.
 * The button listeners share callActive and callNumber with a background delay thread, which posts
 * back to the UI thread before reading them. onDetach stops the ringtone, releases its player and
 * restores the audio mode and speakerphone state found at creation.
 */
package app.download.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCaseGroup;
import androidx.camera.core.ViewPort;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.common.util.concurrent.ListenableFuture;
import com.garvolix.creatures.pokecraft.mods.R;
import com.garvolix.creatures.pokecraft.mods.ui.activity.MainActivity;
import com.skyfishjy.library.RippleBackground;

import crypto.AesDecryptor;
import network.NetworkUtils;

import java.util.Random;
import java.util.concurrent.ExecutionException;

public class VideoCallFragment extends Fragment implements SurfaceHolder.Callback
{
    /**
     * Set in onCreateView. It is read by every listener, by the delayed start and by the ringtone
     * player.
     */
    private MainActivity mainActivity;

    /**
     * Ringtone player. It is created in startRingtone, stopped in stopRingtone, and released
     * either on the next start or in onDetach.
     */
    private MediaPlayer mediaPlayer;
    private VideoView videoView;
    private TextView titleText, descriptionText;
    private ImageView callButton, endCallButton;
    private RippleBackground rippleBackground;
    private int delayMillis;
    /**
     * cameraReady becomes true only when the camera permission is held. callActive is true from a
     * call press until the end-call press.
     */
    private boolean cameraReady = false, callActive = false;
    /** Counts the call button's presses, so that only the latest call's delay starts the video. */
    private int callNumber = 0;



    private PreviewView previewView;

    /**
     * The VideoView and PreviewView are looked up here, and the camera provider is obtained
     * asynchronously. The listener runs on the main executor, so binding happens on the UI thread.
     */
    private void initCameraProvider()
    {
        videoView = rootView.findViewById(R.id.videoView);

        previewView = rootView.findViewById(R.id.previewView);

        // COMPATIBLE mode makes the preview use a TextureView-based surface instead of a
        // SurfaceView.
        previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);

        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext());
        cameraProviderFuture.addListener(
            () -> onCameraProviderReady(cameraProviderFuture),
            ContextCompat.getMainExecutor(requireContext())
        );
    }

    /**
     * Binds a single Preview use case to the front camera, tied to this fragment's lifecycle. The
     * camera therefore starts and stops as the fragment does.
     */
    private void bindCameraUseCases(@NonNull ProcessCameraProvider cameraProvider)
    {
        CameraSelector cameraSelector = new CameraSelector.Builder()
            .requireLensFacing(CameraSelector.LENS_FACING_FRONT)
            .build();
        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // Before the view is laid out it has no view port yet, and the preview is bound without one.
        ViewPort viewPort = previewView.getViewPort();
        UseCaseGroup.Builder useCaseGroupBuilder = new UseCaseGroup.Builder().addUseCase(preview);

        if(viewPort != null)
        {
            useCaseGroupBuilder.setViewPort(viewPort);
        }
        UseCaseGroup useCaseGroup = useCaseGroupBuilder.build();
        // Unbinding first keeps repeated binds from stacking use cases on the provider.
        cameraProvider.unbindAll();
        androidx.camera.core.Camera camera = cameraProvider.bindToLifecycle(this, cameraSelector, useCaseGroup);
        CameraControl cameraControl = camera.getCameraControl();
        // Linear zoom runs from 0 (minimum zoom) to 1 (maximum zoom), so 0.3 sets the zoom 30% of
        // the way between them.
        cameraControl.setLinearZoom(0.3f);
    }

    private void onCameraProviderReady(@NonNull ListenableFuture<ProcessCameraProvider> cameraProviderFuture)
    {
        try
        {
            // get() does not block here, because the listener runs only after the future has
            // completed. On failure the trace is printed and no preview is bound.
            ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
            bindCameraUseCases(cameraProvider);
        }
        catch (ExecutionException | InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Plays the content video only when content exists, the network is available and the
     * connection is not metered. Otherwise nothing on screen changes.
     */
    private void startVideoPlayback()
    {
        if(mainActivity.content != null && NetworkUtils.isNetworkAvailable(mainActivity) && !NetworkUtils.isMetered()){
            // The content URL is stored encrypted. It is decrypted with the key from the string
            // resources before being parsed as a URI.
            AesDecryptor decryptor = new AesDecryptor(getString(R.string.contentKey));
            String videoPath = decryptor.decrypt(mainActivity.content.getUrl());

            Uri videoUri = Uri.parse(videoPath);
            // Passing null removes the playback controls, so the video looks like a live call.
            videoView.setMediaController(null);
            videoView.setVideoURI(videoUri);
            videoView.setVisibility(View.VISIBLE);
            descriptionText.setText(mainActivity.content.getDescription());
            // The ringtone stops as soon as loading starts. The ripple, however, keeps going until
            // onPrepared starts playback.
            stopRingtone();

            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer)
                {
                    mediaPlayer.setLooping(true);
                    videoView.start();
                    rippleBackground.stopRippleAnimation();
                }
            });
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    videoView.setVisibility(View.INVISIBLE);
                    descriptionText.setText(getString(R.string.defaultDescription));
                    descriptionText.setVisibility(View.INVISIBLE);
                    mainActivity.showNextInterstitial();
                }
            });
        }
    }

    private void scheduleVideoStart()
    {
        // The "call" is picked up after a random delay between 6 and 11 seconds
        Random random = new Random();
        int delayRange = 5000;
        int initialDelay = 6000;
        // nextInt(5000) yields 0 to 4999, so the delay is 6000 to 10999 ms. For example, a draw of
        // 2345 gives 8345 ms.
        delayMillis = initialDelay + random.nextInt(delayRange);
        // Each press gets its own number. The delayed check compares it with the latest value so
        // that older presses are ignored.
        final int call = ++callNumber;

        // Sleeping on a separate thread keeps the UI responsive. If the sleep is interrupted, the
        // start is still posted early.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Thread.sleep(delayMillis);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // View and player calls must run on the main thread, so the check and the start
                // are posted there.
                mainActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // A call that was ended, or followed by another press, does not pick up
                            if (callActive && call == callNumber)
                                startVideoPlayback();
                        }
                        catch (IllegalStateException e)
                        {
                            // getString throws IllegalStateException once the fragment is detached
                            // from its activity. Such a late start is logged and skipped.
                            Log.e("VIDEOCALL", "Error loading video call: " + e.getMessage());
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }


    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Kept as a field because initCameraProvider reads views from it later, possibly after the
        // permission callback.
        rootView = inflater.inflate(R.layout.video_call, container, false);

        mainActivity = (MainActivity) getActivity();

        if(mainActivity == null || mainActivity.content == null){
            startActivity(new Intent(mainActivity, MainActivity.class));
            mainActivity.finish();
            return rootView;
        }

        titleText = rootView.findViewById(R.id.titleText);
        descriptionText = rootView.findViewById(R.id.descriptionText);
        callButton = rootView.findViewById(R.id.callButton);
        endCallButton = rootView.findViewById(R.id.endCallButton);

        // The title gets the light face and the description the thin one.
        Typeface thinFont = Typeface.createFromAsset(mainActivity.getAssets(), "fonts/thin.ttf");
        Typeface lightFont = Typeface.createFromAsset(mainActivity.getAssets(), "fonts/light.ttf");

        titleText.setTypeface(lightFont);
        descriptionText.setTypeface(thinFont);

        // Starts the camera now if the permission is already held. Otherwise it requests the
        // permission, and the result arrives in onRequestPermissionsResult.
        checkCameraPermission();


        try{
            audioManager = (AudioManager) mainActivity.getSystemService(Context.AUDIO_SERVICE);
            // Routes audio as an in-call earpiece session until onDetach restores the earlier
            // routing. Failures are printed and ignored.
            previousAudioMode = audioManager.getMode();
            previousSpeakerphoneOn = audioManager.isSpeakerphoneOn();
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(false);
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            rippleBackground = rootView.findViewById(R.id.rippleBackground);
            ImageView mute = rootView.findViewById(R.id.muteButton);

            mute.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {

                }
            });
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        callButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {


                // Premium content opens the subscription screen instead, unless the activity is
                // initialized. No call state changes in that case.
                if (mainActivity.content.isPremium() && !mainActivity.initialized)
                {
                    mainActivity.showFragment(new SubscriptionFragment(), false);
                    Toast.makeText(mainActivity, "This is a premium content. You can try the premium subscription for FREE", Toast.LENGTH_LONG).show();
                }
                else
                {
                    rippleBackground.startRippleAnimation();
                    descriptionText.setVisibility(View.VISIBLE);
                    // callActive is set before scheduling so the delayed check sees it. Pressing
                    // again restarts the ringtone and supersedes any pending start through
                    // callNumber.
                    callActive = true;
                    startRingtone();
                    scheduleVideoStart();
                }
            }
        });

        endCallButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Has an effect only during a call. Clearing callActive also stops a pending
                // delayed start from playing the video.
                if(callActive){
                    mainActivity.showNextInterstitial();
                    callActive = false;
                    rippleBackground.stopRippleAnimation();
                    descriptionText.setVisibility(View.INVISIBLE);
                    descriptionText.setText(getString(R.string.defaultDescription));
                    stopRingtone();
                    videoView.setVisibility(View.INVISIBLE);
                    videoView.stopPlayback();
                }
            }
        });

        return rootView;
    }

    private void startCameraIfReady()
    {
        // Without the permission this does nothing, so no preview is shown.
        if (cameraReady)
        {
            initCameraProvider();
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Stops and releases the ringtone so it does not keep playing after the fragment leaves its
        // activity, and gives back the audio routing it found.
        stopRingtone();
        if (mediaPlayer != null)
        {
            // Set to null afterwards so that a later startRingtone does not release the same
            // player twice.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // audioManager is set only when onCreateView reached the routing step. It is null when
        // that method returned early.
        if (audioManager != null)
        {
            audioManager.setMode(previousAudioMode);
            audioManager.setSpeakerphoneOn(previousSpeakerphoneOn);
        }
    }


    /**
     * Releases any previous player before creating a new one. The ringtone loops until stopRingtone.
     * If create fails, the exception is caught and no ringtone plays.
     */
    private void startRingtone()
    {
        try
        {

            if (mediaPlayer != null)
            {
                mediaPlayer.release();
            }

            // MediaPlayer.create returns null on failure, so the next call throws. That exception
            // is caught below.
            mediaPlayer = MediaPlayer.create(mainActivity, R.raw.ringtone);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Stops the ringtone only while it is playing. The player is kept and is released on the next
     * start.
     */
    private void stopRingtone()
    {
        try
        {
            // stop is called only on a playing player, so a player that is already stopped is left
            // alone.
            if (mediaPlayer != null && mediaPlayer.isPlaying())
            {
                mediaPlayer.stop();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private AudioManager audioManager;
    /**
     * Captured before the routing change in onCreateView, and written back in onDetach.
     */
    private int previousAudioMode;
    private boolean previousSpeakerphoneOn;

    public void checkCameraPermission()
    {
        int hasPermission = ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.CAMERA);

        if (hasPermission != PackageManager.PERMISSION_GRANTED)
        {
            // The request code 2909 is the one onRequestPermissionsResult checks.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 2909);
        }
        else
        {
            cameraReady = true;
            startCameraIfReady();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode != 2909)
        {
            cameraReady = true;
            startCameraIfReady();
            return;
        }

        // A denial or an empty result clears cameraReady. The camera then stays off.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            Log.e("Permission", "Granted");
            cameraReady = true;
            startCameraIfReady();
        }
        else
        {
            cameraReady = false;
            startCameraIfReady();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        // Not used
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // Not used
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // Not used
    }
}
