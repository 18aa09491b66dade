/*
 * Calls the WebChromeClient's custom-view callbacks the way a page's full-screen video would. The
 * shown view is attached to the decor view, the WebView is hidden and sensor landscape is
 * requested. A second view while one is shown is refused through its own callback. D-pad keys
 * become scripts that run in the page. Back or the page's own hide call removes the view, calls
 * its callback once and restores the saved orientation. A repeated hide changes nothing.
 */
package com.lanlenor.dotnetiptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class PageVideoTest extends AppDriver {
    @Test public void aPageVideoCoversTheWindowTakesTheRemoteAndLeavesOnBackOrWhenThePageEndsIt() {
        startLoaded();
        click("FTP Server");
        WebChromeClient chrome = web().getWebChromeClient();
        // The starting orientation is saved so that both ways of leaving can be checked against
        // it.
        int orientation = activity.getRequestedOrientation();
        View video = new FrameLayout(activity);
        // Counts calls of the first view's callback, which should happen once for each time the
        // view is left.
        AtomicInteger hidden = new AtomicInteger();
        chrome.onShowCustomView(video, hidden::incrementAndGet);
        assertEquals(activity.getWindow().getDecorView(), video.getParent());
        assertFalse(webView().isShown());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

        View second = new FrameLayout(activity);
        AtomicInteger refused = new AtomicInteger();
        // The second view's callback is called at once and the view is never attached.
        chrome.onShowCustomView(second, refused::incrementAndGet);
        assertEquals(1, refused.get());
        assertNull(second.getParent());

        long now = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 0));
        // The left key seeks by -1 times 10 s, applied to the video's currentTime in the page.
        assertTrue(web().getLastEvaluatedJavascript().contains("v.currentTime+(-1)*10"));
        // The key is released first so the following centre press is handled on its own.
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT, 0));
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(web().getLastEvaluatedJavascript().contains("if(v.paused){var p=v.play()"));

        key(KeyEvent.KEYCODE_BACK);
        assertNull(video.getParent());
        assertEquals(1, hidden.get());
        assertTrue(webView().isShown());
        assertEquals(orientation, activity.getRequestedOrientation());
        assertFalse(activity.isFinishing());

        chrome.onShowCustomView(video, hidden::incrementAndGet);
        chrome.onHideCustomView();
        // The second onHideCustomView finds nothing shown, so the count stays at 2.
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertEquals(2, hidden.get());
        assertTrue(webView().isShown());
        assertEquals(orientation, activity.getRequestedOrientation());
    }
}
