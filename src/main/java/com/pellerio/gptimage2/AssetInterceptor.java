/*
 * Serves files packaged under the app's "studio/" assets to a WebView when a request targets the
 * app host. The constructor loads the manifest once, and its "files" object lists the packaged
 * paths; interceptRequest strips the leading slash from the URL path, looks it up there, and
 * streams the matching asset with a MIME type chosen by file suffix. A null result leaves the
 * request unhandled. isPageRoute is a separate check against a fixed list of page paths.
 */
package com.pellerio.gptimage2;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

final class AssetInterceptor {
    private final Context context;
    private final JSONObject files;

    /**
     * Reads all of studio-manifest.json into memory in 8 KB chunks and decodes it as UTF-8; a
     * missing asset, malformed JSON or a missing "files" object makes construction throw.
     */
    AssetInterceptor(Context context) throws IOException, JSONException {
        this.context = context;
        JSONObject manifest;
        try (InputStream stream = context.getAssets().open("studio-manifest.json")) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = stream.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            manifest = new JSONObject(buffer.toString("UTF-8"));
        }
        files = manifest.getJSONObject("files");
    }

    /**
     * Compares the whole path exactly, so a null path or one with a trailing slash or a different
     * case returns false.
     */
    boolean isPageRoute(String path) {
        return path != null && Arrays.asList(
            "/purchase.html",
            "/personal-center.html",
            "/skill-market.html",
            "/asset-center.html",
            "/api.html",
            "/offline.html",
            "/audio-mobile.html"
        ).contains(path);
    }

    WebResourceResponse interceptRequest(String url) {
        if (!UrlChecks.isAppHostUrl(url)) {
            return null;
        }
        String path = Uri.parse(url).getPath();
        if (path == null) {
            return null;
        }
        // Removes only one leading slash, so "/app/main.js" becomes the manifest key
        // "app/main.js", which is opened as the asset "studio/app/main.js".
        String normalized = path.replaceFirst("^/", "");
        if (!files.has(normalized)) {
            // Unpackaged scripts, styles and pages are answered with 404 instead of going to the network.
            if (path.endsWith(".js") || path.endsWith(".css") || path.endsWith(".html")) {
                return new WebResourceResponse("text/plain", "utf-8", 404, "Not packaged",
                    Collections.singletonMap("Cache-Control", "no-store"), new ByteArrayInputStream(new byte[0]));
            }
            return null;
        }
        try {
            // The type is taken from the suffix, so "fonts/ui.woff2" gets "font/woff2" and any
            // unlisted suffix such as ".json" gets "application/octet-stream".
            String mime = normalized.endsWith(".html") ? "text/html"
                : normalized.endsWith(".js") ? "application/javascript"
                : normalized.endsWith(".css") ? "text/css"
                : normalized.endsWith(".svg") ? "image/svg+xml"
                : normalized.endsWith(".png") ? "image/png"
                : normalized.endsWith(".webp") ? "image/webp"
                : normalized.endsWith(".woff2") ? "font/woff2"
                : "application/octet-stream";
            AssetManager assets = context.getAssets();
            return new WebResourceResponse(mime, "utf-8", 200, "OK",
                Collections.singletonMap("Cache-Control", "no-store"), assets.open("studio/" + normalized));
        } catch (Exception error) {
            // If opening the asset fails, the request still gets an empty text/plain response and
            // is not passed on to the network.
            return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
        }
    }
}
