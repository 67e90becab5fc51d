// Stand-in for Capacitor's Android bridge (its runtime can't be built here): see README.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;

/** An activity that shows one WebView joined to its plugins by a Bridge. */
public class BridgeActivity extends Activity {
    protected Bridge bridge;
    /** The config the bridge is built from; assets/capacitor.config.json when left null. */
    protected CapConfig config;
    private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();

    /** Must be called before onCreate(), where the bridge creates the plugins. */
    public void registerPlugin(Class<? extends Plugin> plugin) {
        initialPlugins.add(plugin);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (config == null) config = new CapConfig(getAssets(), null);
        // Builds the WebView in code, whereas Capacitor's BridgeActivity inflates its
        // capacitor_bridge_layout_main layout.
        WebView webView = new WebView(this);
        setContentView(webView);
        bridge = new Bridge(this, webView, config, initialPlugins);
        webView.loadUrl(bridge.getStartUrl());
    }

    @Override
    public void onDestroy() {
        if (bridge != null) bridge.onDestroy();
        super.onDestroy();
    }
}
