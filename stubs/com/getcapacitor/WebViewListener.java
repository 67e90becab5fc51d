// Stand-in for Capacitor's Android bridge (its runtime can't be built here): see README.
package com.getcapacitor;

import android.webkit.WebView;

/** Told by the bridge's WebViewClient about the pages its WebView shows. */
public abstract class WebViewListener {
    /**
     * Capacitor's class has further hooks.
     */
    public void onPageCommitVisible(WebView view, String url) {}

    public void onPageLoaded(WebView view) {}
}
