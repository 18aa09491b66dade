/*
 * Television tests of the full-screen player. A card opens the player with focus, hiding the cards
 * and tabs. Up, Channel Up and Media Next each step to the next channel, and their opposites step
 * back. A held Down moves only one channel. The first Back returns focus to the card and pauses,
 * and the second finishes the activity.
 */
package com.lanlenor.dotnetiptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;

import androidx.media3.ui.PlayerView;

import org.junit.Test;
import org.robolectric.annotation.Config;

@Config(qualifiers = "television")
public class TvTest extends AppDriver {
    @Test public void aCardOpensTheFullScreenPlayerWhereTheRemoteZapsAndBackReturns() {
        startLoaded();
        cards().get(0).performClick();
        PlayerView playerView = all(page(), PlayerView.class).get(0);
        assertTrue(playerView.isShown());
        assertTrue(playerView.hasFocus());
        assertFalse(cards().get(0).isShown());
        assertFalse(find("▣ Live TV").isShown());
        assertEquals(TestServer.url("/streams/somoy.m3u8"), playing());

        // Channel order after Somoy is tsports, movies, local; each of the three forward keys is
        // pressed once, stepping one channel each.
        String[] forward = {"tsports", "movies", "local"};
        int[] forwardKeys = {KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_MEDIA_NEXT};
        for (int i = 0; i < 3; i++) {
            key(forwardKeys[i]);
            assertEquals(TestServer.url("/streams/" + forward[i] + ".m3u8"), playing());
        }
        String[] back = {"movies", "tsports", "somoy"};
        int[] backKeys = {KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS};
        for (int i = 0; i < 3; i++) {
            key(backKeys[i]);
            assertEquals(TestServer.url("/streams/" + back[i] + ".m3u8"), playing());
        }

        // Three DOWN events with repeat counts 0, 1 and 2, then one UP, stand for a held key.
        long now = SystemClock.uptimeMillis();
        for (int repeat = 0; repeat < 3; repeat++) {
            activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, repeat));
        }
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN, 0));
        // From somoy, the first channel, one step down wraps to the last, live; three steps would
        // have landed on movies, so a held key zaps only once.
        assertEquals(TestServer.url("/streams/live.m3u8"), playing());

        // Back from the player shows the cards with the first one focused and stops playback
        // without closing the app; a second Back closes it.
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(cards().get(0).isShown());
        assertTrue(cards().get(0).isFocused());
        assertFalse(player().getPlayWhenReady());
        assertFalse(activity.isFinishing());
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }
}
