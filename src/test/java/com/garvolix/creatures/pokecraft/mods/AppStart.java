/*
 * Runs the real start against the sample data, then dumps what the privacy screen shows: the text
 * of every visible TextView and a PNG of the whole window. Native graphics mode makes the drawing
 * real. The fixed qualifiers of 360x640dp at xxhdpi fix the screen size.
 */
package com.garvolix.creatures.pokecraft.mods;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvolix.creatures.pokecraft.mods.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import server.LocalFileServer;

/**
 * The app's start under Robolectric, its host here (README: the start command; the default test run
 * leaves it out). With the local server serving the sample data, MainActivity starts for real until
 * the privacy screen is up; it prints that screen's texts and writes target/privacy-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        LocalFileServer server = AppHost.serve(AppHost.SAMPLE_DATA);
        try {
            MainActivity activity = AppHost.startToPrivacy();
            View window = activity.getWindow().getDecorView();
            printTexts(window);
            // The decor view is already laid out, so its size sets the bitmap's. At xxhdpi's scale
            // of 3, 360x640dp gives about 1080x1920 pixels.
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File("target/privacy-screen.png"))) {
                // PNG is lossless, so the quality of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Wrote target/privacy-screen.png");
        } finally {
            // Stops the server even when the privacy screen never appears, so the port is free for
            // the next run.
            server.stop();
        }
    }

    private static void printTexts(View view) {
        // isShown skips texts inside hidden or gone parents. The walk is depth-first, in child
        // order.
        if (view instanceof TextView && view.isShown())
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
