/*
 * Runs the app once as a manual check: it starts MainActivity online or offline, then prints the
 * URL the WebView loaded and whatever request interception returns for it.
 */
package app.galmelin;

import android.webkit.WebResourceResponse;
import org.junit.Test;

/**
 * Starts the app in Robolectric as the launcher does (create, start, resume MainActivity) and
 * prints the address its WebView opened and what the bridge serves there. Online by default;
 * -Dgalmelin.offline=true starts it with no network. Not part of the test run: see README.
 */
public class LaunchApp extends ShellTestCase {

    @Test
    public void launch() throws Exception {
        if (Boolean.getBoolean("galmelin.offline")) offline(); else online();
        start();
        String url = openedUrl();
        WebResourceResponse served = request(url);
        System.out.println("WebView opened: " + url);
        // Null means the WebView client does not intercept that URL, so the request goes to the
        // network.
        System.out.println(served == null ? "The bridge serves nothing there: the WebView asks the live server."
            : "The bridge serves " + served.getMimeType() + ":\n" + body(served));
    }
}
