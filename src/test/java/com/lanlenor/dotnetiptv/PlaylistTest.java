/*
 * Checks how the stub playlist becomes numbered cards and how a card's stream is resolved against
 * the playlist URL. A stream line counts only after an #EXTINF, the name is the text after the
 * last comma, and a missing name gives "Unknown channel". An HTTP error gives a status line and a
 * toast, and an empty playlist, fetched again after stop and start, leaves no cards.
 */
package com.lanlenor.dotnetiptv;

import static org.junit.Assert.assertEquals;

import androidx.media3.ui.PlayerView;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PlaylistTest extends AppDriver {
    @Test public void thePlaylistBecomesNumberedCardsWithStreamsResolvedAgainstItsUrl() {
        startLoaded();
        assertEquals("5 channels loaded", status().getText().toString());
        assertEquals(List.of("1 Somoy TV", "2 T Sports", "3 City Movies", "4 Metro Local", "5 [BD] Live Sports"), shownCards());
        cards().get(1).performClick();
        PlayerView player = all(page(), PlayerView.class).get(0);
        // A relative stream line is resolved against the playlist's URL on the test server.
        assertEquals(TestServer.url("/streams/tsports.m3u8"),
                player.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test public void namesComeAfterTheLastCommaAndStreamLinesNeedAnExtinf() {
        // "stray.m3u8" has no #EXTINF before it and is dropped. In "…,Cartoon, Max" only the text
        // after the last comma is kept, trimmed to "Max", even though commas appear in the tag
        // values. A bare #EXTINF:-1 gives "Unknown channel".
        TestServer.answer("/iptv.m3u8", 200, "#EXTM3U\nstray.m3u8\n#EXTINF:-1 tvg-name=\"A,B\" group-title=\"Kids\",Cartoon, Max\n"
                + "http://127.0.0.1:9/other.m3u8\n\n#EXTINF:-1\nplain.m3u8\n");
        startLoaded();
        assertEquals("2 channels loaded", status().getText().toString());
        assertEquals(List.of("1 Max", "2 Unknown channel"), shownCards());
    }

    @Test public void anHttpErrorOrAnEmptyPlaylistIsReported() {
        TestServer.answer("/iptv.m3u8", 404, "");
        start();
        waitFor(() -> status().getText().toString().startsWith("Playlist error"));
        assertEquals("Playlist error: HTTP 404", status().getText().toString());
        assertEquals("Check that your device is connected to the IPTV network.", ShadowToast.getTextOfLatestToast());

        TestServer.answer("/iptv.m3u8", 200, "#EXTM3U\n# nothing yet\n");
        // Stopping and starting again makes the app fetch the playlist anew, this time getting the
        // empty answer.
        controller.stop().start();
        waitFor(() -> status().getText().toString().equals("No channels found in playlist."));
        assertEquals(0, cards().size());
    }
}
