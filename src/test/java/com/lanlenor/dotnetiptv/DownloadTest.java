/*
 * Checks that the portal WebView sends downloads to DownloadManager and that each enqueued
 * request's title, destination and headers match, read back through ShadowDownloadManager. A
 * download can come from a tapped link, a URL marked with download=1, or a DownloadListener
 * attachment. Links with an unsupported scheme get a toast and no request, and ordinary pages
 * return false so the WebView loads them. On SDK 28 the download is held until the storage
 * permission prompt is answered. navigation builds a tapped main-frame GET request, and
 * ExternalMediaTest reuses it.
 */
package com.lanlenor.dotnetiptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

public class DownloadTest extends AppDriver {
    /**
     * This is the User-Agent expected when the link handler sends the request. The
     * DownloadListener path passes its own User-Agent, which is used instead.
     */
    private static final String UA = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 Chrome/120 Mobile Safari/537.36";

    /**
     * The shadow records each enqueued request in order, so request(i) is the i-th download,
     * counted from 0.
     */
    private ShadowDownloadManager downloads() {
        return shadowOf(activity.getSystemService(DownloadManager.class));
    }

    private ShadowDownloadManager.ShadowRequest request(int index) {
        return shadowOf(downloads().getRequest(index));
    }

    /**
     * Models a user tapping a link in the top frame, so the request-based overload of
     * shouldOverrideUrlLoading can be called directly.
     */
    static WebResourceRequest navigation(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test public void downloadLinksAndAttachmentsGoToTheDownloadManagerWithThePagesHeaders() {
        startLoaded();
        click("FTP Server");
        // The portal page's URL is what the app must send as Referer.
        String portal = web().getLastLoadedUrl();
        String report = TestServer.url("/files/report.pdf");
        // The cookie is stored for the download's own URL, so the expected Cookie header comes
        // from CookieManager for that URL.
        CookieManager.getInstance().setCookie(report, "sid=42");

        assertTrue(web().getWebViewClient().shouldOverrideUrlLoading(webView(), navigation(report)));
        assertEquals(1, downloads().getRequestCount());
        assertEquals("report.pdf", request(0).getTitle().toString());
        assertTrue(request(0).getDestination().getPath().endsWith("/Download/report.pdf"));
        // List equality fixes the header order as well: User-Agent, then Referer, then Cookie.
        assertEquals(List.of(Pair.create("User-Agent", UA), Pair.create("Referer", portal), Pair.create("Cookie", "sid=42")),
                request(0).getRequestHeaders());
        assertEquals("ডাউনলোড শুরু হয়েছে। Downloads ফোল্ডারে পাবে: report.pdf", ShadowToast.getTextOfLatestToast());

        // The String overload is used here, and a query carrying download=1 counts as a download
        // even without a file name in the path.
        assertTrue(web().getWebViewClient().shouldOverrideUrlLoading(webView(), TestServer.url("/get?id=4&download=1")));
        assertEquals(2, downloads().getRequestCount());

        // The title comes from the quoted filename in the Content-Disposition header (written
        // "Attachment"), not from the path /get. The listener's own User-Agent is the first
        // header.
        web().getDownloadListener().onDownloadStart(TestServer.url("/get?id=5"), "Page/1", "Attachment; filename=\"notes.txt\"", "text/plain", 4);
        assertEquals(3, downloads().getRequestCount());
        assertEquals("notes.txt", request(2).getTitle().toString());
        assertEquals(Pair.create("User-Agent", "Page/1"), request(2).getRequestHeaders().get(0));

        // The ftp link is consumed (true) but nothing is enqueued: the count stays 3 and a toast
        // is shown instead.
        assertTrue(web().getWebViewClient().shouldOverrideUrlLoading(webView(), "ftp://127.0.0.1/files/archive.zip"));
        assertEquals(3, downloads().getRequestCount());
        assertEquals("এই লিংকটি সরাসরি ডাউনলোড করা যাচ্ছে না", ShadowToast.getTextOfLatestToast());
        // A plain directory page is not a download, so false lets the WebView navigate to it.
        assertFalse(web().getWebViewClient().shouldOverrideUrlLoading(webView(), TestServer.url("/movies/")));

        // A link to another host that has no cookies of its own gets none of the portal's.
        CookieManager.getInstance().setCookie(portal, "session=1");
        web().getWebViewClient().shouldOverrideUrlLoading(webView(), "http://localhost/files/other.zip");
        assertEquals(List.of(Pair.create("User-Agent", UA), Pair.create("Referer", portal)), request(3).getRequestHeaders());
    }

    /** Answers the permission prompt the way the system does. */
    private void answerStoragePrompt(int result) {
        // Robolectric records the permission request as a started activity. The result intent
        // names the permission and its result, as the system would.
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    /**
     * Runs on SDK 28, where the app is expected to ask for WRITE_EXTERNAL_STORAGE before it
     * enqueues anything.
     */
    @Config(sdk = 28)
    @Test public void onAndroid9ADownloadWaitsForTheStoragePermission() {
        startLoaded();
        click("FTP Server");
        web().getWebViewClient().shouldOverrideUrlLoading(webView(), TestServer.url("/files/a.zip"));
        assertEquals(0, downloads().getRequestCount());
        answerStoragePrompt(PackageManager.PERMISSION_DENIED);
        assertEquals("ফাইল ডাউনলোডের অনুমতি দেওয়া হয়নি", ShadowToast.getTextOfLatestToast());
        // A denied prompt drops the pending a.zip rather than keeping it.
        assertEquals(0, downloads().getRequestCount());

        web().getWebViewClient().shouldOverrideUrlLoading(webView(), TestServer.url("/files/b.zip"));
        // Granting in the shadow application as well makes later permission checks pass, not only
        // the prompt's reported result.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answerStoragePrompt(PackageManager.PERMISSION_GRANTED);
        assertEquals(1, downloads().getRequestCount());
        // Only the download requested after the denial, b.zip, is enqueued once permission is
        // granted.
        assertEquals("b.zip", request(0).getTitle().toString());
    }
}
