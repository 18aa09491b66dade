/*
 * Checks that Rotate moves the PlayerView into an overlay attached to the decor view and carries
 * the controls bar into it, pinned bottom centre, with landscape requested. It also checks that
 * the controls hide after 5 s and return on a tap, and that Up and Down switch channels. Back puts
 * both views back in their original column, with the controls last, and does not finish the
 * activity.
 */
package com.lanlenor.dotnetiptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.media3.ui.PlayerView;

import org.junit.Test;

public class FullscreenTest extends AppDriver {
    @Test public void rotateMovesThePlayerIntoAFullWindowOverlayAndBackRestoresThePage() {
        startLoaded();
        cards().get(0).performClick();
        PlayerView playerView = all(page(), PlayerView.class).get(0);
        ViewGroup column = (ViewGroup) playerView.getParent();
        // The controls bar is taken as the parent of the Next button, so the whole bar is tracked
        // when it moves.
        View controls = (View) find("Next ⏭").getParent();

        click("⛶ Rotate / Full screen");
        // The player's new parent is the overlay, and the overlay sits directly on the decor view.
        assertEquals(activity.getWindow().getDecorView(), playerView.getParent().getParent());
        assertEquals(playerView, controls.getParent());
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) controls.getLayoutParams()).gravity);
        assertTrue(controls.isShown());
        assertFalse(find("DEMONET IPTV").isShown());
        assertFalse(find("▣ Live TV").isShown());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // 5 s of looper time with no input is enough to hide the controls.
        idle(5_000);
        assertFalse(controls.isShown());
        playerView.performClick();
        assertTrue(controls.isShown());

        // From card 0, Up goes forward to card 1 (T Sports), and Down goes back to Somoy.
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(TestServer.url("/streams/tsports.m3u8"), playing());
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(TestServer.url("/streams/somoy.m3u8"), playing());

        key(KeyEvent.KEYCODE_BACK);
        assertEquals(column, playerView.getParent());
        assertEquals(column, controls.getParent());
        // The controls must return as the column's last child so they sit below the player again.
        assertEquals(column.getChildCount() - 1, column.indexOfChild(controls));
        assertTrue(find("DEMONET IPTV").isShown());
        assertTrue(find("▣ Live TV").isShown());
        assertTrue(controls.isShown());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        // Back is used up by leaving full screen, so the activity keeps running.
        assertFalse(activity.isFinishing());
    }
}
