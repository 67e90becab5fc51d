// Stand-in for Capacitor's Android bridge (its runtime can't be built here): see README.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Joins the WebView and the native plugins: serves the web files at its local address, takes
 * the page's calls (androidBridge.postMessage) to the plugins and sends answers and events back.
 */
public class Bridge {
    static final String LOCAL_HOST = "localhost";

    private final Activity activity;
    private final WebView webView;
    private final CapConfig config;
    /** The staged snapshot directory that is served instead of assets/public, or null. */
    private final File basePath;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<WebViewListener> webViewListeners = new ArrayList<>();

    Bridge(Activity activity, WebView webView, CapConfig config,
           List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        this.webView = webView;
        this.config = config;
        String snapshot = activity.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
            .getString("serverBasePath", null);
        basePath = snapshot != null && new File(snapshot).isDirectory() ? new File(snapshot) : null;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, "androidBridge");
        webView.setWebViewClient(new BridgeWebViewClient(this));
        for (Class<? extends Plugin> c : pluginClasses) {
            try {
                Plugin plugin = c.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(plugin.getPluginName(), plugin);
                plugin.load();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("can't create plugin " + c.getName(), e);
            }
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public String getLocalUrl() {
        return "https://" + LOCAL_HOST;
    }

    /** The live server's address, or null when the config has none. */
    public String getServerUrl() {
        return config.getServerUrl();
    }

    /** The address of the config's errorPath at the local address, or null without one. */
    public String getErrorUrl() {
        String errorPath = config.getErrorPath();
        return errorPath == null ? null : getLocalUrl() + "/" + errorPath;
    }

    String getStartUrl() {
        return getServerUrl() != null ? getServerUrl() : getLocalUrl();
    }

    public void setWebViewClient(BridgeWebViewClient client) {
        webView.setWebViewClient(client);
    }

    public void addWebViewListener(WebViewListener listener) {
        webViewListeners.add(listener);
    }

    List<WebViewListener> getWebViewListeners() {
        return webViewListeners;
    }

    /** A file of the local address, from the snapshot or assets/public; null for other hosts. */
    WebResourceResponse serve(Uri uri) {
        if (!"https".equals(uri.getScheme()) || !LOCAL_HOST.equals(uri.getHost())) return null;
        String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
        if (path.endsWith("/")) path += "index.html";
        try {
            // A missing file gives null here, whereas Capacitor's local server in its default
            // html5 mode serves index.html for paths without a file extension.
            InputStream in = basePath != null ? new FileInputStream(new File(basePath, path))
                : activity.getAssets().open("public" + path);
            String mime = URLConnection.guessContentTypeFromName(path);
            return new WebResourceResponse(mime == null ? "application/octet-stream" : mime, "UTF-8", in);
        } catch (IOException e) {
            return null;
        }
    }

    /** The page's call: {"callbackId", "pluginId", "methodName", "options"}. */
    @JavascriptInterface
    public void postMessage(String json) {
        // Runs the plugin method on the UI thread, whereas Capacitor's Bridge runs plugin methods
        // on its own background handler thread.
        activity.runOnUiThread(() -> call(json));
    }

    private void call(String json) {
        JSONObject message;
        try {
            message = new JSONObject(json);
        } catch (JSONException e) {
            Log.w("Capacitor", "unreadable message from the page: " + json, e);
            return;
        }
        String pluginId = message.optString("pluginId");
        String methodName = message.optString("methodName");
        PluginCall call = new PluginCall(this, message.optString("callbackId"), pluginId,
            methodName, message.optJSONObject("options"));
        Plugin plugin = plugins.get(pluginId);
        Method method = null;
        if (plugin != null) {
            for (Method m : plugin.getClass().getMethods()) {
                if (m.getName().equals(methodName) && m.isAnnotationPresent(PluginMethod.class)) method = m;
            }
        }
        if (method == null) {
            call.reject("no method " + methodName + " in plugin " + pluginId);
            return;
        }
        try {
            method.invoke(plugin, call);
        } catch (ReflectiveOperationException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            Log.w("Capacitor", pluginId + "." + methodName + " failed", cause);
            call.reject(String.valueOf(cause.getMessage()));
        }
    }

    /** Hands an answer or event to the page: window.Capacitor.fromNative(message). */
    void sendToPage(JSONObject message) {
        String js = "window.Capacitor.fromNative(" + message + ")";
        activity.runOnUiThread(() -> webView.evaluateJavascript(js, null));
    }

    void onDestroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
    }
}
