/*
 * logo and nameInLogo take children 2 and 0 of a card's first child, its logo frame. Card 0 uses a
 * bundled drawable, card 2 loads its logo from the server, and card 3 has none, so its name stays
 * visible. A logo answered with 404 also leaves the name. Column count is 4 by default and 5 with
 * the television qualifier.
 */
package com.lanlenor.dotnetiptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class GridTest extends AppDriver {
    private static ImageView logo(View card) {
        return (ImageView) ((ViewGroup) ((ViewGroup) card).getChildAt(0)).getChildAt(2);
    }

    private static View nameInLogo(View card) {
        return ((ViewGroup) ((ViewGroup) card).getChildAt(0)).getChildAt(0);
    }

    @Test public void cardsShowABundledLogoTheTvgLogoOrTheName() {
        startLoaded();
        // Card 2's logo is fetched asynchronously, so the test waits for its drawable before
        // checking anything.
        waitFor(() -> logo(cards().get(2)).getDrawable() != null);
        // getCreatedFromResId shows that the drawable came from the bundled resource, not from a
        // download.
        assertEquals(R.drawable.somoy_tv, shadowOf(logo(cards().get(0)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, nameInLogo(cards().get(0)).getVisibility());
        assertEquals(View.GONE, nameInLogo(cards().get(2)).getVisibility());
        assertTrue(TestServer.requests.contains("/logos/movies.png"));
        assertNull(logo(cards().get(3)).getDrawable());
        assertTrue(nameInLogo(cards().get(3)).isShown());
        assertEquals(4, all(page(), GridLayout.class).get(0).getColumnCount());
        // A positive width shows that a layout pass has sized the cards.
        assertTrue(cards().get(0).getWidth() > 0);
    }

    @Test public void aLogoThatFailsToLoadLeavesTheName() {
        TestServer.answer("/logos/movies.png", 404, "");
        startLoaded();
        waitFor(() -> TestServer.requests.contains("/logos/movies.png"));
        // The request can be logged before its failed answer is handled, so 100 ms more lets the
        // app react.
        idle(100);
        assertNull(logo(cards().get(2)).getDrawable());
        assertTrue(nameInLogo(cards().get(2)).isShown());
    }

    @Config(qualifiers = "television")
    @Test public void theTvGridHasFiveColumns() {
        startLoaded();
        assertEquals(5, all(page(), GridLayout.class).get(0).getColumnCount());
    }
}
