/*
 * Starts MainActivity under Robolectric against a LocalFileServer, which serves either the sample
 * data or a temporary folder. It checks the fetched config and its items, the ad units, the
 * fragments from placeholder through privacy consent to the list, and the retry dialog when a
 * fetch fails. A test that serves keeps its server in the field, so stopServer can free the port.
 * Every waitFor result is asserted, so a condition that is never met fails the test.
 */
package com.garvolix.creatures.pokecraft.mods;

import static com.garvolix.creatures.pokecraft.mods.AppHost.current;
import static com.garvolix.creatures.pokecraft.mods.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.download.ui.ContentListFragment;
import app.download.ui.PlaceholderFragment;
import app.download.ui.PrivacyConsentFragment;

import com.garvolix.creatures.pokecraft.mods.ui.activity.MainActivity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import server.LocalFileServer;

/** The start, the backup config, the failed start, the privacy screen and the ads. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so a test can serve only the
     * files it puts there.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LocalFileServer server;

    @After
    public void stopServer() {
        // The server is null when the test served nothing, because JUnit builds a new instance of
        // the class for every test.
        if (server != null)
            server.stop();
    }

    @Test
    public void startFetchesConfigBuildsAdsIndexesItemsThenShowsPrivacy() throws Exception {
        server = AppHost.serve(AppHost.SAMPLE_DATA);
        MainActivity activity = AppHost.start();
        assertTrue(waitFor(() -> activity.config != null && activity.admobAd != null));
        assertTrue(current(activity) instanceof PlaceholderFragment);
        assertTrue(activity.startAppAd != null);
        // The sample data holds five items; the fifth, serialized back with Gson, carries
        // "index":4, so items are numbered from 0 in list order.
        assertEquals(5, activity.config.getMyContentList().size());
        assertTrue(new Gson().toJson(activity.config.getMyContentList().get(4)).contains("\"index\":4"));

        // The time is taken only after the config was seen, so the privacy screen must arrive more
        // than 4000 ms after the fetch, with the banner still GONE.
        long fetched = System.currentTimeMillis();
        assertTrue(waitFor(() -> current(activity) instanceof PrivacyConsentFragment));
        assertTrue(System.currentTimeMillis() - fetched > 4000);
        assertEquals(View.GONE, activity.bannerContainer.getVisibility());
    }

    @Test
    public void backupConfigAfterTheMarkerIsUsedWhenThePrimaryIsMissing() throws Exception {
        // Only backup.html is served, so the request for config.json gets the server's 404 and the
        // app must fall back to the backup.
        Files.copy(new File(AppHost.SAMPLE_DATA, "backup.html").toPath(), folder.getRoot().toPath().resolve("backup.html"));
        server = AppHost.serve(folder.getRoot());
        MainActivity activity = AppHost.start();
        assertTrue(waitFor(() -> activity.config != null));
        assertEquals("Teal Creature Skin (backup)", activity.config.getMyContentList().get(0).getTitle());
    }

    @Test
    public void offlineStartEndsInRetryDialogWhoseRetryFetchesOnceOnline() throws Exception {
        server = AppHost.serve(AppHost.SAMPLE_DATA);
        // Going offline before start makes the first fetch fail; once back online, pressing the
        // dialog's button must fetch again and reach the privacy screen.
        AppHost.setOnline(false);
        MainActivity activity = AppHost.start();
        retryDialog(activity);
        assertTrue(activity.config == null);

        AppHost.setOnline(true);
        AppHost.pressLatestDialogButton();
        assertTrue(waitFor(() -> current(activity) instanceof PrivacyConsentFragment));
    }

    @Test
    public void fetchThatKeepsFailingRetriesThenShowsRetryDialog() {
        // Nothing is served here, so every fetch fails.
        MainActivity activity = AppHost.start();
        retryDialog(activity);
        assertTrue(activity.config == null);
    }

    @Test
    public void configWithoutInterstitialsCountsAsAFailedFetchAndEndsInRetryDialog() throws Exception {
        // The config is written back without its interstitials and with no backup.html beside it,
        // so only the missing interstitials can make the fetch fail.
        JsonObject config = JsonParser.parseString(new String(Files.readAllBytes(
                new File(AppHost.SAMPLE_DATA, "config.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        config.remove("interstitials");
        Files.write(folder.getRoot().toPath().resolve("config.json"), config.toString().getBytes(StandardCharsets.UTF_8));
        server = AppHost.serve(folder.getRoot());
        MainActivity activity = AppHost.start();
        retryDialog(activity);
    }

    @Test
    public void leavingTheAppBeforeThePrivacyScreenShowsItOnReturnWithoutRestarting() throws Exception {
        server = AppHost.serve(AppHost.SAMPLE_DATA);
        ActivityController<MainActivity> controller = AppHost.launch();
        MainActivity activity = controller.get();
        assertTrue(waitFor(() -> activity.config != null && activity.admobAd != null));
        // The activity is sent to the background after the config arrives but before the privacy
        // delay ends. The 5500 ms sleep outlasts that delay, and the activity must neither finish
        // nor launch anything.
        controller.pause().stop().saveInstanceState(new Bundle());
        Thread.sleep(5500);
        AppHost.idle();
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // On return, the same activity shows the privacy screen.
        controller.start().resume();
        AppHost.idle();
        assertTrue(current(activity) instanceof PrivacyConsentFragment);
    }

    /**
     * A failed start must end in a showing AlertDialog titled retry_dialog_title that is not
     * cancelable, so back or an outside touch cannot dismiss it.
     */
    private static void retryDialog(MainActivity activity) {
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(activity.getString(R.string.retry_dialog_title), AppHost.latestDialogTitle());
    }

    @Test
    public void acceptingPrivacyOpensListWithFirstReadyBanner() throws Exception {
        server = AppHost.serve(AppHost.SAMPLE_DATA);
        MainActivity activity = AppHost.startToPrivacy();
        AppHost.click(activity, R.id.accept_button);
        assertTrue(current(activity) instanceof ContentListFragment);
        assertEquals(View.VISIBLE, activity.bannerContainer.getVisibility());
        // The banner's text is its network name plus " banner", so this names StartApp's unit.
        assertEquals("STARTAPP banner", ((TextView) activity.bannerContainer.getChildAt(0)).getText().toString());
    }

    @Test
    public void firstReadyInterstitialInConfigOrderAndUnknownNetworkAddsNothing() throws Exception {
        server = AppHost.serve(AppHost.SAMPLE_DATA);
        MainActivity activity = AppHost.startToPrivacy();
        // The unknown network comes first in the config's interstitials: ADMOB's is the first ready one
        activity.showNextInterstitial();
        assertEquals("ADMOB interstitial", AppHost.latestDialogTitle());

        // Clicked as often as the config allows, ADMOB stops offering: the next ready one is STARTAPP's
        for (int i = 0; i < activity.config.getMaxAdsClicksForBan(); i++)
            activity.admobAd.getView().performClick();
        // AdmobAd stops offering once its click count is no longer below its limit; with a limit
        // of 3, three clicks make 3 < 3 false, so its interstitial is no longer ready.
        activity.showNextInterstitial();
        assertEquals("STARTAPP interstitial", AppHost.latestDialogTitle());
    }
}
