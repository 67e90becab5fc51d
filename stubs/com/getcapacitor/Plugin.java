// Stand-in for Capacitor's Android bridge (its runtime can't be built here): see README.
package com.getcapacitor;

import android.content.Context;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Base of a native plugin: created and loaded by the Bridge, called by the page through it. */
public class Plugin {
    protected Bridge bridge;

    /** Called once the bridge has created the plugin. */
    public void load() {}

    public Context getContext() {
        return bridge.getActivity();
    }

    /** Sends an event to the page's listeners of this plugin. */
    protected void notifyListeners(String eventName, JSObject data) {
        // Sends every event straight to the page, while Capacitor sends it only to listeners the
        // page registered.
        bridge.sendToPage(new JSObject().put("pluginId", getPluginName())
            .put("eventName", eventName).put("data", data));
    }

    /** Called when the activity that holds the bridge is destroyed. */
    protected void handleOnDestroy() {}

    String getPluginName() {
        return getClass().getAnnotation(CapacitorPlugin.class).name();
    }
}
