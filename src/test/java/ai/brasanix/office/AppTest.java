/*
 * Robolectric tests that launch MainActivity through Device and check what the host sets up: the
 * start URL, the seven JavaScript bridges, the request guard, inset padding, following the system
 * font scale and the file chooser. The two static helpers at the end build requests and chooser
 * parameters, so the guard and chrome client can be called directly without a page driving them.
 * Each test reads state back through Robolectric shadows of the WebView and activity.
 */
package ai.brasanix.office;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Start, origin guard, system font scale, HWP file picker. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void launcherStartsTheHostWithEveryBridge() throws Exception {
        // A leftover file in the cache's external-open folder; launching must remove it, which the
        // last assertion of this test checks.
        File stale = new File(new File(RuntimeEnvironment.getApplication().getCacheDir(), "external-open"), "old.bin");
        stale.getParentFile().mkdirs();
        assertTrue(stale.createNewFile());

        ActivityController<MainActivity> app = Device.launch();
        WebView webView = Device.webView(app);

        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://localhost"));
        // Every bridge the page relies on must be registered by launch; a missing one makes bridge
        // return null, and the assertion message names it.
        for (String name : new String[] {"BrasanixUiFontScale", "BrasanixAndroid", "BrasanixOpen",
                "BrasanixShareNative", "BrasanixUpdate", "BrasanixPrintNative", "BrasanixAuthNative"}) {
            assertNotNull(name, Device.bridge(app, name));
        }
        assertTrue(shadowOf(webView).getWebViewClient() instanceof MainActivity.Guard);
        assertTrue(shadowOf(webView).getWebChromeClient() instanceof HwpChromeClient);
        assertFalse(stale.exists());

        // The WebView's parent takes the system bar insets as padding: a 60 top bar and a 40
        // bottom bar become 60 and 40 of padding.
        View root = (View) webView.getParent();
        ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 60, 0, 40)).build());
        assertEquals(60, root.getPaddingTop());
        assertEquals(40, root.getPaddingBottom());
    }

    @Test
    public void releaseBuildRefusesThePlainHttpIssuer() {
        // This first activity is started before the flag changes and is not used further.
        Device.launch(new Intent(Intent.ACTION_MAIN)).get();
        // Clearing FLAG_DEBUGGABLE on the shared application info makes the activity built next
        // run as a release build.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        ActivityController<MainActivity> release =
                Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // In that build the sign-in bridge is not registered at all, while the save bridge still
        // is.
        assertNull(Device.bridge(release, "BrasanixAuthNative"));
        assertNotNull(Device.bridge(release, "BrasanixAndroid"));
    }

    @Test
    public void guardKeepsThePageOnTheAppOrigin() throws Exception {
        ActivityController<MainActivity> app = Device.launch();
        WebView webView = Device.webView(app);
        WebViewClient guard = shadowOf(webView).getWebViewClient();

        // A request to another host is answered by the guard itself with a 403 that still carries
        // the CSP header.
        WebResourceResponse blocked = guard.shouldInterceptRequest(webView, request("https://tracker.example/x.js"));
        assertEquals(403, blocked.getStatusCode());
        assertEquals(MainActivity.CSP, blocked.getResponseHeaders().get("Content-Security-Policy"));
        // Plain http on the same host is refused as well, so the scheme counts as part of the
        // origin.
        assertEquals(403, guard.shouldInterceptRequest(webView, request("http://localhost/")).getStatusCode());

        WebResourceResponse page = guard.shouldInterceptRequest(webView, request("https://localhost/"));
        assertEquals(200, page.getStatusCode());
        Map<String, String> headers = page.getResponseHeaders();
        assertEquals(MainActivity.CSP, headers.get("Content-Security-Policy"));
        assertEquals("nosniff", headers.get("X-Content-Type-Options"));
        assertEquals("no-referrer", headers.get("Referrer-Policy"));
        assertEquals("SAMEORIGIN", headers.get("X-Frame-Options"));
        assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("<title>Brasanix Office</title>"));

        // /dir/ is asked for as /dir/index.html, which the page does not ship, so it comes back
        // empty; a path without a file name would otherwise be answered with the root page.
        WebResourceResponse dir = guard.shouldInterceptRequest(webView, request("https://localhost/dir/"));
        assertEquals(0, dir.getData().readAllBytes().length);
        // The same path without the trailing slash gets a non-empty body, so only the slash form
        // takes the index-file rule.
        assertTrue(guard.shouldInterceptRequest(webView, request("https://localhost/dir")).getData().readAllBytes().length > 0);

        // shouldOverrideUrlLoading returning false lets the WebView navigate: same-origin pages,
        // blob URLs of that origin and about:blank stay inside.
        assertFalse(guard.shouldOverrideUrlLoading(webView, request("https://localhost/docs/a")));
        assertFalse(guard.shouldOverrideUrlLoading(webView, request("blob:https://localhost/5f0c")));
        assertFalse(guard.shouldOverrideUrlLoading(webView, request("about:blank")));
        // True means the WebView does not load the URL: another host, the same host on another
        // port and an intent: URL are all kept out.
        assertTrue(guard.shouldOverrideUrlLoading(webView, request("https://tracker.example/")));
        assertTrue(guard.shouldOverrideUrlLoading(webView, request("https://localhost:8443/")));
        assertTrue(guard.shouldOverrideUrlLoading(webView, request("intent://scan#Intent;end")));
    }

    @Test
    public void pageFollowsTheSystemFontScale() {
        ActivityController<MainActivity> app = Device.launch();
        WebView webView = Device.webView(app);
        MainActivity.UiFontScale scale = (MainActivity.UiFontScale) Device.bridge(app, "BrasanixUiFontScale");

        // A text zoom changed from outside is reset to 100 on resume, and a script is injected for
        // the page to apply the scale itself.
        webView.getSettings().setTextZoom(130);
        app.pause().resume();
        assertEquals(100, webView.getSettings().getTextZoom());
        assertTrue(Device.lastJs(app).contains("brasanix-ui-font-scale"));

        Configuration larger = new Configuration(app.get().getResources().getConfiguration());
        larger.fontScale = 1.3f;
        // Both the configuration handed to the activity and the runtime font scale are set to 1.3.
        RuntimeEnvironment.setFontScale(1.3f);
        webView.getSettings().setTextZoom(130);
        // Evaluating 0 replaces the last recorded script, so the later check proves a fresh
        // injection after the configuration change rather than the one left by resume.
        webView.evaluateJavascript("0", null);
        app.configurationChange(larger);
        assertEquals(1.3f, scale.getScale(), 0.001f);
        assertEquals(100, webView.getSettings().getTextZoom());
        assertTrue(Device.lastJs(app).contains("brasanix-ui-font-scale"));
    }

    @Test
    public void hwpPickerAsksForHwpMimeTypes() {
        ActivityController<MainActivity> app = Device.launch();
        WebView webView = Device.webView(app);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        List<Uri[]> chosen = new ArrayList<>();

        chrome.onShowFileChooser(webView, chosen::add, params(".hwp,.hwpx"));
        Intent picker = shadowOf(app.get()).getNextStartedActivity();
        assertEquals("*/*", picker.getType());
        List<String> mimes = Arrays.asList(picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        for (String mime : HwpChromeClient.HWP_MIMES) assertTrue(mime, mimes.contains(mime));
        // The picked URI reaches the page's callback as a one-element array.
        Uri file = Uri.parse("content://com.example.files/보고서.hwp");
        shadowOf(app.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(1, chosen.size());
        assertArrayEquals(new Uri[] {file}, chosen.get(0));

        // A real MIME type is kept as the intent's type and gets no extra list.
        chrome.onShowFileChooser(webView, chosen::add, params("application/pdf"));
        Intent plain = shadowOf(app.get()).getNextStartedActivity();
        assertEquals("application/pdf", plain.getType());
        assertFalse(plain.hasExtra(Intent.EXTRA_MIME_TYPES));
        // A cancelled pick still calls back once, with null, as a WebView chooser callback must be
        // answered.
        shadowOf(app.get()).receiveResult(plain, Activity.RESULT_CANCELED, null);
        assertEquals(2, chosen.size());
        assertNull(chosen.get(1));
    }

    /**
     * Parameters for a single-file open; the whole accept string comes back as one entry, commas
     * included.
     */
    static WebChromeClient.FileChooserParams params(String accept) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {accept}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() {
                // As the WebView builds it: the first accept type, when it is a MIME type.
                return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType(accept.contains("/") ? accept : "*/*");
            }
        };
    }

    /**
     * A main-frame GET with no headers for the given URL, enough for both guard methods.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }
}
