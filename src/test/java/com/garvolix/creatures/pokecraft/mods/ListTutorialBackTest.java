/*
 * Tests the screens after the privacy notice. Every test starts the app, accepts the notice and
 * lands on the content list of the five sample items. Taps go through AppHost.tapItem. The tests
 * check the tutorial's steps, picture and button for each kind of item, back navigation by both
 * the screen's back button and the system back, and that a picture from android_asset reaches a
 * list row.
 */
package com.garvolix.creatures.pokecraft.mods;

import static com.garvolix.creatures.pokecraft.mods.AppHost.current;
import static com.garvolix.creatures.pokecraft.mods.AppHost.view;
import static com.garvolix.creatures.pokecraft.mods.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.download.ui.ContentListFragment;
import app.download.ui.DownloadFragment;
import app.download.ui.TutorialFragment;
import app.download.ui.VideoCallFragment;

import com.garvolix.creatures.pokecraft.mods.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.LocalFileServer;

/** The content list, the tutorial, back, and pictures from android_asset. */
@RunWith(RobolectricTestRunner.class)
public class ListTutorialBackTest {

    private LocalFileServer server;
    private MainActivity activity;

    @Before
    public void startToList() throws Exception {
        server = AppHost.serve(AppHost.SAMPLE_DATA);
        activity = AppHost.startToPrivacy();
        // Accepting the notice shows the list, the starting point every test here needs.
        AppHost.click(activity, R.id.accept_button);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void listShowsEveryItemAndTapMakesItTheContentAndOpensItsTutorial() {
        ListView list = view(activity, R.id.content_list);
        // The sample data has five items, one row each.
        assertEquals(5, list.getCount());
        for (int i = 0; i < 5; i++) {
            // Rows are built from the adapter, so titles can be checked even for positions that
            // are not laid out.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(activity.config.getMyContentList().get(i).getTitle(),
                    ((TextView) row.findViewById(R.id.item_title)).getText().toString());
        }
        AppHost.tapItem(activity, 1);
        // assertSame checks that the activity holds the very object from the configuration's list.
        assertSame(activity.config.getMyContentList().get(1), activity.content);
        assertTrue(current(activity) instanceof TutorialFragment);
        assertEquals("Creature Pack", ((TextView) view(activity, R.id.tutorialTitle)).getText().toString());
        assertEquals(View.VISIBLE, activity.bannerContainer.getVisibility());
    }

    @Test
    public void skinTutorialHasTwoStepsThenAfterInterstitialsItsButtonOpensDownload() {
        // Item 0 is a skin: two steps, no third step, and the skin picture.
        AppHost.tapItem(activity, 0);
        assertEquals(activity.getString(R.string.skinFirstStep), ((TextView) view(activity, R.id.firstText)).getText().toString());
        assertEquals(activity.getString(R.string.skinSecondStep), ((TextView) view(activity, R.id.secondText)).getText().toString());
        assertEquals(View.GONE, view(activity, R.id.thirdText).getVisibility());
        assertEquals(R.drawable.skin_tutorial, shadowOf(((ImageView) view(activity, R.id.graphicsImage)).getDrawable()).getCreatedFromResId());
        // The button starts hidden. It appears only after the ads, with the progress bar gone by
        // then.
        assertEquals(View.GONE, view(activity, R.id.button).getVisibility());

        int dialogs = ShadowDialog.getShownDialogs().size();
        assertTrue(waitFor(() -> view(activity, R.id.button).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, view(activity, R.id.progressBar).getVisibility());
        // Two dialogs appear while waiting: the interstitials shown before the button.
        assertEquals(dialogs + 2, ShadowDialog.getShownDialogs().size());
        AppHost.click(activity, R.id.button);
        assertTrue(current(activity) instanceof DownloadFragment);
    }

    @Test
    public void otherTutorialsHaveThreeStepsAndVideoCallButtonOpensTheCall() {
        // Item 3 gets three steps and the general picture, and its button opens the video call.
        AppHost.tapItem(activity, 3);
        assertEquals(activity.getString(R.string.firstStep), ((TextView) view(activity, R.id.firstText)).getText().toString());
        assertEquals(activity.getString(R.string.secondStep), ((TextView) view(activity, R.id.secondText)).getText().toString());
        assertEquals(View.VISIBLE, view(activity, R.id.thirdText).getVisibility());
        assertEquals(R.drawable.tutorial, shadowOf(((ImageView) view(activity, R.id.graphicsImage)).getDrawable()).getCreatedFromResId());
        assertTrue(waitFor(() -> view(activity, R.id.button).getVisibility() == View.VISIBLE));
        AppHost.click(activity, R.id.button);
        assertTrue(current(activity) instanceof VideoCallFragment);
        // The call screen is shown without the banner.
        assertEquals(View.GONE, activity.bannerContainer.getVisibility());
    }

    @Test
    public void backButtonAndSystemBackOpenTheListWithBanner() {
        AppHost.tapItem(activity, 1);
        // The screen's back button returns to the list with the banner shown.
        AppHost.click(activity, R.id.back_button);
        assertTrue(current(activity) instanceof ContentListFragment);
        assertEquals(View.VISIBLE, activity.bannerContainer.getVisibility());

        AppHost.tapItem(activity, 0);
        // Removing the banner's view first shows that system back puts exactly one banner back,
        // not an extra one beside the old one.
        activity.bannerContainer.removeAllViews();
        // Going through the dispatcher reaches the app's registered back callbacks as a system
        // back would; idle then runs the fragment change.
        activity.getOnBackPressedDispatcher().onBackPressed();
        AppHost.idle();
        assertTrue(current(activity) instanceof ContentListFragment);
        assertEquals(1, activity.bannerContainer.getChildCount());
    }

    @Test
    public void androidAssetPictureReachesItsImageView() {
        ListView list = view(activity, R.id.content_list);
        // The picture of the first laid-out row comes from android_asset. Picasso loads it through
        // the decrypted address, so the test polls until it is set.
        ImageView picture = list.getChildAt(0).findViewById(R.id.item_picture);
        assertTrue(waitFor(() -> picture.getDrawable() != null));
    }
}
