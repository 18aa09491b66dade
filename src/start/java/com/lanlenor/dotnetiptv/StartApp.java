/*
 * Sets device qualifiers, builds and sets up MainActivity, then alternately advances the main
 * looper and sleeps in 10 ms steps so that posted work and background loading can both finish. It
 * then reads the status line and each channel card by fixed child positions in the page's view
 * tree, and renders the decor view into a bitmap at the display's pixel size.
 */
package com.lanlenor.dotnetiptv;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: scripts/start.sh runs it. It launches MainActivity under Robolectric,
 * its host here, as a phone or (start.tv) as a TV, lets 6 s pass, then prints the status line and
 * the channel cards and writes the window to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test public void start() throws Exception {
        // Boolean.getBoolean is true only when the system property start.tv is set to "true". The
        // qualifiers must be set before buildActivity so the activity is created with them.
        RuntimeEnvironment.setQualifiers(Boolean.getBoolean("start.tv") ? "+w960dp-h540dp-land-television" : "+w411dp-h731dp");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 600 rounds of 10 ms give about 6 s. idleFor advances the looper clock and runs due
        // tasks, and sleep gives other threads real time.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // The page's layout order is relied on: child 1 is the status line, and child 3 holds the
        // grid under its child 1. A changed layout makes these casts fail.
        ViewGroup page = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Status: " + ((TextView) page.getChildAt(1)).getText());
        GridLayout grid = (GridLayout) ((ViewGroup) ((ViewGroup) page.getChildAt(3)).getChildAt(1)).getChildAt(0);
        for (int i = 0; i < grid.getChildCount(); i++) {
            LinearLayout card = (LinearLayout) grid.getChildAt(i);
            FrameLayout logoFrame = (FrameLayout) card.getChildAt(0);
            // In the logo frame, child 1 is the number badge and child 2 the image. A non-null
            // drawable means a logo was set.
            boolean logo = ((ImageView) logoFrame.getChildAt(2)).getDrawable() != null;
            System.out.println("Card " + ((TextView) logoFrame.getChildAt(1)).getText() + ": "
                    + ((TextView) card.getChildAt(1)).getText() + (logo ? " (logo)" : " (name only)"));
        }
        View decor = activity.getWindow().getDecorView();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The decor view is measured exactly at the display's pixel size and laid out before
        // drawing, so the drawing fills a bitmap of the same size.
        decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if target
        // does not exist there.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
