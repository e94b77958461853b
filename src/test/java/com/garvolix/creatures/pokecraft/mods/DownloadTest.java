/*
 * Tests the tutorial-to-download path against the sample data served locally. It covers how an
 * item's description is shown, installing into a folder picked through the document tree picker,
 * the offline dialog and its retry, and the premium gate with the subscription. Every test starts
 * a fresh server, then stops it and resets billing's paid answer, so a paid answer cannot carry
 * over. Items are chosen by index in the sample list: item 0 has a plain description, item 1 an
 * http description and an add-on file, and item 2 is premium.
 */
package com.garvolix.creatures.pokecraft.mods;

import static com.garvolix.creatures.pokecraft.mods.AppHost.current;
import static com.garvolix.creatures.pokecraft.mods.AppHost.view;
import static com.garvolix.creatures.pokecraft.mods.AppHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import app.download.ui.ContentListFragment;
import app.download.ui.SubscriptionFragment;

import billing.SubscriptionBilling;

import com.garvolix.creatures.pokecraft.mods.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import server.LocalFileServer;
import storage.FolderDocumentsProvider;

/** The download screen, the download into a picked folder, premium and the subscription. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * One server per test, started before the activity so that the start's fetch finds it.
     */
    private LocalFileServer server;

    @Before
    public void startServer() throws Exception {
        server = AppHost.serve(AppHost.SAMPLE_DATA);
    }

    @After
    public void stopServer() {
        server.stop();
        SubscriptionBilling.answerPaidForTest(false);
    }

    @Test
    public void plainDescriptionShowsAsText() {
        MainActivity activity = AppHost.openItem(0);
        TextView description = view(activity, R.id.description_text);
        assertEquals(View.VISIBLE, description.getVisibility());
        assertEquals("A teal skin for your player.", description.getText().toString());
        // The web view is hidden with INVISIBLE, which keeps its layout space, so the test asserts
        // that exact value.
        assertEquals(View.INVISIBLE, view(activity, R.id.description_web_view).getVisibility());
        assertEquals("Teal Creature Skin", ((TextView) view(activity, R.id.title_text)).getText().toString());
    }

    @Test
    public void httpDescriptionShowsTheServersHtmlWithTheCss() throws Exception {
        MainActivity activity = AppHost.openItem(1);
        WebView web = view(activity, R.id.description_web_view);
        assertEquals(View.VISIBLE, web.getVisibility());
        // The HTML arrives from the server later, so the test waits until loadDataWithBaseURL has
        // been called.
        assertTrue(waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null));
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // The loaded data is a style block with a font face, put in front of the server's file
        // unchanged. It must start with that style and end with the exact text of description.html
        // read as UTF-8.
        assertTrue(html.startsWith("<style type=\"text/css\">@font-face"));
        assertTrue(html.endsWith(new String(Files.readAllBytes(new File(AppHost.SAMPLE_DATA, "description.html").toPath()), "UTF-8")));
        ImageView picture = view(activity, R.id.image_view);
        // Picasso loads the picture asynchronously, so it is polled too.
        assertTrue(waitFor(() -> picture.getDrawable() != null));
    }

    @Test
    public void installSavesTheFileIntoThePickedFolderAndKeepsIt() throws Exception {
        MainActivity activity = AppHost.openItem(1);
        // The provider's root/Download document maps to this folder, which must exist before the
        // pick returns.
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        download.mkdirs();
        AppHost.click(activity, R.id.install_button);
        // Install asks for a folder through ACTION_OPEN_DOCUMENT_TREE. The peek leaves the intent
        // in place for receiveResult.
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());

        int dialogs = ShadowDialog.getShownDialogs().size();
        Uri tree = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, "root/Download");
        // Answers the picker as the system would when Download is chosen. The dialog count taken
        // just before it lets the test check for exactly two new dialogs.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        assertTrue(waitFor(() -> view(activity, R.id.download_button).getVisibility() == View.VISIBLE));

        // Byte-for-byte equality shows the served add-on file reached the picked folder unchanged.
        assertArrayEquals(Files.readAllBytes(new File(AppHost.SAMPLE_DATA, "creature_pack.mcaddon").toPath()),
                Files.readAllBytes(new File(download, "creature_pack.mcaddon").toPath()));
        // The pick is remembered: the tree URI is stored under filestorageuri in the preferences
        // file named after the package.
        assertEquals(tree.toString(), activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE)
                .getString("filestorageuri", null));
        // After the download, install is GONE and a toast reports completion.
        assertEquals(View.GONE, view(activity, R.id.install_button).getVisibility());
        assertEquals(activity.getString(R.string.download_complete), ShadowToast.getTextOfLatestToast());
        // the progress dialog, then the interstitial
        assertEquals(dialogs + 2, ShadowDialog.getShownDialogs().size());
        // The latest dialog is the interstitial's, shown after the progress dialog.
        assertEquals("ADMOB interstitial", AppHost.latestDialogTitle());

        // The download button leads back to the list.
        AppHost.click(activity, R.id.download_button);
        assertTrue(current(activity) instanceof ContentListFragment);
    }

    @Test
    public void installOfflineShowsNoInternetDialogWhoseRetryGoesOnOnceOnline() {
        MainActivity activity = AppHost.openItem(1);
        // Going offline only after the tutorial is open tests the check made at install time, not
        // the one at start.
        AppHost.setOnline(false);
        AppHost.click(activity, R.id.install_button);
        assertEquals(activity.getString(R.string.no_internet_title), AppHost.latestDialogTitle());
        assertTrue(shadowOf(activity).peekNextStartedActivityForResult() == null);

        AppHost.setOnline(true);
        // The dialog's positive button retries the install, and now that the app is online it
        // reaches the picker.
        AppHost.pressLatestDialogButton();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void premiumItemAsksToGoPremiumAndOnlyAPaidSubscriptionUnlocksIt() {
        MainActivity activity = AppHost.openItem(2);
        // A premium item is gated before any folder pick.
        AppHost.click(activity, R.id.install_button);
        assertEquals(activity.getString(R.string.premium_title), AppHost.latestDialogTitle());
        assertTrue(shadowOf(activity).peekNextStartedActivityForResult() == null);
        AppHost.pressLatestDialogButton();
        assertTrue(current(activity) instanceof SubscriptionFragment);

        // First press: billing answers not paid, so the status text shows, initialized stays false
        // and the screen stays.
        AppHost.click(activity, R.id.subscribe_button);
        assertEquals(activity.getString(R.string.subscription_not_completed),
                ((TextView) view(activity, R.id.subscription_status)).getText().toString());
        assertFalse(activity.initialized);
        assertTrue(current(activity) instanceof SubscriptionFragment);

        // Only a test makes the billing stand-in answer paid: then premium unlocks and the list opens
        SubscriptionBilling.answerPaidForTest(true);
        // Second press on the same screen, now paid: initialized is set and the list opens.
        AppHost.click(activity, R.id.subscribe_button);
        assertTrue(activity.initialized);
        assertTrue(current(activity) instanceof ContentListFragment);
    }
}
