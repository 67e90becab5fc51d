// Stand-in for Capacitor's Android bridge (its runtime can't be built here): see README.
package com.getcapacitor;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Serves the bridge's local files and tells the WebViewListeners about pages. */
public class BridgeWebViewClient extends WebViewClient {
    private final Bridge bridge;

    /**
     * Unlike Capacitor's client, which serves pages through the bridge's local server and handles
     * more WebViewClient events, this stub passes every request straight to the bridge.
     */
    public BridgeWebViewClient(Bridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return bridge.serve(request.getUrl());
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        for (WebViewListener l : bridge.getWebViewListeners()) l.onPageCommitVisible(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        for (WebViewListener l : bridge.getWebViewListeners()) l.onPageLoaded(view);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        String errorUrl = bridge.getErrorUrl();
        if (request.isForMainFrame() && errorUrl != null) view.loadUrl(errorUrl);
    }
}
