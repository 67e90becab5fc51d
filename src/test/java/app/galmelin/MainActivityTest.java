package app.galmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.BridgeWebViewClient;
import org.json.JSONObject;
import org.junit.Test;

public class MainActivityTest extends ShellTestCase {

    @Test
    public void onlineStartOpensServerUrlWithPluginAndPackHandler() throws Exception {
        online();
        start();
        assertEquals(SERVER_URL, openedUrl());
        assertNotEquals(BridgeWebViewClient.class, webView().getWebViewClient().getClass());
        JSONObject answer = call("getThermalStatus", "{}");
        assertTrue(answer.getBoolean("success"));
    }

    @Test
    public void offlineStartServesBundledCopy() throws Exception {
        offline();
        start();
        assertEquals(LOCAL_URL, openedUrl());
        assertTrue(body(request(LOCAL_URL + "/")).contains("Bundled copy"));
        assertNull(request(SERVER_URL + "/"));
    }
}
