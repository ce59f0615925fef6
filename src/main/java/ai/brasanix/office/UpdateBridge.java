package ai.brasanix.office;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** Update check: fetches the version file, compares it to the installed versionName,
 *  and answers a poller from the page. Updating means opening the Play listing.
 *  The fetch runs on a daemon worker thread; nothing here blocks the UI. */
public class UpdateBridge {
    private final Activity act;
    private final String current;
    private volatile String result = "";
    private int gen = 0;

    static final String URL_VERSION = "https://office.vendor.example/app-version.json";
    static final int MAX_BYTES = 64 * 1024; // cap on the response size
    static final long LATER_MS = 24 * 60 * 60 * 1000L; // a dismissal silences that version for a day

    UpdateBridge(Activity a) {
        act = a;
        String v = "";
        // A failed lookup or a null versionName leaves current as "", which newer reads as version
        // 0.
        try { v = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName; } catch (Exception ignored) {}
        current = v != null ? v : "";
        start(false);
    }

    private synchronized void start(boolean force) {
        final int g = ++gen; result = ""; // a stale result never leaks into a new check
        Thread t = new Thread(() -> check(force, g), "vendor-update");
        t.setDaemon(true); t.start();
    }

    private void check(boolean force, int g) {
        String out = "{\"error\":1}"; // non-200 and failures report an error
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(URL_VERSION).openConnection();
            c.setConnectTimeout(8000); c.setReadTimeout(8000);
            // Redirects are not followed, so a 3xx reply reports an error.
            c.setUseCaches(false); c.setInstanceFollowRedirects(false);
            c.setRequestProperty("Accept", "application/json");
            if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
                out = "{}"; // 200, nothing available
                try (InputStream in = c.getInputStream(); ByteArrayOutputStream bo = new ByteArrayOutputStream()) {
                    byte[] buf = new byte[8192]; int n;
                    // The cap is checked after each write, so reading stops once more than
                    // MAX_BYTES (64 KiB) has arrived.
                    while ((n = in.read(buf)) > 0) { bo.write(buf, 0, n); if (bo.size() > MAX_BYTES) throw new Exception("too big"); }
                    JSONObject android = new JSONObject(bo.toString("UTF-8")).optJSONObject("android");
                    // With no "android" object the version is "", which newer rejects, leaving
                    // "{}".
                    String v = android == null ? "" : android.optString("version", "");
                    // A forced check skips the dismissal lookup.
                    if (newer(v, current) && (force || !skipped(v))) {
                        out = new JSONObject()
                            .put("version", v).put("notes", android.optString("notes", "")).toString();
                    }
                }
            }
        } catch (Exception ignored) { out = "{\"error\":1}"; /* offline / unreachable / malformed */ }
        finally { if (c != null) c.disconnect(); } // release the socket even on an early `out`
        synchronized (this) { if (g == gen) result = out; } // a recheck started meanwhile wins
    }

    /** Dotted-numeric compare, missing parts as 0, the installed version's parts cut at
     *  the first non-digit. False when the remote version is not dotted-numeric. */
    static boolean newer(String remote, String current) {
        // Accepts one to four numeric parts. "1.2-beta" or "" gives false, and a part beyond int
        // range throws, which check reports as an error.
        if (remote == null || !remote.matches("\\d+(\\.\\d+){0,3}")) return false;
        String[] a = remote.split("\\."), b = (current == null ? "" : current).split("\\.");
        for (int i = 0, n = Math.max(a.length, b.length); i < n; i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            // E.g. installed "2.3.1-debug" reads as 2,3,1, so remote "2.4" is newer and "2.3" is
            // not. A part with no leading digit counts as 0.
            int y; try { y = i < b.length ? Integer.parseInt(b[i].replaceAll("\\D.*$", "")) : 0; }
                   catch (Exception e) { y = 0; }
            if (x != y) return x > y;
        }
        return false;
    }

    private SharedPreferences prefs() { return act.getSharedPreferences("brasanix-update", Context.MODE_PRIVATE); }
    private boolean skipped(String version) {
        SharedPreferences p = prefs();
        // Silenced only for the dismissed version and only within LATER_MS, so a newer version
        // shows at once.
        return version.equals(p.getString("later", "")) && System.currentTimeMillis() - p.getLong("at", 0) < LATER_MS;
    }

    @JavascriptInterface public String latest() { return result; } // "" pending, else {version,notes} or {error:1} or {}
    @JavascriptInterface public void recheck() { start(true); }    // forced: ignores a "later" dismissal
    @JavascriptInterface public void later() {
        try {
            // While a check is pending the result is "" and fails to parse, so nothing is stored.
            JSONObject r = new JSONObject(result);
            prefs().edit().putString("later", r.optString("version", "")).putLong("at", System.currentTimeMillis()).apply();
        } catch (Exception ignored) {}
    }

    @JavascriptInterface public void openStore() {
        final String pkg = act.getPackageName();
        act.runOnUiThread(() -> {
            // The market: link comes first; with no app to handle it, the web listing opens
            // instead.
            try { act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg))
                      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
            catch (ActivityNotFoundException e) {
                try { act.startActivity(new Intent(Intent.ACTION_VIEW,
                          Uri.parse("https://play.google.com/store/apps/details?id=" + pkg))
                          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); } catch (Exception ignored) {}
            }
        });
    }
}
