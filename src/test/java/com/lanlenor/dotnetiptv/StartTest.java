/*
 * Checks that at launch the title, the transport and tab buttons, and the status view are shown
 * beneath a splash banner laid over the whole window, and that the banner goes away after five
 * seconds.
 */
package com.lanlenor.dotnetiptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import org.junit.Test;

public class StartTest extends AppDriver {
    @Test public void thePageShowsUnderTheStartupBannerForFiveSeconds() {
        start();
        for (String text : new String[]{"DEMONET IPTV", "⏮ Previous", "Next ⏭", "⛶ Rotate / Full screen",
                "▣ Live TV", "FTP Server", "FTP Server List"}) {
            assertTrue(text, find(text).isShown());
        }
        assertTrue(status().isShown());
        // The banner is found among all image views by the resource its drawable came from, since
        // it has no text to search for.
        ImageView banner = all(activity.getWindow().getDecorView(), ImageView.class).stream()
                .filter(v -> v.getDrawable() != null && shadowOf(v.getDrawable()).getCreatedFromResId() == R.drawable.splash_banner)
                .findFirst().orElseThrow();
        assertTrue(banner.isShown());
        // Its grandparent is the decor view, so the banner covers the whole window rather than
        // sitting inside the page layout.
        assertEquals(activity.getWindow().getDecorView(), banner.getParent().getParent());
        // At 4.9 s the banner is still up and at 5.1 s it is gone, which brackets the five-second
        // timeout.
        idle(4_900);
        assertTrue(banner.isShown());
        idle(200);
        assertFalse(banner.isShown());
        assertTrue(find("DEMONET IPTV").isShown());
    }
}
