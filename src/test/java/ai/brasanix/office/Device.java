/*
 * Test helpers that start MainActivity through the app host and reach its WebView, registered
 * JavaScript bridges and last evaluated script through Robolectric shadows. await lets work on
 * other threads finish by idling the main looper between short sleeps.
 */
package ai.brasanix.office;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

import org.robolectric.android.controller.ActivityController;

import stubs.AppHost;

/** Starts the app as Android does and waits on its threads. */
final class Device {
    private Device() {}

    static ActivityController<MainActivity> launch(Intent intent) {
        return AppHost.launch(intent);
    }

    static ActivityController<MainActivity> launch() {
        return AppHost.launch();
    }

    static WebView webView(ActivityController<MainActivity> app) {
        return app.get().getBridge().getWebView();
    }

    /**
     * Returns the object registered under that name, or null when none is.
     */
    static Object bridge(ActivityController<MainActivity> app, String name) {
        return shadowOf(webView(app)).getJavascriptInterface(name);
    }

    static String lastJs(ActivityController<MainActivity> app) {
        // The shadow gives null before any script has run; empty text lets contains checks work
        // from the start.
        String js = shadowOf(webView(app)).getLastEvaluatedJavascript();
        return js == null ? "" : js;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void await(BooleanSupplier condition) {
        // The deadline is checked only after a failed condition, so a condition that already holds
        // never times out.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // Sleeping gives background threads time to post their results to the looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
