/*
 * Robolectric tests of the update bridge against a local server whose version file body and status
 * each test sets. A check finishes later: latest() stays empty until then and afterwards holds an
 * offer as JSON, {} when nothing newer is there, or an error marker, and check waits for it. A
 * fresh server is started before each test and stopped after it.
 */
package ai.brasanix.office;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.UpdateServer;

/** Update check against the vendor's version file. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private UpdateServer server;

    @Before
    public void startServer() throws Exception {
        server = new UpdateServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static String check(UpdateBridge update, boolean recheck) {
        // recheck starts another check; without it the result of the check made at launch is read.
        if (recheck) update.recheck();
        Device.await(() -> !update.latest().isEmpty());
        return update.latest();
    }

    @Test
    public void newerVersionIsOfferedUntilSilenced() throws Exception {
        server.versionFile = "{\"android\":{\"version\":\"1.2\",\"notes\":\"표 편집 개선\"}}";
        UpdateBridge update = (UpdateBridge) Device.bridge(Device.launch(), "BrasanixUpdate");

        JSONObject offer = new JSONObject(check(update, false));
        assertEquals("1.2", offer.getString("version"));
        assertEquals("표 편집 개선", offer.getString("notes"));

        // later silences this version: a new launch offers nothing until recheck asks again.
        update.later();
        UpdateBridge next = (UpdateBridge) Device.bridge(Device.launch(), "BrasanixUpdate");
        assertEquals("{}", check(next, false));
        assertEquals("1.2", new JSONObject(check(next, true)).getString("version"));
    }

    @Test
    public void sameVersionOrFailureOffersNothing() {
        // Neither the same version nor an older one is offered.
        server.versionFile = "{\"android\":{\"version\":\"1.0.0\"}}";
        UpdateBridge update = (UpdateBridge) Device.bridge(Device.launch(), "BrasanixUpdate");
        assertEquals("{}", check(update, false));

        server.versionFile = "{\"android\":{\"version\":\"0.9.9\"}}";
        assertEquals("{}", check(update, true));

        // An HTTP 500 and an unreachable server both end as {"error":1}.
        server.status = 500;
        assertEquals("{\"error\":1}", check(update, true));

        server.stop();
        assertEquals("{\"error\":1}", check(update, true));
    }

    @Test
    public void openStoreFallsBackToTheWebListing() {
        ActivityController<MainActivity> app = Device.launch();
        UpdateBridge update = (UpdateBridge) Device.bridge(app, "BrasanixUpdate");
        String pkg = app.get().getPackageName();

        // While any activity may start, the market: listing is opened first.
        update.openStore();
        Device.await(() -> true);
        assertEquals(Uri.parse("market://details?id=" + pkg), shadowOf(app.get()).getNextStartedActivity().getData());

        // A device without a store app: only a browser handles the listing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("https");
        web.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, web);
        update.openStore();
        Device.await(() -> true);
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=" + pkg),
                shadowOf(app.get()).getNextStartedActivity().getData());
    }
}
