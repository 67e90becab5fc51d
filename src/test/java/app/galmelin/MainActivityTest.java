/*
 * Checks how MainActivity chooses between the live server and the bundled copy. Online starts open
 * SERVER_URL under a watchdog. A main-frame error or a missed deadline recreates the activity on
 * LOCAL_URL, and after that switch the process stays on the bundled copy. It also checks the
 * /_vpack/ byte-range route served by MainActivity's WebView client, and that malformed requests
 * to it return null.
 */
package app.galmelin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import com.getcapacitor.BridgeWebViewClient;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.Test;

public class MainActivityTest extends ShellTestCase {

    @Test
    public void onlineStartOpensServerUrlWithPluginAndPackHandler() throws Exception {
        online();
        start();
        assertEquals(SERVER_URL, openedUrl());
        // MainActivity installs its own WebView client in place of the bridge's; that client
        // serves the /_vpack/ route.
        assertNotEquals(BridgeWebViewClient.class, webView().getWebViewClient().getClass());
        // A successful plugin call shows GalmelinNative was registered before the bridge created
        // its plugins.
        JSONObject answer = call("getThermalStatus", "{}");
        assertTrue(answer.getBoolean("success"));
    }

    @Test
    public void offlineStartServesBundledCopy() throws Exception {
        start(); // Robolectric's default network has no INTERNET capability
        assertEquals(LOCAL_URL, openedUrl());
        offline();
        start();
        assertEquals(LOCAL_URL, openedUrl());
        assertTrue(body(request(LOCAL_URL + "/")).contains("Bundled copy"));
        assertNull(request(SERVER_URL + "/"));
        webView().getWebViewClient().onReceivedError(webView(), mainFrame(LOCAL_URL), null);
        assertEquals(LOCAL_URL, openedUrl()); // no errorPath in the stripped config
    }

    /** Runs the main looper past the watchdog's deadline. */
    static void pastDeadline() {
        // Advancing the main looper one millisecond past FALLBACK_MS fires the watchdog if it is
        // still pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.FALLBACK_MS + 1));
    }

    @Test
    public void errorPageRecreatesOnBundledCopyOncePerProcess() throws Exception {
        online();
        MainActivity first = start();
        WebView view = webView();
        // A main-frame error loads the config's errorPath page at the local address.
        view.getWebViewClient().onReceivedError(view, mainFrame(SERVER_URL), null);
        assertEquals(LOCAL_URL + "/offline.html", view.getUrl());
        // Once the error page has finished, the activity recreates itself; idling runs the posted
        // recreate, and the controller then holds the new instance.
        view.getWebViewClient().onPageFinished(view, view.getUrl());
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity bundled = controller.get();
        assertNotSame(first, bundled);
        assertEquals(LOCAL_URL, openedUrl());
        // Passing the deadline again must not recreate the bundled instance: the switch happens
        // once per process.
        pastDeadline();
        assertSame(bundled, controller.get());
    }

    @Test
    public void noServerPageInTimeRecreatesOnBundledCopy() {
        online();
        MainActivity first = start();
        pastDeadline();
        assertNotSame(first, controller.get());
        assertEquals(LOCAL_URL, openedUrl());
    }

    @Test
    public void serverPageInTimeKeepsLiveServer() {
        online();
        MainActivity first = start();
        // A finished server page before the deadline keeps the fallback from happening.
        webView().getWebViewClient().onPageFinished(webView(), SERVER_URL);
        pastDeadline();
        assertSame(first, controller.get());
        assertEquals(SERVER_URL, openedUrl());
    }

    @Test
    public void vpackServesTheAskedBytes() throws Exception {
        start();
        // The path gives the file, the start offset and the length: 10/5 asks for five bytes from
        // offset 10.
        WebResourceResponse pack = request(LOCAL_URL + "/_vpack/level0.bin/10/5");
        assertEquals(200, pack.getStatusCode());
        assertEquals("application/octet-stream", pack.getMimeType());
        assertEquals("*", pack.getResponseHeaders().get("Access-Control-Allow-Origin"));
        assertEquals("public, max-age=31536000, immutable", pack.getResponseHeaders().get("Cache-Control"));
        assertEquals("5", pack.getResponseHeaders().get("Content-Length"));
        assertArrayEquals(new byte[] {10, 11, 12, 13, 14}, pack.getData().readAllBytes());
    }

    @Test
    public void malformedVpackFallsThroughToBridge() {
        start();
        // Each case must be refused: a parent-directory name, an uppercase name, a non-numeric
        // offset, a zero length, a range the test expects to run past the end of level0.bin, and a
        // file that does not exist.
        for (String bad : new String[] {"../x.bin/0/1", "LEVEL0.bin/0/1", "level0.bin/x/1", "level0.bin/0/0",
                "level0.bin/250/10", "missing.bin/0/1"}) {
            assertNull(bad, request(LOCAL_URL + "/_vpack/" + bad));
        }
    }
}
