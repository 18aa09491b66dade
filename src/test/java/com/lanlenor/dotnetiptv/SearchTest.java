/*
 * Checks that the search field, shown and hidden by the ⌕ button, filters the channel cards by
 * name or group, and that hiding it clears the text and restores all five cards.
 */
package com.lanlenor.dotnetiptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.util.List;

import org.junit.Test;

public class SearchTest extends AppDriver {
    @Test public void typingFiltersByNameOrGroupAndHidingTheFieldBringsAllBack() {
        startLoaded();
        EditText field = all(page(), EditText.class).get(0);
        assertFalse(field.isShown());
        click("⌕");
        assertTrue(field.isShown());
        // Matching ignores case: "SPORTS" keeps "T Sports" and "Live Sports".
        field.setText("SPORTS");
        assertEquals(List.of("2 T Sports", "5 [BD] Live Sports"), shownCards());
        // "news" matches no card name here, so Somoy TV is kept through its group.
        field.setText("news");
        assertEquals(List.of("1 Somoy TV"), shownCards());
        click("⌕");
        assertFalse(field.isShown());
        assertEquals("", field.getText().toString());
        assertEquals(5, cards().size());
    }
}
