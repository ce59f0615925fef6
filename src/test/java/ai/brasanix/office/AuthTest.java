/*
 * Robolectric tests of the sign-in bridge against a local sign-in server: each test starts a flow
 * under a page-chosen id, plays the browser over HTTP and hands the redirect back to the activity
 * as a new intent. Results are read from the script the bridge evaluates, whose JSON argument done
 * unpacks, together with session() and the server's own records. The server is created and its
 * user set before launch, and stopped after each test.
 */
package ai.brasanix.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.SignInServer;

/** Sign-in, logout and account deletion against the sign-in server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    private SignInServer server;
    private ActivityController<MainActivity> app;
    private AuthBridge auth;

    @Before
    public void start() throws Exception {
        // The user belongs to the staff group; the outsider test swaps this for a guest group to
        // be denied.
        server = new SignInServer();
        server.user = new JSONObject().put("name", "김하나").put("email", "hana@brasanix.ai")
                .put("groups", new JSONArray().put("/brasanix/staff"));
        app = Device.launch();
        auth = (AuthBridge) Device.bridge(app, "BrasanixAuthNative");
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The authorization URL that the app opened in the browser. */
    Uri browserOpened() {
        Intent[] opened = new Intent[1];
        // The browser intent may show up only after the main looper runs, so await polls until one
        // has been started.
        Device.await(() -> (opened[0] = shadowOf(app.get()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        return opened[0].getData();
    }

    /** Plays the browser: follows the authorization URL and hands the redirect to the app. */
    void browse() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(browserOpened().toString()).openConnection();
        // Redirects are not followed: the 302 Location is the app's return URL, delivered to the
        // activity as a browser would.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(c.getHeaderField("Location"))));
    }

    /** What the page's __brasanixAuthDone receives for this id. */
    String done(String id) throws Exception {
        String call = "window.__brasanixAuthDone('" + id + "',";
        Device.await(() -> Device.lastJs(app).contains(call));
        String js = Device.lastJs(app);
        // The call ends with a closing parenthesis. For
        // window.__brasanixAuthDone('a1',"{\"signedIn\":true}") the text after the prefix, less
        // its last character, is a JSON string literal; wrapping it in brackets lets JSONArray
        // parse it and getString(0) returns the inner JSON text.
        return new JSONArray("[" + js.substring(js.indexOf(call) + call.length(), js.length() - 1) + "]").getString(0);
    }

    /**
     * Completes a whole sign-in under the id in, for tests that need a signed-in start.
     */
    void signIn() throws Exception {
        auth.start("in", "google");
        browse();
        assertTrue(new JSONObject(done("in")).getBoolean("signedIn"));
    }

    @Test
    public void signInAndOut() throws Exception {
        JSONObject before = new JSONObject(auth.session());
        assertFalse(before.getBoolean("signedIn"));
        // Before sign-in the session lists the two providers the bridge accepts, in this order.
        assertEquals("[\"google\",\"apple\"]", before.getJSONArray("providers").toString());

        auth.start("a1", "google");
        browse();
        JSONObject user = new JSONObject(done("a1")).getJSONObject("user");
        assertEquals("김하나", user.getString("name"));
        assertEquals("hana@brasanix.ai", user.getString("email"));
        assertEquals("google", user.getString("provider"));
        // The provider reaches the server as kc_idp_hint, and offline_access is asked for.
        assertEquals("google", server.lastAuthorize.get("kc_idp_hint"));
        assertTrue(server.lastAuthorize.get("scope").contains("offline_access"));
        assertEquals("김하나", new JSONObject(auth.session()).getJSONObject("user").getString("name"));
        // The stored preferences hold a ct entry but not the email in plain text.
        String stored = app.get().getSharedPreferences(AuthBridge.KEY, 0).getAll().toString();
        assertTrue(stored.contains("ct=") && !stored.contains("hana@"));

        auth.logout("a2");
        // Logout reports null, which done returns as the text null; the server then has no live
        // session left.
        assertEquals("null", done("a2"));
        assertFalse(new JSONObject(auth.session()).getBoolean("signedIn"));
        assertEquals(0, server.liveSessions());
    }

    @Test
    public void slowDiscoveryLeavesTheScreenFree() throws Exception {
        // The server is stopped so its port can be bound by a socket that accepts and never
        // replies.
        server.stop();
        // A network that takes the request and never answers.
        try (ServerSocket silent = new ServerSocket(SignInServer.PORT, 0, InetAddress.getByName("127.0.0.1"))) {
            auth.start("f1", "google");
            try (Socket held = silent.accept()) {
                long begun = System.nanoTime();
                // Pausing, resuming and delivering a redirect must all finish within two seconds
                // while the network call hangs, so that call does not block the main thread.
                app.pause().resume();
                app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(AuthBridge.REDIRECT + "?state=s&code=c")));
                assertTrue(System.nanoTime() - begun < Duration.ofSeconds(2).toNanos());
            }
        }
        // Once the held connection is closed, the pending sign-in ends with error.
        assertEquals("error", new JSONObject(done("f1")).getString("error"));
    }

    @Test
    public void outsiderIsDeniedAndItsSessionEnded() throws Exception {
        // A user outside the staff group is denied, and the bridge ends the server session it had
        // just opened.
        server.user.put("groups", new JSONArray().put("/brasanix/guest"));
        auth.start("b1", "apple");
        browse();
        assertEquals("denied", new JSONObject(done("b1")).getString("error"));
        assertEquals(0, server.liveSessions());
        assertFalse(new JSONObject(auth.session()).getBoolean("signedIn"));

        // A provider not in the accepted list ends with error.
        auth.start("b2", "facebook");
        assertEquals("error", new JSONObject(done("b2")).getString("error"));
    }

    @Test
    public void browserReturnsWithoutOrAgainstARedirect() throws Exception {
        auth.start("c1", "google");
        browserOpened();
        // Returning from the browser with no redirect: after two seconds of looper time the
        // sign-in is reported as cancel.
        app.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("cancel", new JSONObject(done("c1")).getString("error"));

        // offline_access refused: the same sign-in is asked again without it.
        server.refuseOfflineAccess = true;
        // The first authorize is refused because it asks for offline_access; the second browse
        // follows the retry, whose scope leaves it out.
        auth.start("c2", "google");
        browse();
        browse();
        assertFalse(server.lastAuthorize.get("scope").contains("offline_access"));
        assertTrue(new JSONObject(done("c2")).getBoolean("signedIn"));
    }

    @Test
    public void deletedAccountSignsOut() throws Exception {
        signIn();
        // Deletion also goes through the browser, with kc_action set and the same provider hint as
        // the sign-in.
        auth.deleteAccount("d1");
        browse();
        assertEquals("delete_account", server.lastAuthorize.get("kc_action"));
        assertEquals("google", server.lastAuthorize.get("kc_idp_hint"));
        JSONObject result = new JSONObject(done("d1"));
        assertTrue(result.getBoolean("deleted"));
        assertFalse(result.getBoolean("signedIn"));
        assertFalse(new JSONObject(auth.session()).getBoolean("signedIn"));
    }

    @Test
    public void accountLeftInPlaceOrExpiredIsNotDeleted() throws Exception {
        signIn();
        auth.deleteAccount("e1");
        browserOpened();
        // Returning without a redirect cancels the deletion and keeps the user signed in.
        app.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("cancel", new JSONObject(done("e1")).getString("error"));
        assertTrue(new JSONObject(auth.session()).getBoolean("signedIn"));

        // With the server's sessions ended, deletion reports relogin, while the local session
        // still counts as signed in.
        server.endSessions();
        auth.deleteAccount("e2");
        JSONObject expired = new JSONObject(done("e2"));
        assertEquals("relogin", expired.getString("error"));
        assertTrue(expired.getBoolean("signedIn"));
    }
}
