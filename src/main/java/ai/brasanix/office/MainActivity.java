/*
 * Hosts the app's web UI in the Capacitor bridge WebView, restricts what it can load and exposes
 * native helpers to its JavaScript. onCreate turns off file and content access, registers the
 * JavaScript interfaces (the auth one only when it is configured), installs Guard as the WebView
 * client and pads the root view by the insets. Guard rejects every http or https request outside
 * https on localhost and adds a content security policy and related headers to each non-null
 * response the bridge serves. Incoming intents go to the auth redirect handler first; any it does
 * not take go to ExternalOpen, which can then call a page hook through pokeWeb.
 */
package ai.brasanix.office;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends BridgeActivity {

    /**
     * The only host isApp accepts; together with https and the default port it defines the app's
     * own origin.
     */
    static final String HOST = "localhost";

    /**
     * Attached to every response Guard passes and to its 403 block responses. 'self' limits loads
     * to the app origin, 'wasm-unsafe-eval' lets WebAssembly compile without allowing string eval,
     * and blob: and data: cover generated images, fonts, workers and frames.
     */
    static final String CSP =
            "default-src 'self'; " +
            "script-src 'self' 'wasm-unsafe-eval'; " +
            "style-src 'self' 'unsafe-inline'; " +
            "img-src 'self' data: blob:; " +
            "font-src 'self' data:; " +
            "connect-src 'self' blob: data:; " +
            "worker-src 'self' blob:; " +
            "frame-src 'self' blob:; " +
            "object-src 'none'; " +
            "base-uri 'self'; " +
            "form-action 'self'; " +
            "frame-ancestors 'self'";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bridge bridge = getBridge();
        WebView webView = bridge.getWebView();

        // Remote debugging follows the build's debuggable flag, so it is on only for debuggable
        // builds.
        boolean debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        WebView.setWebContentsDebuggingEnabled(debuggable);

        WebSettings settings = webView.getSettings();
        // Text zoom is pinned at 100 so the system font size does not rescale page text; the scale
        // is offered to the page through UiFontScale instead.
        settings.setTextZoom(100);
        webView.addJavascriptInterface(new UiFontScale(this), "BrasanixUiFontScale");
        // With these off, the page cannot read file: or content: URLs directly; opened files are
        // handed over in pieces through OpenBridge.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);

        webView.addJavascriptInterface(new SaveBridge(this), "BrasanixAndroid");
        webView.addJavascriptInterface(new OpenBridge(), "BrasanixOpen");
        webView.addJavascriptInterface(new ShareBridge(this), "BrasanixShareNative");
        webView.addJavascriptInterface(new UpdateBridge(this), "BrasanixUpdate");
        webView.addJavascriptInterface(new PrintBridge(this, webView), "BrasanixPrintNative");
        // Kept in a field because onResume and onNewIntent call it later; its JavaScript interface
        // is added only when configured() is true.
        auth = new AuthBridge(this, webView);
        if (auth.configured()) webView.addJavascriptInterface(auth, "BrasanixAuthNative");

        // Cleanup runs only on a fresh start, not when the activity is recreated from saved state.
        if (savedInstanceState == null) ExternalOpen.cleanup(this);
        bridge.setWebViewClient(new Guard(bridge));
        webView.setWebChromeClient(new HwpChromeClient(bridge));

        // Padding the WebView's parent shrinks the area the page occupies instead of padding the
        // page content.
        View takeoverView = (View) webView.getParent();
        WindowInsetsControllerCompat insetsController =
                new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        insetsController.setAppearanceLightStatusBars(false);
        insetsController.setAppearanceLightNavigationBars(false);
        // The padding covers system bars, display cutout and the keyboard; returning CONSUMED
        // stops the insets from reaching child views, so they are not applied twice.
        ViewCompat.setOnApplyWindowInsetsListener(takeoverView, (v, windowInsets) -> {
            Insets safeArea = windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout()
                            | WindowInsetsCompat.Type.ime());
            v.setPadding(safeArea.left, safeArea.top, safeArea.right, safeArea.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        // A launch intent whose data the auth bridge accepts as a redirect is not treated as a
        // file to open.
        if (!auth.onRedirect(getIntent().getData())) {
            handleExternal(getIntent(), savedInstanceState != null);
        }
    }

    /**
     * getScale returns the current system fontScale, for example 1.3 when text is enlarged by 30
     * percent.
     */
    public static final class UiFontScale {
        private final MainActivity activity;

        UiFontScale(MainActivity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public float getScale() {
            return activity.getResources().getConfiguration().fontScale;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The font scale can change while the activity is in the background, so the page is told
        // to read it again.
        refreshUiFontScale();
        if (auth != null) auth.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshUiFontScale();
    }

    /**
     * Re-pins the text zoom at 100 and fires the brasanix-ui-font-scale window event so page code
     * can call getScale again; it returns early while the bridge is not yet built.
     */
    private void refreshUiFontScale() {
        Bridge bridge = getBridge();
        if (bridge == null) return;
        WebView webView = bridge.getWebView();
        webView.getSettings().setTextZoom(100);
        webView.evaluateJavascript(
                "window.dispatchEvent(new Event(\"brasanix-ui-font-scale\"))", null);
    }

    // setIntent precedes handleExternal so getIntent() returns the new intent. Capacitor's
    // BridgeActivity.onCreate also passes the launch intent here, before auth exists; onCreate
    // handles that one itself, after the cleanup and the restored check.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // A null auth means onCreate has not run that far yet and will handle this intent itself;
        // auth redirects end here and never reach handleExternal.
        if (auth == null || auth.onRedirect(intent.getData())) return;
        handleExternal(intent, false);
    }

    private void handleExternal(Intent intent, boolean restored) {
        // Skip restored activities, launches from history and intents already handled.
        if (!ExternalOpen.isOpenIntent(intent) || restored
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0
                || intent.getBooleanExtra("brasanix.handled", false)) return;
        // The marker makes any later call with this same intent return at the check above.
        intent.putExtra("brasanix.handled", true);
        Context appContext = getApplicationContext();
        // The WebView is looked up when the runnable runs rather than captured now, and nothing
        // happens if the bridge is gone; the page hook is called only if it is defined.
        Runnable pokeWeb = () -> {
            WebView webView = getBridge() != null ? getBridge().getWebView() : null;
            if (webView != null) webView.evaluateJavascript(
                    "window.__brasanixExternalPoke&&window.__brasanixExternalPoke()", null);
        };
        // The application context is passed because it outlives this activity.
        ExternalOpen.handle(appContext, intent, pokeWeb);
    }

    private AuthBridge auth;

    static class Guard extends BridgeWebViewClient {

        Guard(Bridge bridge) { super(bridge); }

        static boolean isApp(Uri u) {
            return "https".equals(u.getScheme()) && HOST.equals(u.getHost())
                    && (u.getPort() == -1 || u.getPort() == 443);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Uri u = request.getUrl();
            String scheme = u.getScheme();
            // Only http and https are filtered; other schemes such as data: or blob: go on to the
            // bridge.
            boolean external = "http".equals(scheme) || "https".equals(scheme);
            if (external && !isApp(u)) {
                Map<String, String> h = new HashMap<>();
                h.put("Content-Security-Policy", CSP);
                // Returning an empty 403 instead of null matters, because a null result lets the
                // WebView fetch the URL from the network itself.
                return new WebResourceResponse("text/plain", "utf-8", 403, "Blocked", h,
                        new ByteArrayInputStream(new byte[0]));
            }
            // Directory paths load their index.html.
            String path = u.getPath();
            // For example /docs/ becomes /docs/index.html; the root "/" has length 1 and is left
            // to the bridge unchanged.
            WebResourceRequest routed = (path != null && path.length() > 1 && path.endsWith("/"))
                    ? new Rewritten(request, u.buildUpon().path(path + "index.html").build())
                    : request;
            WebResourceResponse res = super.shouldInterceptRequest(view, routed);
            if (res != null) {
                Map<String, String> h = new HashMap<>();
                // The bridge's own headers are copied first, then the security headers overwrite
                // any with the same name.
                if (res.getResponseHeaders() != null) h.putAll(res.getResponseHeaders());
                h.put("Content-Security-Policy", CSP);
                h.put("X-Content-Type-Options", "nosniff");
                h.put("Referrer-Policy", "no-referrer");
                h.put("X-Frame-Options", "SAMEORIGIN");
                res.setResponseHeaders(h);
            }
            return res;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri u = request.getUrl();
            // Returning false lets the WebView load the URL itself; app URLs, blob: and about:
            // load, and every other URL, including external links, is cancelled.
            if (isApp(u)) return false;
            String scheme = u.getScheme();
            return !("blob".equals(scheme) || "about".equals(scheme));
        }
    }

    /**
     * Changes only the URL of a request; every other getter delegates to the wrapped original.
     */
    static class Rewritten implements WebResourceRequest {
        final WebResourceRequest original;
        final Uri url;

        Rewritten(WebResourceRequest original, Uri url) {
            this.original = original;
            this.url = url;
        }

        @Override public Uri getUrl() { return url; }
        @Override public boolean isForMainFrame() { return original.isForMainFrame(); }
        @Override public boolean isRedirect() { return original.isRedirect(); }
        @Override public boolean hasGesture() { return original.hasGesture(); }
        @Override public String getMethod() { return original.getMethod(); }
        @Override public Map<String, String> getRequestHeaders() { return original.getRequestHeaders(); }
    }
}
