package com.lanlenor.dotnetiptv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the real MainActivity against TestServer and drives it as a user does: views are found
 * by their text in the window, and time passes on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppDriver {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before public void resetServer() {
        TestServer.reset();
    }

    @After public void closeActivity() {
        if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
    }

    protected void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Starts the app and waits for the stub playlist's channels. */
    protected void startLoaded() {
        start();
        waitFor(() -> status().getText().toString().endsWith("channels loaded"));
    }

    protected ViewGroup page() {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The status line under the header. */
    protected TextView status() {
        return (TextView) page().getChildAt(1);
    }

    protected static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(all(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /** The view in the window with exactly this text, one on screen first. */
    protected TextView find(String text) {
        TextView hidden = null;
        for (TextView view : all(activity.getWindow().getDecorView(), TextView.class)) {
            if (text.contentEquals(view.getText())) {
                if (view.isShown()) return view;
                if (hidden == null) hidden = view;
            }
        }
        if (hidden == null) throw new AssertionError("Nothing shows \"" + text + "\"");
        return hidden;
    }

    protected WebView webView() {
        return all(page(), WebView.class).get(0);
    }

    protected ShadowWebView web() {
        return shadowOf(webView());
    }

    protected void click(String text) {
        assertTrue(text, find(text).isShown());
        assertTrue(find(text).performClick());
    }

    /** The channel cards of the grid, in order. */
    protected List<View> cards() {
        List<View> cards = new ArrayList<>();
        for (android.widget.GridLayout grid : all(page(), android.widget.GridLayout.class)) {
            for (int i = 0; i < grid.getChildCount(); i++) cards.add(grid.getChildAt(i));
        }
        return cards;
    }

    /** Each card as its number badge and the name under its logo, e.g. "1 Somoy TV". */
    protected List<String> shownCards() {
        List<String> shown = new ArrayList<>();
        for (View card : cards()) {
            LinearLayout column = (LinearLayout) card;
            shown.add(((TextView) ((ViewGroup) column.getChildAt(0)).getChildAt(1)).getText() + " "
                    + ((TextView) column.getChildAt(1)).getText());
        }
        return shown;
    }

    protected Player player() {
        return all(activity.getWindow().getDecorView(), PlayerView.class).get(0).getPlayer();
    }

    /** The URI of the stream in the player, or null when it holds none. */
    protected String playing() {
        MediaItem item = player().getCurrentMediaItem();
        return item == null ? null : item.localConfiguration.uri.toString();
    }

    /** Presses and releases a key through the activity, as a remote does. */
    protected void key(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    protected static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper, for up to 10 s of real time, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
