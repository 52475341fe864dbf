/*
 * Tests the web studio's WebViewClient and the UrlChecks rules it relies on. On the app host, a
 * packaged page is served from the studio/ assets, and an unknown path gets a 404 without going to
 * the network. URLs on other hosts get null, so the WebView loads them itself. Navigation to app
 * pages stays inside the WebView; other app-host paths, such as admin, are passed to an
 * ACTION_VIEW intent.
 */
package com.pellerio.gptimage2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import org.junit.Test;

public class StudioWebTest extends AppTest {
    @Test
    public void servesPackagedPagesThroughTheWebViewClient() throws Exception {
        start();
        signUp();
        click("网页工作室");
        click("资产中心");
        WebView web = null;
        for (View v : views(root())) if (v instanceof WebView) web = (WebView) v;
        // The asset center opens on the app host.
        assertEquals("https://studio.example/asset-center.html", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();

        // api.html is answered with 200, text/html and the exact bytes of studio/api.html.
        WebResourceResponse page = client.shouldInterceptRequest(web, request("https://studio.example/api.html"));
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        try (InputStream packaged = activity.getAssets().open("studio/api.html")) {
            assertArrayEquals(packaged.readAllBytes(), page.getData().readAllBytes());
        }
        // A missing asset on the app host returns 404.
        assertEquals(404, client.shouldInterceptRequest(web, request("https://studio.example/js/app.js")).getStatusCode());
        // A different host returns null, which leaves the load to the WebView.
        assertNull(client.shouldInterceptRequest(web, request("https://example.org/api.html")));

        assertFalse(client.shouldOverrideUrlLoading(web, request("https://studio.example/skill-market.html")));
        // Returning true stops the WebView from loading the admin path; the next line shows it
        // opened through an intent instead.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://studio.example/admin/")));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://studio.example/admin/", opened.getDataString());
    }

    @Test
    public void urlRules() {
        // The host is matched without regard to case, and an explicit port 443 is allowed. Plain
        // http, another port, user info, or a host that only starts with the app host's name are
        // refused.
        assertTrue(UrlChecks.isAppHostUrl("https://STUDIO.example:443/api.html"));
        assertFalse(UrlChecks.isAppHostUrl("http://studio.example/api.html"));
        assertFalse(UrlChecks.isAppHostUrl("https://studio.example:8443/api.html"));
        assertFalse(UrlChecks.isAppHostUrl("https://user@studio.example/api.html"));
        assertFalse(UrlChecks.isAppHostUrl("https://studio.example.org/api.html"));

        // Canvas paths are matched after resolving .. and repeated slashes and ignoring case; a
        // path with a space also counts as canvas, while "canvases" does not.
        assertTrue(UrlChecks.isCanvasPath("https://studio.example/a/../Canvas/"));
        assertTrue(UrlChecks.isCanvasPath("https://studio.example//canvas//static/canvas-list.html"));
        assertTrue(UrlChecks.isCanvasPath("https://studio.example/static/smart-canvas.html/"));
        assertTrue(UrlChecks.isCanvasPath("https://studio.example/bad path"));
        assertFalse(UrlChecks.isCanvasPath("https://studio.example/canvases"));

        // html pages and /apk count as web pages. Canvas pages, admin reached through .., the
        // listed prefixes and plain http do not.
        assertTrue(UrlChecks.isWebPage("https://studio.example/api.html"));
        assertTrue(UrlChecks.isWebPage("https://studio.example/apk"));
        assertFalse(UrlChecks.isWebPage("https://studio.example/canvas.html"));
        assertFalse(UrlChecks.isWebPage("https://studio.example/x/../admin"));
        for (String prefix : new String[] {"/walter-lab", "/admin/users", "/promoter", "/apk/client"})
            assertFalse(prefix, UrlChecks.isWebPage("https://studio.example" + prefix));
        assertFalse(UrlChecks.isWebPage("http://studio.example/api.html"));
    }

    /**
     * A bare GET request for the main frame, with no headers and no gesture, which is enough to
     * call the client's hooks directly.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
