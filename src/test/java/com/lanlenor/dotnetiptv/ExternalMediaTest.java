/*
 * Opens media links from the portal and checks that they play in the app's own player. The first
 * test serves a 30 s VOD HLS stream and checks the request headers sent for it. It also checks the
 * full-window landscape view, the tap-shown controls and volume steps, seeking by holding a D-pad
 * key, and the two-step Back. The second test passes a video MIME type through the
 * DownloadListener and waits for the fallback page loaded into the WebView with the portal as its
 * base URL.
 */
package com.lanlenor.dotnetiptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.sun.net.httpserver.Headers;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class ExternalMediaTest extends AppDriver {
    @Test public void aMediaLinkPlaysFullScreenWithItsOwnControlsAndBackReturnsToThePortal() {
        // 15 pieces of two 1 s segments give 30 s, with a discontinuity between pieces because the
        // same two segment files repeat. ENDLIST makes the stream finite, so it can be seeked, and
        // a 20 s seek stays inside it.
        StringBuilder longStream = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-PLAYLIST-TYPE:VOD\n");
        for (int i = 0; i < 15; i++) {
            longStream.append(i == 0 ? "" : "#EXT-X-DISCONTINUITY\n").append("#EXTINF:1.0,\n/streams/segment0.ts\n#EXTINF:1.0,\n/streams/segment1.ts\n");
        }
        TestServer.answer("/media/long.m3u8", 200, longStream.append("#EXT-X-ENDLIST\n").toString());
        startLoaded();
        click("FTP Server");
        String portal = web().getLastLoadedUrl();
        CookieManager.getInstance().setCookie(portal, "session=1");
        String link = TestServer.url("/media/long.m3u8");
        assertTrue(web().getWebViewClient().shouldOverrideUrlLoading(webView(), DownloadTest.navigation(link)));
        assertEquals(link, playing());
        Player player = player();
        // Waiting until the stream is seekable makes the later seek take effect instead of being
        // ignored.
        waitFor(() -> player.isPlaying() && player.isCurrentMediaItemSeekable());
        Headers sent = TestServer.headers.get("/media/long.m3u8");
        assertEquals(portal, sent.getFirst("Referer"));
        assertTrue(sent.getFirst("User-Agent").contains("Chrome/120.0.0.0"));
        // The portal's session cookie is not forwarded with the stream request.
        assertNull(sent.getFirst("Cookie"));
        assertFalse(webView().isShown());
        assertFalse(find("DEMONET IPTV").isShown());
        assertFalse(find("▣ Live TV").isShown());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

        // A tap on the player shows its controls, so the find calls below see them on screen.
        all(page(), PlayerView.class).get(0).performClick();
        // The reference is kept because this button's text changes between Pause, Play and the
        // seek preview.
        TextView playPause = find("⏸ Pause");
        click("⏸ Pause");
        assertFalse(player.getPlayWhenReady());
        click("▶ Play");
        assertTrue(player.getPlayWhenReady());
        assertEquals("⏸ Pause", playPause.getText().toString());
        // Each press moves volume by 0.1: 1.0 becomes 0.9, then 1.0, then stays at 1.0, so the
        // level is capped.
        click("− Volume");
        assertEquals(0.9f, player.getVolume(), 0.001f);
        click("+ Volume");
        click("+ Volume");
        assertEquals(1f, player.getVolume(), 0.001f);

        long start = player.getCurrentPosition();
        long now = SystemClock.uptimeMillis();
        // Holding the key down shows a preview that advances 10 s per step: 00:10 at once and
        // 00:20 after 450 ms. Only the up event commits it, so the position moves at least 20 000
        // ms.
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 0));
        assertEquals("⏩ 00:10", playPause.getText().toString());
        idle(450);
        assertEquals("⏩ 00:20", playPause.getText().toString());
        activity.dispatchKeyEvent(new KeyEvent(now, now + 450, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT, 0));
        assertEquals(player.isPlaying() ? "⏸ Pause" : "▶ Play", playPause.getText().toString());
        assertTrue(player.getCurrentPosition() >= start + 20_000);

        // The first Back only leaves full screen and keeps the same stream playing. The second
        // Back empties the player and shows the portal again.
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(find("DEMONET IPTV").isShown());
        assertTrue(find("− Volume").isShown());
        assertEquals(link, playing());
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(0, player.getMediaItemCount());
        assertTrue(webView().isShown());
        assertTrue(find("▣ Live TV").isShown());
        assertEquals(portal, web().getLastLoadedUrl());
    }

    @Test public void aPlayableMimeTypePlaysAndAPlayerErrorFallsBackToTheBrowserPlayer() {
        startLoaded();
        click("FTP Server");
        String portal = web().getLastLoadedUrl();
        String video = TestServer.url("/watch?v=1&t=2");
        web().getDownloadListener().onDownloadStart(video, "Page/1", "inline", "video/mp4", 0);
        assertEquals(video, playing());
        waitFor(() -> web().getLastLoadDataWithBaseURL() != null);
        ShadowWebView.LoadDataWithBaseURL page = web().getLastLoadDataWithBaseURL();
        assertEquals(portal, page.baseUrl);
        assertTrue(page.data.contains("src=\"" + TestServer.url("/watch?v=1&amp;t=2") + "\""));
        assertTrue(webView().isShown());
        assertEquals("Trying browser video playback", status().getText().toString());
    }
}
