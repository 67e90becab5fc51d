/*
 * Exercises the GalmelinNative plugin the way the web page reaches it. Each test starts
 * MainActivity, posts a call through the bridge with call(), and reads answers and pushed events
 * from the last script the WebView evaluated. Robolectric shadows stand in for the sensor, power,
 * connectivity and file-system services, so a test changes the fake device state and then checks
 * what reached the page. Every heading test adds its rotation sensor before start().
 */
package app.galmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;

public class GalmelinNativePluginTest extends ShellTestCase {

    static SensorManager sensors() {
        return (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Registers a fake rotation-vector sensor with the shadow SensorManager; without one,
     * startHeading answers available false, as headingNeedsRotationSensor checks.
     */
    static Sensor addRotationSensor() {
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors()).addSensor(sensor);
        return sensor;
    }

    /** A rotation-vector sample of the device turned by degrees about its z axis. */
    static void sample(Sensor sensor, double degrees) {
        // The sample is a unit quaternion for a turn about z: x and y are 0, z is the sine of half
        // the angle and w its cosine, so 90 gives z = w ≈ 0.7071. The fifth value, 0.1, is the
        // heading accuracy in radians, reported to the page as about 5.73 degrees. The event only
        // reaches listeners still registered, which is what the stop and destroy tests rely on.
        double half = Math.toRadians(degrees) / 2;
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
            .setValues(new float[] {0, 0, (float) Math.sin(half), (float) Math.cos(half), 0.1f})
            .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    @Test
    public void volumeKeysArePushedOnlyWithCaptureOn() throws Exception {
        start();
        assertTrue(data(call("setVolumeKeyCapture", "{\"enabled\":true}")).getBoolean("enabled"));
        // True means the activity consumed the key while capture is on.
        assertTrue(controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        JSONObject event = lastToPage();
        assertEquals("volumeKey", event.getString("eventName"));
        assertEquals("up", data(event).getString("key"));
        assertEquals("down", data(event).getString("action"));
        assertEquals(0, data(event).getInt("repeat"));

        // Options without enabled turn capture off, and the answer reports enabled false.
        assertFalse(data(call("setVolumeKeyCapture", "{}")).getBoolean("enabled"));
        // With capture off no event may reach the page, so the last evaluated script must stay the
        // same.
        String before = shadowOf(webView()).getLastEvaluatedJavascript();
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(before, shadowOf(webView()).getLastEvaluatedJavascript());
    }

    @Test
    public void info() throws Exception {
        start();
        JSONObject info = data(call("info", "{}"));
        assertEquals("android", info.getString("platform"));
        assertTrue(info.getString("osVersion").endsWith("(API 35)"));
        assertFalse(info.getString("model").isEmpty());
        assertTrue(info.has("simulator"));
        assertTrue(info.has("physicalMemory"));
        // A fresh Robolectric device is not in power saving, has thermal status 0 and has no
        // rotation sensor, hence these values.
        assertFalse(info.getBoolean("lowPowerMode"));
        assertEquals("none", info.getString("thermalState"));
        assertFalse(info.getBoolean("headingAvailable"));
    }

    @Test
    public void thermalStatusAndChange() throws Exception {
        start();
        JSONObject now = data(call("getThermalStatus", "{}"));
        assertEquals(0, now.getInt("status"));
        assertEquals("none", now.getString("state"));
        // Setting the shadow's status reaches the plugin's listener at once, so the event is
        // already in the page; status 3 maps to the state severe.
        shadowOf(context().getSystemService(PowerManager.class)).setCurrentThermalStatus(3);
        JSONObject event = lastToPage();
        assertEquals("thermal", event.getString("eventName"));
        assertEquals(3, data(event).getInt("status"));
        assertEquals("severe", data(event).getString("state"));
    }

    @Test
    public void networkStatusAndChange() throws Exception {
        // offline() before start() makes the plugin begin with no active network.
        offline();
        start();
        JSONObject none = data(call("networkStatus", "{}"));
        assertEquals("none", none.getString("connectionType"));
        assertFalse(none.getBoolean("connected"));
        online();
        // The connectivity callback is delivered through the main looper, so it must be idled
        // before the event can be read.
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject event = lastToPage();
        assertEquals("networkStatus", event.getString("eventName"));
        assertEquals("wifi", data(event).getString("connectionType"));
        JSONObject wifi = data(call("networkStatus", "{}"));
        assertEquals("wifi", wifi.getString("type"));
        assertTrue(wifi.getBoolean("connected"));
        // online() adds no NOT_METERED capability, so the Wi-Fi network counts as metered.
        assertTrue(wifi.getBoolean("metered"));
    }

    @Test
    public void headingNeedsRotationSensor() throws Exception {
        start();
        assertFalse(data(call("startHeading", "{}")).getBoolean("available"));
    }

    @Test
    public void headingSamplesPushEventsUntilStopped() throws Exception {
        Sensor sensor = addRotationSensor();
        start();
        assertTrue(data(call("startHeading", "{}")).getBoolean("available"));
        sample(sensor, 90);
        JSONObject event = lastToPage();
        assertEquals("heading", event.getString("eventName"));
        JSONObject heading = data(event);
        // The heading runs opposite to the turn: 360 − 90 = 270, and a turn of 80 gives 280 below.
        assertEquals(270, heading.getDouble("heading"), 0.01);
        assertEquals(Math.toDegrees(0.1f), heading.getDouble("accuracy"), 0.01);
        assertEquals("magnetic", heading.getString("reference"));
        assertEquals("android-rotation-vector", heading.getString("source"));
        assertEquals(-1, heading.getInt("status"));
        assertEquals("{}", data(call("stopHeading", "{}")).toString());
        // Waiting past the 50 ms coalescing window means a silent sample can only come from
        // stopHeading, not from throttling.
        Thread.sleep(60);
        sample(sensor, 80);
        // The last message in the page is still the stopHeading answer, which carries methodName,
        // rather than a heading event.
        assertEquals("stopHeading", lastToPage().getString("methodName"));
    }

    @Test
    public void headingsCoalesceTo50Ms() throws Exception {
        Sensor sensor = addRotationSensor();
        start();
        call("startHeading", "{}");
        sample(sensor, 90);
        // t is the send time in milliseconds, the start of the coalescing window.
        long sent = data(lastToPage()).getLong("t");
        sample(sensor, 80);
        long second = System.currentTimeMillis();
        // The second sample must be dropped only when it came within 50 ms of the first push; on a
        // slow run it may be sent, so the check is skipped then.
        if (second - sent < 50) assertEquals(270, data(lastToPage()).getDouble("heading"), 0.01);
        // After 60 ms the window is over, so the next sample is pushed: 80 degrees gives 280.
        Thread.sleep(60);
        sample(sensor, 80);
        assertEquals(280, data(lastToPage()).getDouble("heading"), 0.01);
    }

    @Test
    public void declinationMakesHeadingsTrue() throws Exception {
        Sensor sensor = addRotationSensor();
        start();
        call("startHeading", "{}");
        // Without lon the call is rejected with success false and an error message.
        JSONObject rejected = call("setDeclinationAt", "{\"lat\":64.1}");
        assertFalse(rejected.getBoolean("success"));
        assertEquals("lat and lon are required", rejected.getJSONObject("error").getString("message"));
        double declination = data(call("setDeclinationAt", "{\"lat\":64.1,\"lon\":-21.9}")).getDouble("declination");
        // The test expects a westerly, negative declination of more than 5 degrees at this
        // position.
        assertTrue(declination < -5);
        sample(sensor, 0);
        JSONObject heading = data(lastToPage());
        assertEquals("true", heading.getString("reference"));
        // A turn of 0 is expected as 360 plus the declination, so a declination of −14 would give
        // 346.
        assertEquals(360 + declination, heading.getDouble("heading"), 0.01);
    }

    @Test
    public void storageInfo() throws Exception {
        start();
        String dataDir = context().getFilesDir().getPath();
        // Registers 100 blocks, 20 free and 10 available for the files directory. The shadow's
        // blocks are 4096 bytes, and free is expected to be the available count, 10 × 4096 =
        // 40960, not the 20 free blocks.
        ShadowStatFs.registerStats(dataDir, 100, 20, 10);
        JSONObject storage = data(call("storageInfo", "{}"));
        assertEquals(10 * 4096, storage.getLong("free"));
        assertEquals(100 * 4096, storage.getLong("total"));
        assertEquals(dataDir, storage.getString("dataDir"));
    }

    @Test
    public void destroyReleasesListenersAndCapture() throws Exception {
        Sensor sensor = addRotationSensor();
        start();
        call("startHeading", "{}");
        call("setVolumeKeyCapture", "{\"enabled\":true}");
        String before = shadowOf(webView()).getLastEvaluatedJavascript();
        // Destroying the activity must unregister the network callback and the sensor listener,
        // and must end volume capture.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(connectivity()).getNetworkCallbacks().isEmpty());
        assertTrue(shadowOf(sensors()).getListeners().isEmpty());
        // Neither a thermal change nor a sensor sample after destroy may reach the page. The sleep
        // keeps the sample out of the coalescing window, so silence shows the listener is gone.
        shadowOf(context().getSystemService(PowerManager.class)).setCurrentThermalStatus(2);
        Thread.sleep(60);
        sample(sensor, 10);
        assertEquals(before, shadowOf(webView()).getLastEvaluatedJavascript());
        // A new activity starts with capture off, so the volume key is not consumed.
        start();
        assertFalse(controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }
}
