// Stand-in for Capacitor's Android bridge (its runtime can't be built here): see README.
package com.getcapacitor;

import org.json.JSONObject;

/** One call from the page: its options, and the way its answer goes back. */
public class PluginCall {
    private final Bridge bridge;
    private final String callbackId;
    private final String pluginId;
    private final String methodName;
    private final JSONObject options;

    /**
     * Capacitor's constructor takes a MessageHandler and then the plugin id before the callback
     * id, but this stub takes the Bridge, puts the callback id first, and answers through the
     * bridge directly.
     */
    public PluginCall(Bridge bridge, String callbackId, String pluginId, String methodName,
                      JSONObject options) {
        this.bridge = bridge;
        this.callbackId = callbackId;
        this.pluginId = pluginId;
        this.methodName = methodName;
        this.options = options == null ? new JSONObject() : options;
    }

    public String getString(String name) {
        Object v = options.opt(name);
        return v instanceof String ? (String) v : null;
    }

    public Double getDouble(String name) {
        return getDouble(name, null);
    }

    public Double getDouble(String name, Double defaultValue) {
        Object v = options.opt(name);
        return v instanceof Number ? Double.valueOf(((Number) v).doubleValue()) : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object v = options.opt(name);
        return v instanceof Boolean ? (Boolean) v : defaultValue;
    }

    public void resolve(JSObject data) {
        answer(true, "data", data == null ? new JSObject() : data);
    }

    public void resolve() {
        resolve(null);
    }

    public void reject(String message) {
        answer(false, "error", new JSObject().put("message", message));
    }

    private void answer(boolean success, String key, JSObject value) {
        bridge.sendToPage(new JSObject().put("callbackId", callbackId).put("pluginId", pluginId)
            .put("methodName", methodName).put("success", success).put(key, value));
    }
}
