package app.galmelin;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.PowerManager;
import android.view.KeyEvent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * GalmelinNative — native capabilities that Capacitor core does not give us:
 *
 *  - compass HEADING (TYPE_ROTATION_VECTOR) with accuracy, plus a device
 *    info block (model / OS / simulator / memory / power saving / thermal),
 *  - thermal and network status, as probes and as pushed events,
 *  - raw VOLUME-KEY capture,
 *  - storage / boot-health probes for the self-updater:
 *      storageInfo   — free/total bytes of the app's files dir
 *      bootOk        — "this build renders"; reset the boot-guard strike counter
 *      snapshotRoot  — the directory that holds the snapshots
 *      stageSnapshot — point the next cold start at a snapshot
 *      clearSnapshot — revert to the built-in bundle
 *
 * The heading is MAGNETIC by default; setDeclinationAt() computes the
 * true-north offset with android.hardware.GeomagneticField and applies it
 * to emitted headings. Each fix reports its reference ("magnetic"/"true").
 */
@CapacitorPlugin(name = "GalmelinNative")
public class GalmelinNativePlugin extends Plugin implements SensorEventListener {

    /** Live instance so key events can fire plugin notifications. */
    private static GalmelinNativePlugin instance = null;

    private SensorManager sensorManager;
    private Sensor rotationSensor;
    /**
     * -1 until the first onAccuracyChanged(). It is sent as `status` with every heading.
     */
    private int sensorStatus = -1;

    /** volatile: read from key dispatch, written from plugin calls. */
    private static volatile boolean captureVolume = false;

    /* True-north offset (degrees), applied to the magnetic heading. NaN = not
     * set, so the emitted heading stays magnetic. */
    private float declination = Float.NaN;

    /* Coalesce heading events to ~20 Hz: the rotation vector fires at the
     * sensor rate and a JS bridge call per sample is wasted overhead. */
    private long lastSent = 0;
    /**
     * These buffers are reused on every sample, so no arrays are allocated per event.
     */
    private final float[] rotationMatrix = new float[9];
    private final float[] orientation = new float[3];

    /* API-29 thermal-status push listener (null until load() wires it). */
    private Object thermalListener = null;

    /* Default network callback producing the `networkStatus` events. */
    private android.net.ConnectivityManager.NetworkCallback networkCallback = null;

    /**
     * Each load() replaces the static instance. handleOnDestroy() clears it only if it is still
     * this one.
     */
    @Override
    public void load() {
        // Stash the live instance so key events can fire listeners.
        instance = this;
        armThermalListener();
        // Stream connectivity transitions as `networkStatus` events.
        armNetworkListener();
    }

