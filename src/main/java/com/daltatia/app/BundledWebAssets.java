package com.daltatia.app;

import java.net.URI;
import java.util.Set;

/**
 * Rules for serving the offline web shell from the APK without ever
 * intercepting real API traffic or the mutable runtime WebView data.
 */
public final class BundledWebAssets {
    private BundledWebAssets() {}

    /** Maps a same-origin GET to an already-allowlisted bundled asset. */
    public static String path(String url, String appBase, String method, Set<String> allowed) {
        if (!"GET".equals(method) || url == null || appBase == null || appBase.isEmpty()) return null;
        try {
            URI request = new URI(url);
            URI base = new URI(appBase);
            if (request.getUserInfo() != null || base.getHost() == null || request.getHost() == null) return null;
            String scheme = request.getScheme();
            if (!("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) return null;
            if (!scheme.equalsIgnoreCase(base.getScheme()) || !request.getHost().equalsIgnoreCase(base.getHost())
                    || port(request) != port(base)) return null;

            String requestPath = request.getRawPath();
            if (requestPath == null || requestPath.isEmpty() || "/".equals(requestPath)) requestPath = "/index.html";
            if (!requestPath.startsWith("/") || requestPath.contains("%") || requestPath.contains("\\")
                    || requestPath.contains("//") || requestPath.indexOf(0) >= 0) return null;
            for (String segment : requestPath.split("/")) if (".".equals(segment) || "..".equals(segment)) return null;
            String relative = requestPath.substring(1);
            // Application routes and app-owned mutable data always go to the server.
            if (relative.equals("seed.json") || relative.startsWith("api/") || relative.startsWith("data/")
                    || relative.startsWith("backups/") || !allowed.contains(relative)) return null;
            return "web/" + relative;
        } catch (Exception e) {
            return null;
        }
    }

    private static int port(URI uri) {
        if (uri.getPort() >= 0) return uri.getPort();
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    public static String mime(String path) {
        if (path.endsWith(".html")) return "text/html";
        if (path.endsWith(".js")) return "application/javascript";
        if (path.endsWith(".css")) return "text/css";
        if (path.endsWith(".json")) return "application/json";
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".jpg") || path.endsWith(".jpeg")) return "image/jpeg";
        if (path.endsWith(".ico")) return "image/x-icon";
        if (path.endsWith(".svg")) return "image/svg+xml";
        if (path.endsWith(".woff")) return "font/woff";
        if (path.endsWith(".woff2")) return "font/woff2";
        return "text/plain";
    }
}
