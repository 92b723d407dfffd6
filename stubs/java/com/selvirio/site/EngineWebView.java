/*
 * Stand-in for the WebView's browser engine under Robolectric, the app's host here (Robolectric's
 * own WebView only records calls). A loadUrl or reload of an http(s) page runs the page load as
 * the engine would, on the main looper: onPageStarted, the client's shouldInterceptRequest, else a
 * real GET of the main frame; a connection that fails gives onReceivedError, anything answered
 * joins the history and gives onPageFinished. Subresources, scripts and rendering are not run.
 * online() gives the host a network with internet, as a device on the stand-in site has.
 */
package com.selvirio.site;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class EngineWebView extends ShadowWebView {

    @RealObject private WebView real;
    /** The page on screen, the top of the history. */
    private String shown;

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        post(url, false);
    }

    @Implementation
    @Override
    protected void reload() {
        super.reload();
        if (shown != null) post(shown, true);
    }

    private void post(final String url, final boolean again) {
        if (url == null || !url.startsWith("http")) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                // A later loadUrl replaces one that has not started, as in a browser.
                if (again || url.equals(getLastLoadedUrl())) load(url);
            }
        });
    }

    private void load(String url) {
        WebViewClient client = getWebViewClient();
        if (client == null) return;
        client.onPageStarted(real, url, null);
        Request req = new Request(url, new HashMap<String, String>());
        WebResourceResponse served = client.shouldInterceptRequest(real, req);
        try {
            if (served != null) served.getData().close();
            else fetch(url);
        } catch (final IOException e) {
            client.onReceivedError(real, req, new WebResourceError() {
                @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
                @Override public CharSequence getDescription() { return e.toString(); }
            });
            return;
        }
        if (!url.equals(shown)) pushEntryToHistory(url);
        shown = url;
        WebChromeClient chrome = getWebChromeClient();
        if (chrome != null) chrome.onProgressChanged(real, 100);
        client.onPageFinished(real, url);
    }

    /** The main frame's GET; an HTTP error status is a page too, only a failed connection is not. */
    private static void fetch(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            int code = c.getResponseCode();
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            if (in != null) in.close();
        } finally {
            c.disconnect();
        }
    }

    /** A main-frame GET, as the engine hands requests to shouldInterceptRequest. */
    public static final class Request implements WebResourceRequest {
        private final Uri uri;
        private final Map<String, String> headers;

        public Request(String url, Map<String, String> headers) {
            this.uri = Uri.parse(url);
            this.headers = headers;
        }

        @Override public Uri getUrl() { return uri; }
        @Override public boolean isForMainFrame() { return true; }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return false; }
        @Override public String getMethod() { return "GET"; }
        @Override public Map<String, String> getRequestHeaders() { return headers; }
    }

    /** Gives the host's network internet, which Robolectric's default network lacks. */
    public static void online() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication()
                .getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Runs the main looper, as the app's host does, until done holds or ms pass. */
    public static void await(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean() || System.currentTimeMillis() > end) return;
            Thread.sleep(20);
        }
    }
}
