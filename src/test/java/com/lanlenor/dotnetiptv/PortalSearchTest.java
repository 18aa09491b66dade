/*
 * Runs on TV qualifiers. pageCalls reflects onto the object registered with the WebView as
 * LanlenorPortalInput and invokes a method the way page script would. A search request opens a
 * dialog filled with the page's query. Submitting runs a script in the page with the query as a
 * quoted string literal, and a blank query sends nothing. Once the page reports a focused text
 * field, D-pad keys go to the page as direction scripts.
 */
package com.lanlenor.dotnetiptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@Config(qualifiers = "television")
public class PortalSearchTest extends AppDriver {
    /** Calls the app's LanlenorPortalInput as the page's script does. */
    private void pageCalls(String method, Class<?> type, Object value) throws Exception {
        Object bridge = web().getJavascriptInterface("LanlenorPortalInput");
        // getMethod finds only public methods, and setAccessible lets the call go through even
        // when the bridge's own class is not public.
        Method call = bridge.getClass().getMethod(method, type);
        call.setAccessible(true);
        call.invoke(bridge, value);
    }

    @Test public void thePagesSearchOpensTheSearchDialogWhoseQueryIsTypedAndSubmittedInThePage() throws Exception {
        startLoaded();
        click("FTP Server");
        pageCalls("openNativeSearchDialog", String.class, "news");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Search", shadowOf(dialog).getTitle().toString());
        EditText input = all(dialog.getWindow().getDecorView(), EditText.class).get(0);
        assertEquals("news", input.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle(0) runs the tasks the click posted, so the script has been evaluated and the dialog
        // closed before the asserts.
        idle(0);
        assertTrue(web().getLastEvaluatedJavascript().startsWith("(function(){var q=\"news\";"));
        assertFalse(dialog.isShowing());

        // A null query still opens a fresh dialog, which the test fetches again.
        pageCalls("openNativeSearchDialog", String.class, null);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        input = all(dialog.getWindow().getDecorView(), EditText.class).get(0);
        input.setText("   ");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A whitespace-only query evaluates nothing, so the last script is still the one for
        // "news".
        assertTrue(web().getLastEvaluatedJavascript().startsWith("(function(){var q=\"news\";"));
        input.setText("say \"hi\"");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The quotes in the query are escaped with backslashes inside the script's string literal.
        assertTrue(web().getLastEvaluatedJavascript().startsWith("(function(){var q=\"say \\\"hi\\\"\";"));
        dialog.dismiss();
        idle(0);

        pageCalls("setTextFieldFocused", boolean.class, true);
        // With a page text field focused, D-pad down is sent to the page as the direction "down".
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(web().getLastEvaluatedJavascript().startsWith("(function(){var d=\"down\";"));
    }
}
