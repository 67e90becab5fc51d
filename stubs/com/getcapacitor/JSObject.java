// Stand-in for Capacitor's Android bridge (its runtime can't be built here): see README.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSONObject whose put() chains and throws no checked exception. */
public class JSObject extends JSONObject {

    @Override
    public JSObject put(String name, boolean value) {
        return put(name, (Object) value);
    }

    @Override
    public JSObject put(String name, int value) {
        return put(name, (Object) value);
    }

    @Override
    public JSObject put(String name, long value) {
        return put(name, (Object) value);
    }

    @Override
    public JSObject put(String name, double value) {
        return put(name, (Object) value);
    }

    @Override
    public JSObject put(String name, Object value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
            // The JSONException is thrown on as IllegalArgumentException, whereas Capacitor's
            // JSObject ignores it and returns itself.
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
