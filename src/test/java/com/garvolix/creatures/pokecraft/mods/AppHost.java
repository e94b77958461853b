/*
 * Plays the host for a Robolectric run. It serves a folder over local HTTP on the configured port,
 * registers the Picasso and folder document providers that an installed app would have, sets the
 * network state, and starts MainActivity. The other helpers drive the screens step by step: each
 * view lookup or click first drains the main looper, so queued fragment changes and posts have
 * run, and waitFor polls for work that finishes on other threads. Callers start a server before
 * startToPrivacy or openItem, since the start fetches the configuration from it.
 */
package com.garvolix.creatures.pokecraft.mods;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.download.ui.PrivacyConsentFragment;

import com.garvolix.creatures.pokecraft.mods.ui.activity.MainActivity;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.LocalFileServer;
import storage.FolderDocumentsProvider;

/**
 * Does the host's part of a run, as Android and the world around it would: the server on this
 * machine, the content providers that Android creates, the network's state; then starts MainActivity.
 */
public final class AppHost {

    /**
     * A path relative to the working directory, so it is found only when the run starts from the
     * folder that holds stubs.
     */
    public static final File SAMPLE_DATA = new File("stubs/data");

    private AppHost() {
    }

    /** The local server over a folder, on the port that config_url names. */
    public static LocalFileServer serve(File folder) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Only the port of config_url is used, so the app's request to that URL reaches this
        // server. A URL without a port gives -1.
        return new LocalFileServer(Uri.parse(context.getString(R.string.config_url)).getPort(), folder);
    }

    public static MainActivity start() {
        // Keeps only the activity; the controller is dropped, so the caller cannot pause or resume
        // it.
        return launch().get();
    }

    /** Starts MainActivity and hands back its controller, for a run that also leaves the app and returns. */
    public static ActivityController<MainActivity> launch() {
        try {
            // Each run is a new process, as on Android: Picasso's singleton, whose dispatcher thread
            // Robolectric ended with the run before, goes with it
            Field singleton = Picasso.class.getDeclaredField("singleton");
            // The field is private static. Setting it to null makes the next Picasso.get() build a
            // fresh instance with a live dispatcher.
            singleton.setAccessible(true);
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Picasso.get() takes its context from this provider, so the provider must be set up
        // before the activity loads any picture.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.garvolix.creatures.pokecraft.mods.com.squareup.picasso");
        // Builds the provider's manifest entry by hand: exported, granting URI permissions, and
        // guarded by MANAGE_DOCUMENTS, so tree URIs under AUTHORITY resolve in the tests.
        ProviderInfo storage = new ProviderInfo();
        storage.authority = FolderDocumentsProvider.AUTHORITY;
        storage.exported = true;
        storage.grantUriPermissions = true;
        storage.readPermission = storage.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(storage);
        // setup() takes the activity through create, start, resume and visible, so its start-up
        // work has begun when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Starts the app and waits, as a person would, for the privacy screen (the start waits 5 s). */
    public static MainActivity startToPrivacy() {
        MainActivity activity = start();
        assertTrue("privacy screen", waitFor(() -> current(activity) instanceof PrivacyConsentFragment));
        return activity;
    }

    /** Accepts the privacy notice, taps the item, waits for the tutorial's button and presses it. */
    public static MainActivity openItem(int index) {
        MainActivity activity = startToPrivacy();
        click(activity, R.id.accept_button);
        tapItem(activity, index);
        // The button is hidden at first and appears only later, so it is polled rather than
        // checked once.
        assertTrue("tutorial button", waitFor(() -> view(activity, R.id.button).getVisibility() == View.VISIBLE));
        click(activity, R.id.button);
        return activity;
    }

    public static void tapItem(MainActivity activity, int index) {
        // Draining first lets a pending fragment change create the list; draining after runs the
        // fragment change that the tap queues.
        idle();
        ListView list = activity.findViewById(R.id.content_list);
        // The row is built fresh from the adapter, so a position that is not laid out on screen
        // can still be tapped. Position and id are both the index.
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        idle();
    }

    /** Runs the main looper, and waits in real time for other threads, until the condition holds (20 s at most). */
    public static boolean waitFor(BooleanSupplier condition) {
        // The deadline is in wall-clock time, since server replies and downloads run on real
        // threads that the looper cannot fast-forward.
        long end = System.currentTimeMillis() + 20000;
        do {
            // Each round moves the main looper's clock 10 ms ahead, so a 5 s delayed post runs
            // after about 500 rounds. The 10 ms sleep gives the other threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean())
                return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as not met.
                return false;
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T view(MainActivity activity, int id) {
        // Draining first makes the lookup see the layout after any pending fragment change. The
        // cast is unchecked, so a wrong type fails at the caller's assignment.
        idle();
        return (T) activity.findViewById(id);
    }

    public static void click(MainActivity activity, int id) {
        view(activity, id).performClick();
        idle();
    }

    /** The title of the latest dialog shown (AppCompat's AlertDialog). */
    public static String latestDialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown in this run. Only AppCompat dialogs have this title
        // id.
        return dialog == null ? null : ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** Presses the latest dialog's positive button, as a person would. */
    public static void pressLatestDialogButton() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Draining runs what the button press queued, such as a retry or a fragment change.
        idle();
    }

    /** Online over wifi (unmetered), or offline. */
    public static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline is a null active network, which isNetworkAvailable reads as no connection.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }
}
