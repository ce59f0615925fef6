package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.MediaStore;
import android.webkit.WebView;

import java.util.Map;
import java.util.TreeMap;

import ai.brasanix.office.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device that starts the app (README: the start command): a debuggable build with
 * a WebView installed, the device's MediaStore and Android keystore (stand-ins in this folder),
 * MainActivity launched from the launcher intent under Robolectric, then what it loaded and the
 * interfaces it registered are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /**
     * A debuggable build, with the device's WebView, MediaStore and keystore in place, launched
     * with the given intent.
     */
    public static ActivityController<MainActivity> launch(Intent intent) {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        AndroidKeyStoreProvider.install();
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** As the launcher starts it. */
    public static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    @Test
    public void start() {
        MainActivity activity = launch().get();
        WebView webView = activity.getBridge().getWebView();
        Map<String, Object> interfaces =
                new TreeMap<>(ReflectionHelpers.<Map<String, Object>>getField(shadowOf(webView), "javascriptInterfaces"));
        System.out.println("Started " + activity.getComponentName().flattenToShortString());
        System.out.println("Loaded " + shadowOf(webView).getLastLoadedUrl());
        interfaces.forEach((name, bridge) ->
                System.out.println("Interface " + name + " -> " + bridge.getClass().getSimpleName()));
        System.out.println("WebViewClient " + shadowOf(webView).getWebViewClient().getClass().getName());
        System.out.println("WebChromeClient " + shadowOf(webView).getWebChromeClient().getClass().getName());
    }
}
