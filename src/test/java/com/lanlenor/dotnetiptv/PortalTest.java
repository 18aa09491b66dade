/*
 * Robolectric tests of the portal pages that the tab row opens. The first test checks that opening
 * a page hides the channel cards and the player and leaves the player with no media items. It also
 * checks that finishing a load evaluates the fullscreen script, and that the Live TV tab or Back
 * brings the cards back. The second test runs on the television qualifier with the PageKeys
 * shadow. It checks that three scripts run after load, in order, and that D-pad keys reach the
 * page. It also checks that Back first walks the page's history, then returns to the cards without
 * finishing the activity.
 */
package com.lanlenor.dotnetiptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.shadows.ShadowWebView;

public class PortalTest extends AppDriver {
    /** The page's side of the WebView: it takes focus as a view does and records the keys and scripts that reach it. */
    @Implements(WebView.class)
    public static class PageKeys extends ShadowWebView {
        /**
         * Static so the test can read them without reaching the shadow instance; earlier calls
         * land here too, so the test clears each list just before the part it checks.
         */
        static final List<Integer> keys = new ArrayList<>();
        static final List<String> scripts = new ArrayList<>();
        /**
         * The real WebView behind this shadow, needed to call ViewGroup's own focus code on it.
         */
        @RealObject WebView realWebView;

        @ForType(ViewGroup.class)
        interface Focus {
            @Direct boolean requestFocus(int direction, Rect previouslyFocusedRect);
        }

        @Implementation protected boolean requestFocus(int direction, Rect previouslyFocusedRect) {
            return reflector(Focus.class, realWebView).requestFocus(direction, previouslyFocusedRect);
        }

        /**
         * ArrayList.add always returns true, so every key reports as handled by the page.
         */
        @Implementation protected boolean dispatchKeyEvent(KeyEvent event) {
            return keys.add(event.getKeyCode());
        }

        /**
         * Records the script, then hands on to ShadowWebView so its own record of evaluated
         * JavaScript still holds.
         */
        @Override @Implementation protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    @Test public void theTabsShowTheirPagesStopLiveTvAndBackReturnsToIt() {
        startLoaded();
        cards().get(0).performClick();
        click("FTP Server");
        assertTrue(webView().isShown());
        assertFalse(cards().get(0).isShown());
        assertFalse(all(page(), PlayerView.class).get(0).isShown());
        assertTrue(web().getLastLoadedUrl().endsWith("/dashboard.php?session=YOUR_SESSION_TOKEN"));
        // Opening a page leaves the player with no media items, though a card had started a
        // channel just before.
        assertEquals(0, player().getMediaItemCount());
        // Robolectric loads no page, so the test calls onPageFinished itself to run the after-load
        // scripts.
        web().getWebViewClient().onPageFinished(webView(), web().getLastLoadedUrl());
        assertTrue(web().getLastEvaluatedJavascript().contains("__lanlenorAutoVideoFullscreen"));

        click("FTP Server List");
        assertTrue(web().getLastLoadedUrl().endsWith("/server-list/"));
        click("▣ Live TV");
        assertTrue(cards().get(0).isShown());
        assertFalse(webView().isShown());

        click("FTP Server");
        // With no page history, Back goes straight to the cards.
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(cards().get(0).isShown());
        assertFalse(webView().isShown());
    }

    @Config(qualifiers = "television", shadows = PageKeys.class)
    @Test public void onTvPagesGetTheFocusScriptsTheRemoteGoesToThePageAndBackWalksItsHistory() {
        startLoaded();
        click("FTP Server List");
        WebView page = webView();
        PageKeys.scripts.clear();
        web().getWebViewClient().onPageFinished(page, web().getLastLoadedUrl());
        // Exactly three scripts, in this order: the fullscreen hook, the TV focus helper, then the
        // one that reports text field focus to the app.
        assertEquals(3, PageKeys.scripts.size());
        assertTrue(PageKeys.scripts.get(0).contains("__lanlenorAutoVideoFullscreen"));
        assertTrue(PageKeys.scripts.get(1).contains("__lanlenorTvFocusInstalled"));
        assertTrue(PageKeys.scripts.get(2).contains("LanlenorPortalInput.setTextFieldFocused"));

        PageKeys.keys.clear();
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        // Every event that reaches the page is recorded, so each press appears twice, once per
        // event that key() delivers.
        assertEquals(List.of(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER), PageKeys.keys);

        // While the page has history, Back calls goBack once and the page stays shown.
        web().setCanGoBack(true);
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(1, web().getGoBackInvocations());
        assertTrue(page.isShown());
        web().setCanGoBack(false);
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(cards().get(0).isShown());
        assertFalse(page.isShown());
        // Leaving the page with Back must not close the app.
        assertFalse(activity.isFinishing());
    }
}
