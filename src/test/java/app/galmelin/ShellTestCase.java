/*
 * Shared Robolectric setup. start() takes MainActivity through the launch lifecycle and keeps its
 * controller, and the helpers use that activity's WebView to read the loaded URL, post bridge
 * calls, read what was sent back and ask the WebView client for responses. online() and offline()
 * set the fake connectivity and must run before start() to affect it. The test runs on the main
 * thread, so the bridge's runOnUiThread work finishes before call() returns.
 */
package app.galmelin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import com.getcapacitor.Bridge;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Starts MainActivity as the launcher does and talks to it as the web page does. */
@RunWith(RobolectricTestRunner.class)
public abstract class ShellTestCase {
    /**
     * The live server address that the online tests expect the config to open.
     */
    static final String SERVER_URL = "http://127.0.0.1:8100";
    /**
     * The bridge's local address for the bundled web files.
     */
    static final String LOCAL_URL = "https://localhost";

    /**
     * Replaced by every start(), so the helpers always act on the most recent activity.
     */
    ActivityController<MainActivity> controller;

    /** Robolectric keeps app statics between tests: a new process starts without a fallback. */
    @Before
    public void newProcess() throws Exception {
        // The field is private, hence reflection; resetting it stops one test's switch to the
        // bundled copy from leaking into the next.
        Field forceBundled = MainActivity.class.getDeclaredField("forceBundled");
        forceBundled.setAccessible(true);
        forceBundled.setBoolean(null, false);
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static ConnectivityManager connectivity() {
        return context().getSystemService(ConnectivityManager.class);
    }

    /** An active Wi-Fi network with the INTERNET capability. */
    static void online() {
        ConnectivityManager cm = connectivity();
        // The active network info must be set first, because the capabilities below are keyed on
        // cm.getActiveNetwork().
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
    }

    static void offline() {
        // Clears the active network info; the offline tests rely on this meaning no connection.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
    }

    MainActivity start() {
        // setup() runs create, start, post-create and resume, and makes the window visible, as a
        // launch would.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    WebView webView() {
        // The WebView is set as the content view, so it is the first child of
        // android.R.id.content.
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        return (WebView) content.getChildAt(0);
    }

    String openedUrl() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    /** Posts a call as the page does and returns what the bridge sent back to the page. */
    JSONObject call(String method, String options) throws Exception {
        // The bridge is the JavaScript interface registered as androidBridge. Every call uses
        // callbackId c1, so answers are told apart only by being the latest.
        Bridge bridge = (Bridge) shadowOf(webView()).getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"callbackId\":\"c1\",\"pluginId\":\"GalmelinNative\",\"methodName\":\""
            + method + "\",\"options\":" + options + "}");
        // postMessage and sendToPage both use runOnUiThread, which runs at once on the main thread
        // this test is on, so the answer has already been evaluated.
        return lastToPage();
    }

    /** The last message evaluated in the page as window.Capacitor.fromNative(...). */
    JSONObject lastToPage() throws Exception {
        String js = shadowOf(webView()).getLastEvaluatedJavascript();
        // Null when nothing has been evaluated in the page yet.
        if (js == null) return null;
        String prefix = "window.Capacitor.fromNative(";
        // Drops the prefix and the closing parenthesis: window.Capacitor.fromNative({"a":1}) gives
        // {"a":1}.
        return new JSONObject(js.substring(prefix.length(), js.length() - 1));
    }

    /** The data of an answer or event sent to the page. */
    static JSONObject data(JSONObject toPage) throws Exception {
        return toPage.getJSONObject("data");
    }

    /** The renderer's main-frame request for url, through the WebView's client. */
    WebResourceResponse request(String url) {
        // Goes through the installed client, so MainActivity's routes are tried before the
        // bridge's files; null means nothing intercepted the request.
        return webView().getWebViewClient().shouldInterceptRequest(webView(), mainFrame(url));
    }

    static String body(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    static WebResourceRequest mainFrame(String url) {
        // A main-frame GET without headers; the client's error handling acts only on main-frame
        // requests.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