    @PluginMethod
    public void info(PluginCall call) {
        SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        JSObject ret = new JSObject();
        ret.put("platform", "android");
        ret.put("model", Build.MANUFACTURER + " " + Build.MODEL);
        ret.put("osVersion", Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
        // This is a heuristic on the build fingerprint. Devices whose fingerprint contains neither
        // word report false.
        ret.put("simulator", Build.FINGERPRINT.contains("generic") || Build.FINGERPRINT.contains("emulator"));

        /* physicalMemory and totalMem both carry ActivityManager's totalMem. */
        android.app.ActivityManager am = (android.app.ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        ret.put("physicalMemory", mi.totalMem);
        ret.put("totalMem", mi.totalMem);
        ret.put("availMem", mi.availMem);
        ret.put("lowMemory", mi.lowMemory);

        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager reports false.
        ret.put("lowPowerMode", pm != null && pm.isPowerSaveMode());

        /* Thermal status (API 29+); below that it reports "none"/-1. */
        int thermal = thermalStatus();
        ret.put("thermalState", thermalName(thermal));
        ret.put("thermalStatus", thermal);

        ret.put("headingAvailable",
            sm != null && sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null);
        ret.put("volumeKeys", true);
        call.resolve(ret);
    }

    /* PowerManager.getCurrentThermalStatus() (API 29+). Returns -1 below
     * API 29 or when the value can't be read. */
    private int thermalStatus() {
        try {
            // The version check comes before the API-29 call. Any throwable also maps to -1.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return -1;
            PowerManager pm = (PowerManager) getContext()
                .getSystemService(Context.POWER_SERVICE);
            return pm != null ? pm.getCurrentThermalStatus() : -1;
        } catch (Throwable t) { return -1; }
    }

    private static String thermalName(int status) {
        // These are PowerManager's THERMAL_STATUS_* values 0–6. -1 and any unknown value map to
        // "none".
        switch (status) {
            case PowerManager.THERMAL_STATUS_LIGHT: return "light";
            case PowerManager.THERMAL_STATUS_MODERATE: return "moderate";
            case PowerManager.THERMAL_STATUS_SEVERE: return "severe";
            case PowerManager.THERMAL_STATUS_CRITICAL: return "critical";
            case PowerManager.THERMAL_STATUS_EMERGENCY: return "emergency";
            case PowerManager.THERMAL_STATUS_SHUTDOWN: return "shutdown";
            case PowerManager.THERMAL_STATUS_NONE:
            default: return "none";
        }
    }

    /** Explicit probe: the point-in-time thermal status (`status` int + `state` name). */
    @PluginMethod
    public void getThermalStatus(PluginCall call) {
        int status = thermalStatus();
        JSObject r = new JSObject();
        r.put("status", status);
        r.put("state", thermalName(status));
        call.resolve(r);
    }

    /** Explicit probe returning the current network status. `connectionType` is
     *  "wifi"|"cellular"|"ethernet"|"unknown"|"none"; `t` is ms epoch. The pushed
     *  `networkStatus` events have the same shape. */
    @PluginMethod
    public void networkStatus(PluginCall call) {
        call.resolve(networkStatusNow());
    }

    /** Current connectivity as the `networkStatus` shape. Single source for the
     *  pushed events and the probe. "none" when there is no active network. */
    private JSObject networkStatusNow() {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
            getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        JSObject r = new JSObject();
        if (cm == null) {
            r.put("connectionType", "unknown");
            r.put("type", "unknown");
            r.put("metered", false);
            r.put("connected", false);
            r.put("t", System.currentTimeMillis());
            return r;
        }
        android.net.Network net = cm.getActiveNetwork();
        android.net.NetworkCapabilities caps =
            net == null ? null : cm.getNetworkCapabilities(net);
        // "connected" means only that the active network has capabilities. It is not proof of a
        // working internet path.
        boolean connected = caps != null;
        if (!connected) {
            // no active network
            r.put("connectionType", "none");
            r.put("type", "none");
            r.put("metered", false);
            r.put("connected", false);
            r.put("t", System.currentTimeMillis());
            return r;
        }
        String type = "unknown";
        boolean metered = false;
        if (caps != null) {
            // The first match wins: Wi-Fi, then Ethernet, then cellular. Anything else, such as
            // VPN-only, stays "unknown".
            if (caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI))
                type = "wifi";
            else if (caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET))
                type = "ethernet";
            else if (caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR))
                type = "cellular";
            // Metered unless the network declares NOT_METERED.
            metered = !caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        }
        r.put("connectionType", type);
        r.put("type", type);
        r.put("metered", metered);
        r.put("connected", connected);
        r.put("t", System.currentTimeMillis());
        return r;
    }

    /** Register the default network callback once; each transition pushes a
     *  fresh `networkStatus` event. Defensive: a registration failure leaves the
     *  explicit probe (networkStatus) working, so it never breaks load(). */
    private void armNetworkListener() {
        try {
            // Registration happens at most once per plugin instance.
            if (networkCallback != null) return;
            android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return;
            networkCallback = new android.net.ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(android.net.Network n) {
                    emitNetworkStatus();
                }
                @Override public void onLost(android.net.Network n) {
                    emitNetworkStatus();
                }
                @Override public void onCapabilitiesChanged(android.net.Network n,
                        android.net.NetworkCapabilities c) {
                    emitNetworkStatus();
                }
            };
            cm.registerDefaultNetworkCallback(networkCallback);
        } catch (Throwable t) {
            // Reset to null so handleOnDestroy() does not try to unregister a callback that was
            // never registered.
            networkCallback = null;
        }
    }

    /** Push the current network status to JS as a `networkStatus` event. Defensive: a
     *  missing event is never worth a crash. */
    private void emitNetworkStatus() {
        try { notifyListeners("networkStatus", networkStatusNow()); } catch (Throwable t) {}
    }

    /** Register the API-29 thermal-status listener once. The field is typed Object
     *  so the class never names the API-29 interface outside the API gate.
     *  Defensive: a registration failure never breaks load(). */
    private void armThermalListener() {
        try {
            // The SDK check must come before the cast. Below API 29 the listener interface does
            // not exist.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || thermalListener != null) return;
            PowerManager pm = (PowerManager) getContext()
                .getSystemService(Context.POWER_SERVICE);
            if (pm == null) return;
            // The method reference is cast to the listener interface and kept, so the same object
            // can be removed later.
            thermalListener = (PowerManager.OnThermalStatusChangedListener)
                this::onThermalStatusChanged;
            pm.addThermalStatusListener(
                (PowerManager.OnThermalStatusChangedListener) thermalListener);
        } catch (Throwable t) {
            thermalListener = null;
        }
    }

    /** Thermal transition → `thermal` event (`status` int + `state` name). */
    private void onThermalStatusChanged(int status) {
        JSObject ret = new JSObject();
        ret.put("status", status);
        ret.put("state", thermalName(status));
        ret.put("t", System.currentTimeMillis());
        notifyListeners("thermal", ret);
    }

    /* ── Compass heading ───────────────────────────────────────────────── */

    @PluginMethod
    public void startHeading(PluginCall call) {
        // The manager and sensor are looked up once, on the first start. Later calls reuse them.
        if (sensorManager == null) {
            sensorManager = (SensorManager) getContext()
                .getSystemService(Context.SENSOR_SERVICE);
            rotationSensor = sensorManager == null ? null
                : sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }
        JSObject ret = new JSObject();
        if (rotationSensor == null) {
            ret.put("available", false);
            call.resolve(ret);
            return;
        }
        // This reuses the plugin as the listener. Heading events are still throttled to one per 50
        // ms in onSensorChanged().
        sensorManager.registerListener(this, rotationSensor,
            SensorManager.SENSOR_DELAY_GAME);
        ret.put("available", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void stopHeading(PluginCall call) {
        // unregisterListener(this) removes every sensor registered with this listener.
        if (sensorManager != null) sensorManager.unregisterListener(this);
        call.resolve();
    }

    /**
     * Compute the magnetic declination at lat/lon/alt (alt defaults to 0)
     * with android.hardware.GeomagneticField (World Magnetic Model) and
     * apply it to subsequent heading events, so they report true north.
     * Rejects the call when lat or lon is missing.
     */
    @PluginMethod
    public void setDeclinationAt(PluginCall call) {
        Double lat = call.getDouble("lat");
        Double lon = call.getDouble("lon");
        // Altitude defaults to 0 when absent. Only lat and lon are required.
        Double alt = call.getDouble("alt", 0.0);
        if (lat == null || lon == null) {
            call.reject("lat and lon are required");
            return;
        }
        GeomagneticField gmf = new GeomagneticField(
            lat.floatValue(), lon.floatValue(), alt.floatValue(),
            System.currentTimeMillis());
        // The value is in degrees, east positive, computed for the moment of the call. It stays in
        // use until the next call.
        this.declination = gmf.getDeclination();
        JSObject ret = new JSObject();
        ret.put("declination", this.declination);
        call.resolve(ret);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long now = System.currentTimeMillis();
        // The 50 ms gap gives at most about 20 events per second. If the wall clock jumps back,
        // samples are dropped until it passes lastSent again.
        if (now - lastSent < 50) return;
        lastSent = now;
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
        SensorManager.getOrientation(rotationMatrix, orientation);
        // orientation[0] is the azimuth in radians, -π..π, so this gives degrees in -180..180.
        double heading = Math.toDegrees(orientation[0]);
        boolean hasDeclination = !Float.isNaN(declination);
        if (hasDeclination) heading += declination;          // magnetic → true
        // Java's % keeps the sign, so 360 is added before the second %. For example, -7 becomes
        // (-7 + 360) % 360 = 353, and 370 becomes 10.
        heading = (heading % 360 + 360) % 360;

        JSObject ret = new JSObject();
        ret.put("heading", heading);
        // event.values[4] = estimated heading accuracy in radians (-1 if unavailable)
        ret.put("accuracy",
            event.values.length > 4 && event.values[4] >= 0
                ? Math.toDegrees(event.values[4]) : null);
        // Reference frame of `heading`: "true" once declination is applied,
        // else "magnetic".
        ret.put("reference", hasDeclination ? "true" : "magnetic");
        // Source + sensor accuracy status travel with every heading sample.
        ret.put("source", "android-rotation-vector");
        ret.put("status", sensorStatus);
        ret.put("t", now);
        notifyListeners("heading", ret);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        sensorStatus = accuracy;
    }

/* ── Volume-key capture ────────────────────────────────────────────── */

    @PluginMethod
    public void setVolumeKeyCapture(PluginCall call) {
        // A missing `enabled` turns capture off.
        captureVolume = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        JSObject ret = new JSObject();
        ret.put("supported", true);
        ret.put("enabled", captureVolume);
        call.resolve(ret);
    }

    /** Called from MainActivity.dispatchKeyEvent: when capture is on,
     *  volume keys are consumed and emitted as events instead.
     *  Returns true = consumed. Without a live instance nothing is
     *  consumed, so the volume keys keep working. */
    static boolean handleKey(KeyEvent event) {
        int code = event.getKeyCode();
        // Non-volume keys, capture off, or no live plugin all return false, so the activity
        // handles the key normally.
        if (!captureVolume || instance == null
            || (code != KeyEvent.KEYCODE_VOLUME_DOWN
                && code != KeyEvent.KEYCODE_VOLUME_UP)) return false;
        int action = event.getAction();
        /* Only DOWN/UP are emitted; other actions are consumed silently. */
        if (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP) return true;
        JSObject ret = new JSObject();
        ret.put("key", code == KeyEvent.KEYCODE_VOLUME_DOWN ? "down" : "up");
        ret.put("action", action == KeyEvent.ACTION_DOWN ? "down" : "up");
        // A held key repeats ACTION_DOWN with a rising count. The first press is 0.
        ret.put("repeat", event.getRepeatCount());
        ret.put("t", System.currentTimeMillis());
        instance.notifyListeners("volumeKey", ret);
        return true;
    }

    @PluginMethod
    public void storageInfo(PluginCall call) {
        java.io.File dataDir = getContext().getFilesDir();
        android.os.StatFs stat = new android.os.StatFs(dataDir.getPath());
        JSObject ret = new JSObject();
        ret.put("free", stat.getAvailableBytes());
        ret.put("total", stat.getTotalBytes());
        ret.put("dataDir", dataDir.getPath());
        call.resolve(ret);
    }

    /** Marks the current start as good: resets the boot-guard strike counter. */
    @PluginMethod
    public void bootOk(PluginCall call) {
        // This must match the preference file and key that MainActivity's boot guard reads.
        getContext().getSharedPreferences("GalmelinBootGuard", Context.MODE_PRIVATE)
            .edit().putInt("strikes", 0).apply();
        call.resolve(new JSObject().put("ok", true));
    }

    /** Parent of the snapshot directories (NoCloud/ionic_built_snapshots). */
    @PluginMethod
    public void snapshotRoot(PluginCall call) {
        java.io.File root = new java.io.File(getContext().getFilesDir(),
            "NoCloud/ionic_built_snapshots");
        call.resolve(new JSObject().put("root", root.getAbsolutePath()));
    }

    /**
     * Point the next cold start at a snapshot directory. `armed` pre-sets
     * the boot-guard strike counter to 1, so a single start without bootOk()
     * makes the following start revert to the built-in bundle.
     */
    @PluginMethod
    public void stageSnapshot(PluginCall call) {
        String path = call.getString("path");
        // The directory is not checked here. At the next start the boot guard reverts a path that
        // has no index.html.
        if (path == null || path.isEmpty()) { call.reject("path required"); return; }
        boolean armed = Boolean.TRUE.equals(call.getBoolean("armed", false));
        getContext().getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
            .edit().putString("serverBasePath", path).apply();
        getContext().getSharedPreferences("GalmelinBootGuard", Context.MODE_PRIVATE)
            .edit().putInt("strikes", armed ? 1 : 0).apply();
        call.resolve(new JSObject().put("ok", true).put("path", path));
    }

    /** Revert to the built-in bundle and reset the strike counter. */
    @PluginMethod
    public void clearSnapshot(PluginCall call) {
        getContext().getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
            .edit().remove("serverBasePath").apply();
        getContext().getSharedPreferences("GalmelinBootGuard", Context.MODE_PRIVATE)
            .edit().putInt("strikes", 0).apply();
        call.resolve(new JSObject().put("ok", true));
    }

    /** Release the sensor, thermal and network listeners and stop
     *  volume-key capture. */
    @Override
    protected void handleOnDestroy() {
        // Each release is wrapped separately, so a failure in one still lets the others run.
        if (sensorManager != null) sensorManager.unregisterListener(this);
        try {
            if (thermalListener != null) {
                PowerManager pm = (PowerManager) getContext()
                    .getSystemService(Context.POWER_SERVICE);
                if (pm != null) pm.removeThermalStatusListener(
                    (PowerManager.OnThermalStatusChangedListener) thermalListener);
            }
        } catch (Throwable t) { /* ignore */ }
        thermalListener = null;
        try {
            if (networkCallback != null) {
                android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                    getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) cm.unregisterNetworkCallback(networkCallback);
            }
        } catch (Throwable t) { /* ignore */ }
        networkCallback = null;
        // Clear the static only if it is still this plugin, so a newer instance keeps receiving
        // keys.
        if (instance == this) instance = null;
        // Volume keys go back to the system once the plugin is gone.
        captureVolume = false;
    }
}
