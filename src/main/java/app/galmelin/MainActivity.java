package app.galmelin;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;

/**
 * Galmelin Android shell. Opens the configured server when the device has
 * internet at launch. With no network at launch, or when the server gives
 * no page within FALLBACK_MS (or lands on the bridge's error page), the
 * activity reopens with the server url stripped from the config, so the
 * bundled copy in assets/public is served instead (offline tours).
 *
 * A snapshot boot guard reverts a staged updater snapshot that is missing
 * its index.html or has failed two starts in a row.
 */
public class MainActivity extends BridgeActivity {

    /**
     * Set only by offlineStart() once it has swapped in a config without the server url. It stays
     * false on the online path, which is what arms the watchdog.
     */
    private boolean bundled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(GalmelinNativePlugin.class); // before super.onCreate(): the bridge is built there
        offlineStart();                     // BEFORE super: swaps in a config without the server url when offline
        checkSnapshotBootGuard();           // revert a snapshot that failed 2 starts in a row
        super.onCreate(savedInstanceState);
        // setWebViewClient() replaces the client the bridge installed, so this must run after
        // super.onCreate(). Before that, the bridge field is still null.
        installVerwallPackClient();         // must come after super.onCreate() so the bridge exists; attaches the /_vpack/ handler
        if (!bundled) armWatchdog();        // online path only: verify the live host answers
    }

    /** Replace the bridge's WebViewClient with one that serves /_vpack/*
     *  requests from assets/public/verwall_pack/<file> and hands every
     *  other request to the stock Capacitor client. */
    private void installVerwallPackClient() {
        if (bridge == null) return;
        bridge.setWebViewClient(new com.getcapacitor.BridgeWebViewClient(bridge) {
            @Override
            public android.webkit.WebResourceResponse shouldInterceptRequest(
                android.webkit.WebView view, android.webkit.WebResourceRequest request) {
                android.webkit.WebResourceResponse resp = serveVerwallPack(request);
                if (resp != null) return resp;
                return super.shouldInterceptRequest(view, request);
            }
        });
    }

    /* Serve /_vpack/<name>/<offset>/<len> from the bundled assets as a
     * cacheable octet-stream response. <len> is capped at 32 MB to bound
     * memory use. Any malformed request, out-of-range slice or read failure
     * returns null so the request falls through to the normal WebView path. */
    private android.webkit.WebResourceResponse serveVerwallPack(
        android.webkit.WebResourceRequest request) {
        if (request == null) return null;
        android.net.Uri uri = request.getUrl();
        if (uri == null) return null;
        String path = uri.getPath();                 // e.g. /_vpack/level0.bin/123/456
        if (path == null || !path.startsWith("/_vpack/")) return null;
        // String.split() drops trailing empty strings, so a trailing slash still yields five
        // parts. An empty segment anywhere else changes the count or fails the checks below.
        String[] parts = path.split("/");
        // ["", "_vpack", "<name>", "<off>", "<len>"]
        if (parts.length != 5) return null;
        String name = parts[2];
        // Only lowercase letters, digits and underscores before ".bin" are allowed, so no '/' or
        // ".." can reach the openFd() path.
        if (!name.matches("[a-z0-9_]+\\.bin")) return null; // safety
        long off;
        int len;
        try {
            off = Long.parseLong(parts[3]);
            len = Integer.parseInt(parts[4]);
        } catch (NumberFormatException e) { return null; }
        // The cap is 32 * 1024 * 1024 = 33554432 bytes. The whole slice is buffered in memory
        // before it is returned.
        if (off < 0 || len <= 0 || len > 32 * 1024 * 1024) return null;
        try (android.content.res.AssetFileDescriptor afd = getAssets().openFd("public/verwall_pack/" + name);
             java.io.FileInputStream fis = new java.io.FileInputStream(afd.getFileDescriptor())) {
            // The descriptor can point into the APK, so file offsets start at getStartOffset(),
            // not 0. For example, start 1000 plus off 123 gives a read position of 1123.
            long start = afd.getStartOffset();
            long declaredLen = afd.getLength();
            // A negative length is AssetFileDescriptor.UNKNOWN_LENGTH, which skips this bound. A
            // slice past the end then shows up as a short read below.
            if (declaredLen >= 0 && off + len > declaredLen) return null;
            byte[] buf = new byte[len];
            java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(buf);
            java.nio.channels.FileChannel ch = fis.getChannel();
            long pos = start + off;
            // A positional read can return fewer bytes than asked for, so it loops until the
            // buffer is full. A return of -1 means end of file.
            while (bb.hasRemaining()) {
                int r = ch.read(bb, pos);
                if (r < 0) break;
                pos += r;
            }
            // A partial slice is never served. The request falls through instead.
            if (bb.hasRemaining()) return null;
            java.util.Map<String,String> headers = new java.util.HashMap<>();
            headers.put("Access-Control-Allow-Origin", "*");
            // A given name/offset/len URL is cached as if its bytes never change.
            headers.put("Cache-Control", "public, max-age=31536000, immutable");
            headers.put("Content-Length", String.valueOf(len));
            return new android.webkit.WebResourceResponse(
                "application/octet-stream", null, 200, "OK", headers,
                new java.io.ByteArrayInputStream(buf));
        } catch (Exception e) {
            android.util.Log.w("GalmelinVerwall", "vpack read failed for " + path, e);
            return null;
        }
    }

    /**
     * Safety net for a broken updater snapshot: if the staged snapshot has
     * no index.html, or has failed two starts in a row, the snapshot path is
     * dropped and the user lands on the built-in bundle. The strike counter
     * is reset by GalmelinNativePlugin.bootOk().
     */
    private void checkSnapshotBootGuard() {
        try {
            android.content.SharedPreferences cap = getSharedPreferences("CapWebViewSettings", MODE_PRIVATE);
            String snap = cap.getString("serverBasePath", null);
            // Without a staged snapshot the strike counter is left untouched.
            if (snap == null || snap.isEmpty()) return;
            android.content.SharedPreferences guard = getSharedPreferences("GalmelinBootGuard", MODE_PRIVATE);
            // A snapshot without its index.html would only show a blank
            // screen, so it is reverted at once instead of after two starts.
            if (!new java.io.File(snap, "index.html").exists()) {
                cap.edit().remove("serverBasePath").apply();
                guard.edit().putInt("strikes", 0).apply();
                android.util.Log.w("Galmelin", "snapshot missing index.html; reverting to built-in bundle");
                return;
            }
            // Each start with a snapshot adds a strike, and bootOk() resets it to 0. Unarmed, the
            // counter goes 0→1 and then 1→2, and the third start without bootOk() reverts. Armed
            // (starting at 1), the second start reverts.
            int strikes = guard.getInt("strikes", 0);
            if (strikes >= 2) {
                cap.edit().remove("serverBasePath").apply();
                guard.edit().putInt("strikes", 0).apply();
                android.util.Log.w("Galmelin", "snapshot failed 2 starts; reverting to built-in bundle");
            } else {
                guard.edit().putInt("strikes", strikes + 1).apply();
            }
        } catch (Exception e) {
            // If the guard itself fails, the snapshot path stays as it is.
            android.util.Log.w("Galmelin", "snapshot boot guard check failed", e);
        }
    }

    static final long FALLBACK_MS = 7000; // give the live host this long to answer before the bundled copy takes over

    private boolean pageOk = false;   // bridge has navigated to the live host
    /**
     * This is static because recreate() builds a new activity instance in the same process. A new
     * process starts with it false, so the next cold launch tries the live host again.
     */
    private static boolean forceBundled = false; // set process-wide (survives recreate) when live fails

    /**
     * Live host listener + a hard deadline: a page on the server's host
     * marks the start as good; landing on the bridge's error url, or no
     * page from the host within FALLBACK_MS, falls back to the bundled copy.
     */
    private void armWatchdog() {
        String serverUrl = bridge.getServerUrl();
        if (serverUrl == null) return; // no remote host configured
        final String host = android.net.Uri.parse(serverUrl).getHost();
        bridge.addWebViewListener(new com.getcapacitor.WebViewListener() {
            @Override public void onPageCommitVisible(android.webkit.WebView view, String url) { seen(url); }
            @Override public void onPageLoaded(android.webkit.WebView view) { seen(view.getUrl()); }
            private void seen(String url) {
                if (url == null) return;
                // Any page whose host matches the server's host counts, whatever its path. Host
                // comparison ignores case.
                if (host != null && host.equalsIgnoreCase(android.net.Uri.parse(url).getHost())) {
                    pageOk = true;
                } else if (url.equals(bridge.getErrorUrl())) {
                    // recreate() is posted to the UI thread. fallBack() ignores any repeat calls.
                    runOnUiThread(() -> fallBack("the server's page failed"));
                }
            }
        });
        // The deadline runs once. If a host page has been seen by then, or the activity is
        // finishing, it does nothing.
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
            if (!pageOk && !isFinishing()) fallBack("no answer from the server in " + (FALLBACK_MS / 1000) + " s");
        }, FALLBACK_MS);
    }

    private void fallBack(String why) {
        // Without this flag, a bundled start that reached the error page again would recreate
        // forever.
        if (forceBundled) return; // already fell back in this process; don't loop
        android.util.Log.i("Galmelin", why + ": opening the bundled copy (offline tours)");
        forceBundled = true;      // remember for this process so recreate() doesn't retry live
        recreate();               // offlineStart() strips the url on the next onCreate
    }

    /**
     * Read capacitor.config.json from assets and, when there is no internet
     * at launch or a fallback was forced, hand the bridge a config whose
     * server block has no `url`, `errorPath` or `cleartext`, so the bundled
     * copy in assets/public is served. Any failure keeps the configured
     * server.
     */
    private void offlineStart() {
        try {
            // A forced fallback wins over the network check, so recreate() always lands on the
            // bundled copy.
            if (!forceBundled && hasInternet()) return;
            org.json.JSONObject root;
            try (java.io.InputStream in = getAssets().open("capacitor.config.json")) {
                root = new org.json.JSONObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
            }
            org.json.JSONObject server = root.optJSONObject("server");
            // With no server url there is nothing to strip. bundled stays false and the stock
            // config is used.
            if (server == null || !server.has("url")) return; // nothing to strip
            server.remove("url");
            server.remove("errorPath");
            server.remove("cleartext");
            config = new CapConfig(getAssets(), root); // picked up by super.onCreate() when it builds the bridge
            bundled = true;
            android.util.Log.i("Galmelin", (forceBundled ? "the server gave no page" : "no network at launch") + ": opening the bundled copy (offline tours)");
        } catch (Exception e) {
            android.util.Log.w("Galmelin", "offline start check failed, using the configured server", e);
        }
    }

    /**
     * There is an active network and it has the INTERNET capability.
     * Deliberately not NET_CAPABILITY_VALIDATED.
     */
    private boolean hasInternet() {
        android.net.ConnectivityManager cm =
            (android.net.ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Here "can't tell" counts as online. The watchdog is what catches a dead host.
        if (cm == null) return true; // can't tell: keep the configured server
        android.net.Network network = cm.getActiveNetwork();
        if (network == null) return false;
        android.net.NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        // A network that claims internet but cannot reach the host still counts as online. The
        // FALLBACK_MS deadline covers that case.
        return caps != null && caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /*
     * Volume-key routing: the plugin gets the key first; when capture is on
     * it consumes the key, so the system volume handling never sees it.
     */
    @Override
    public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        // The plugin decides first. When it returns true, the event never reaches the activity's
        // default key handling.
        if (GalmelinNativePlugin.handleKey(event)) return true;
        return super.dispatchKeyEvent(event);
    }
}
