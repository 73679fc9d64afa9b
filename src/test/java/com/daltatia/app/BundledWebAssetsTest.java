/*
 * Unit tests for BundledWebAssets.path and BundledWebAssets.mime. path maps a request URL to a
 * bundled asset under web/ or to null, and mime picks a content type from the file extension.
 * Every path case uses one base address and one allow-list.
 */
package com.daltatia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Set;

import org.junit.Test;

public class BundledWebAssetsTest {
    private static final String BASE = "http://127.0.0.1:18847";
    /**
     * api/state is listed here yet is still refused below, so some server paths are rejected
     * whatever the list says.
     */
    private static final Set<String> ALLOWED = Set.of("favicon.ico", "index.html", "api/state", "app.js");

    private static String path(String url, String method) { return BundledWebAssets.path(url, BASE, method, ALLOWED); }

    @Test public void servesOnlyAllowListedSameOriginGets() {
        // The query string is ignored when matching, and the root path maps to index.html.
        assertEquals("web/favicon.ico", path(BASE + "/favicon.ico?v=2", "GET"));
        assertEquals("web/index.html", path(BASE + "/", "GET"));
        assertEquals("web/app.js", path("HTTP://127.0.0.1:18847/app.js", "GET"));
        assertNull(path(BASE + "/favicon.ico", "POST"));
        assertNull(path("https://127.0.0.1:18847/favicon.ico", "GET"));
        assertNull(path("http://127.0.0.1:18848/favicon.ico", "GET"));
        assertNull(path("http://10.0.0.1:18847/favicon.ico", "GET"));
        assertNull(path("http://u@127.0.0.1:18847/favicon.ico", "GET"));
        assertNull(path(BASE + "/other.png", "GET"));
        // A URL without a port matches a base that names port 80 explicitly.
        assertEquals("web/index.html", BundledWebAssets.path("http://127.0.0.1/", "http://127.0.0.1:80", "GET", ALLOWED));
    }

    @Test public void refusesTraversalEncodingAndServerOwnedPaths() {
        // Dot segments, percent-encoded names and a doubled slash are refused outright rather than
        // normalised, even where they would resolve to an allowed file.
        for (String p : new String[]{"/a/../favicon.ico", "/./favicon.ico", "/fav%69con.ico", "//favicon.ico", "/api/state"})
            assertNull(p, path(BASE + p, "GET"));
        // An empty base matches nothing.
        assertNull(BundledWebAssets.path(BASE + "/favicon.ico", "", "GET", ALLOWED));
    }

    @Test public void mimeFollowsTheExtension() {
        assertEquals("text/html", BundledWebAssets.mime("web/index.html"));
        assertEquals("application/javascript", BundledWebAssets.mime("web/app.js"));
        assertEquals("application/json", BundledWebAssets.mime("web/app.json"));
        assertEquals("image/x-icon", BundledWebAssets.mime("web/favicon.ico"));
        assertEquals("font/woff2", BundledWebAssets.mime("web/a.woff2"));
        // Unknown extensions fall back to text/plain.
        assertEquals("text/plain", BundledWebAssets.mime("web/readme"));
    }
}
