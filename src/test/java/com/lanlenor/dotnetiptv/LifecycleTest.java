/*
 * Runs on TV qualifiers. Stopping the activity pauses playback. Coming back clears the player,
 * shows the grid again and fetches the playlist a second time. Destroying the activity detaches
 * the player from its view and releases it.
 */
package com.lanlenor.dotnetiptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import org.junit.Test;
import org.robolectric.annotation.Config;

@Config(qualifiers = "television")
public class LifecycleTest extends AppDriver {
    @Test public void stopPausesAndTheReturnClearsPlaybackLeavesTheTvPlayerAndReloads() {
        startLoaded();
        cards().get(2).performClick();
        ExoPlayer player = (ExoPlayer) player();
        waitFor(player::isPlaying);

        controller.pause().stop();
        assertFalse(player.getPlayWhenReady());
        assertFalse(player.isPlaying());

        controller.restart().resume();
        // Two fetches of /iptv.m3u8, the first load and the reload after restart, plus the status,
        // show that the reload has finished.
        waitFor(() -> TestServer.requests.stream().filter("/iptv.m3u8"::equals).count() == 2
                && status().getText().toString().equals("5 channels loaded"));
        assertEquals(0, player.getMediaItemCount());
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertTrue(cards().get(0).isShown());
        assertFalse(all(page(), PlayerView.class).get(0).isShown());

        // The view is captured before destroy so that its player link can be checked afterwards.
        PlayerView playerView = all(page(), PlayerView.class).get(0);
        controller.pause().stop().destroy();
        assertNull(playerView.getPlayer());
        assertTrue(player.isReleased());
    }
}
