// Stand-in for Capacitor's Android bridge (its runtime can't be built here): see README.
package com.getcapacitor;

import android.content.res.AssetManager;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;

/** The app's capacitor.config.json: its server block is what the bridge uses. */
public class CapConfig {
    private final String serverUrl;
    private final String errorPath;

    /** Reads the given config, or assets/capacitor.config.json when it is null. */
    public CapConfig(AssetManager assets, JSONObject config) {
        if (config == null) {
            try (InputStream in = assets.open("capacitor.config.json")) {
                config = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException("assets/capacitor.config.json unreadable", e);
            }
        }
        // Only server.url and server.errorPath are read, whereas Capacitor's CapConfig reads many
        // more settings.
        JSONObject server = config.optJSONObject("server");
        serverUrl = server == null ? null : server.optString("url", null);
        errorPath = server == null ? null : server.optString("errorPath", null);
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getErrorPath() {
        return errorPath;
    }
}
