/*
 * A TextWatcher records every status text in order, because short states such as buffering can
 * pass between two looper steps. The tests cover a card tap leading through preparing, buffering
 * and playing to the end, and a 404 stream ending in an error status that names the error code.
 * Previous and Next wrap around the five channels, and zapping without a playlist only shows a
 * toast.
 */
package com.lanlenor.dotnetiptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Editable;
import android.text.TextWatcher;

import androidx.media3.common.Player;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PlaybackTest extends AppDriver {
    @Test public void tappingACardPlaysItsStreamAndTheStatusFollowsThePlayer() {
        startLoaded();
        List<String> shown = new ArrayList<>();
        status().addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { shown.add(s.toString()); }
        });
        cards().get(0).performClick();
        // The first status change after the tap is the Preparing text with the channel name.
        assertEquals("Preparing: Somoy TV", shown.get(0));
        assertEquals(TestServer.url("/streams/somoy.m3u8"), playing());
        Player player = player();
        waitFor(() -> player.getPlaybackState() == Player.STATE_ENDED);
        // The message is the full recorded list, so a failure shows the sequence that was actually
        // seen.
        assertTrue(shown.toString(), shown.contains("Buffering stream…") && shown.contains("Playing"));
        assertEquals("Stream ended", status().getText().toString());
        // A request for the second segment shows that playback went past the first one.
        assertTrue(TestServer.requests.contains("/streams/segment1.ts"));
    }

    @Test public void aStreamTheServerRefusesEndsInAPlaybackError() {
        TestServer.answer("/streams/tsports.m3u8", 404, "");
        startLoaded();
        cards().get(1).performClick();
        waitFor(() -> status().getText().toString().startsWith("Playback error: "));
        // The status is built as "Playback error: ", then the error code name, then " — " and a
        // message.
        assertTrue(status().getText().toString().startsWith("Playback error: ERROR_CODE_IO_BAD_HTTP_STATUS — "));
    }

    @Test public void previousAndNextWrapAroundTheList() {
        startLoaded();
        // With nothing playing, Next starts channel 0 (Somoy). Previous from 0 wraps to the last
        // channel, live. Next from there wraps back to 0 and then goes on to 1.
        click("Next ⏭");
        assertEquals(TestServer.url("/streams/somoy.m3u8"), playing());
        click("⏮ Previous");
        assertEquals(TestServer.url("/streams/live.m3u8"), playing());
        click("Next ⏭");
        assertEquals(TestServer.url("/streams/somoy.m3u8"), playing());
        click("Next ⏭");
        assertEquals(TestServer.url("/streams/tsports.m3u8"), playing());
    }

    @Test public void zappingBeforeAnyChannelHasLoadedOnlySaysSo() {
        TestServer.answer("/iptv.m3u8", 404, "");
        start();
        waitFor(() -> status().getText().toString().startsWith("Playlist error"));
        // The playlist failed, so there are no channels: zapping shows a toast and the player
        // stays empty.
        click("⏮ Previous");
        assertEquals("No channels loaded yet.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, player().getMediaItemCount());
    }
}
