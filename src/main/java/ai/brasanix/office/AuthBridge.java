/*
 * Runs an OpenID Connect login, account deletion and logout for a WebView page, using the issuer,
 * client id and providers read from a raw JSON config. The page calls session, start,
 * deleteAccount and logout. Network work runs on background threads, and each result comes back
 * through finish, which calls window.__brasanixAuthDone(id, json) on the UI thread. authorize
 * opens a PKCE authorization URL in a browser. The activity must pass the return URI to onRedirect
 * and call onResume when it comes back. A successful login stores issuer, user and refresh token
 * in preferences, encrypted with an AndroidKeyStore AES-GCM key. One pending flow at a time is
 * kept in the p-fields, guarded by synchronized(this).
 */
package ai.brasanix.office;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthBridge {
    /**
     * Serves as both the SharedPreferences file name and the keystore alias, so both are tied to
     * one name.
     */
    static final String KEY = "brasanix-login";
    /**
     * The config can only narrow this list, and the providers list keeps this order.
     */
    static final String[] PROVIDERS = { "google", "apple" };
    /**
     * Matched exactly against each entry of the id_token "groups" claim by staff().
     */
    static final String[] STAFF = { "/brasanix/staff", "/brasanix/manager", "/brasanix/admin" };
    /**
     * Cap for every body read through read(), 262,144 bytes. It is checked after each chunk, so up
     * to 8,191 more bytes can be buffered before the throw.
     */
    static final int MAX = 256 * 1024;
    /**
     * Sent both in the authorization request and in the code exchange, and must match the scheme
     * and path that onRedirect accepts.
     */
    static final String REDIRECT = "ai.brasanix.office:/oauth2redirect";

    private final Activity act;
    private final WebView wv;
    private final SharedPreferences prefs;
    /**
     * Main-thread handler, used because startActivity and evaluateJavascript are posted here from
     * worker threads.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /* config (fail closed unless every field validates) */
    private String issuer = "";
    /**
     * Stays empty unless the whole config validates, together with issuer.
     */
    private String clientId = "";
    private final List<String> providers = new ArrayList<>();
    /**
     * True only for a debuggable build whose config asks for it and whose issuer is plain http at
     * one fixed host. open() otherwise refuses non-https URLs.
     */
    private boolean allowHttp = false;
    /**
     * Volatile so a discovery document written by one worker thread is seen by the others without
     * a lock.
     */
    private volatile JSONObject meta = null;
    /**
     * Default 30 minutes, which is 1,800,000 ms. checkDeleted uses it as the longest gap allowed
     * between preflight and the final check.
     */
    private long idleMs = 30L * 60 * 1000;

    /* pending in-flight login */
    private String pId = null, pState, pNonce, pVerifier, pProvider;
    /**
     * Set only after the browser was actually launched, so onResume ignores returns from flows
     * that never left the app.
     */
    private boolean pLeft = false;
    /**
     * Marks the pending flow as a deletion, so the redirect and resume paths end in checkDeleted
     * instead of a code exchange.
     */
    private boolean pDelete = false;
    /**
     * Once set it stays set for this instance, so every later authorization drops offline_access.
     */
    private boolean noOffline = false;
    /**
     * Time of the last successful deletion preflight, or 0 for none. checkDeleted reads it and
     * resets it.
     */
    private long preflightAt = 0;

    /**
     * Any exception while reading or parsing the config is swallowed and leaves issuer empty, so
     * the bridge reports itself unconfigured.
     */
    AuthBridge(Activity act, WebView wv) {
        this.act = act;
        this.wv = wv;
        prefs = act.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        try (InputStream is = act.getResources().openRawResource(R.raw.login)) {
            JSONObject c = new JSONObject(read(is));
            String iss = c.optString("issuer", "").replaceAll("/+$", "");
            String cid = c.optString("clientId", "");
            boolean debuggable = (act.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            Uri u = Uri.parse(iss);
            boolean ah = debuggable && c.optBoolean("allowHttpForTest", false)
                    && "http".equals(u.getScheme()) && "10.0.2.2".equals(u.getHost());
            // With no "providers" array every known provider is enabled. Otherwise only known
            // names are kept, so ["apple","github"] yields ["apple"].
            JSONArray arr = c.optJSONArray("providers");
            for (String p : PROVIDERS) {
                boolean hit = arr == null;
                if (arr != null) for (int i = 0; i < arr.length(); i++) if (p.equals(arr.optString(i))) hit = true;
                if (hit) providers.add(p);
            }
            // The issuer must be https, or allowed http, and there must be a client id and at
            // least one provider, before any field is taken.
            if (!cid.isEmpty() && !providers.isEmpty() && ("https".equals(u.getScheme()) || ah)) {
                issuer = iss;
                clientId = cid;
                allowHttp = ah;
            }
            // Read even when the rest of the config fails validation. For example, 600 gives
            // 600,000 ms, while 0 or a negative value keeps the default.
            long idle = c.optLong("ssoIdleSeconds", 0);
            if (idle > 0) idleMs = idle * 1000L;
        } catch (Exception ignored) {}
    }

    /**
     * Relies on issuer being assigned only in the same block as clientId.
     */
    boolean configured() {
        return !issuer.isEmpty();
    }

    /** 세션 요약 — 토큰을 JS로 넘기지 않는다. 미로그인이면 프로바이더 목록을 준다. */
    @JavascriptInterface
    public String session() {
        // Returns the text "null" when unconfigured or on any failure. A stored session counts
        // only if it was made for the current issuer, so changing the issuer makes an old session
        // read as signed out.
        try {
            if (!configured()) return "null";
            JSONObject env = load();
            if (env != null && issuer.equals(env.optString("issuer")))
                return new JSONObject().put("signedIn", true).put("user", env.getJSONObject("user")).toString();
            return new JSONObject().put("signedIn", false).put("providers", new JSONArray(providers)).toString();
        } catch (Exception e) {
            return "null";
        }
    }

    /** provider는 kc_idp_hint로 넘겨 해당 IdP를 직접 태운다. */
    @JavascriptInterface
    public String start(String id, String provider) {
        // The id is filtered here because finish splices it into a JavaScript string literal.
        id = clean(id);
        // The call always returns "OK". The real outcome, including this immediate error, arrives
        // through the callback.
        if (!configured() || !providers.contains(provider)) {
            finish(id, err("error"));
            return "OK";
        }
        authorize(id, provider, false);
        return "OK";
    }

    /**
     * 회원탈퇴 — 저장된 refresh token으로 세션이 살아 있는지 먼저 확인한 뒤
     * kc_action=delete_account 를 kc_idp_hint 와 함께 태운다. 실제 삭제 여부는
     * 돌아온 뒤 checkDeleted 가 새 토큰을 받을 수 있는지 다시 재서 판정한다.
     */
    @JavascriptInterface
    public String deleteAccount(String rawId) {
        // Needs a stored session for the current issuer, because deletion is proven later by that
        // session's refresh token failing.
        String id = clean(rawId);
        JSONObject env = load();
        if (!configured() || env == null || !issuer.equals(env.optString("issuer"))) {
            finish(id, err("error"));
            return "OK";
        }
        // The provider recorded at login becomes the IdP hint, or an empty hint if the stored user
        // has none.
        String provider = env.optJSONObject("user") != null ? env.optJSONObject("user").optString("provider", "") : "";
        new Thread(() -> {
            try {
                String rt = env.optString("refreshToken", "");
                if (rt.isEmpty()) {
                    finish(id, err("relogin"));
                    return;
                }
                // A live refresh is required before the browser is opened. A 200 proves the
                // session exists now, which the later checkDeleted result is compared against.
                Object[] r = refresh(rt);
                int code = (Integer) r[0];
                String body = (String) r[1];
                // The rotated token is saved before leaving, so that checkDeleted tests the newest
                // token. preflightAt opens the time window it measures.
                if (code == 200) {
                    String nrt = new JSONObject(body).optString("refresh_token", "");
                    if (!nrt.isEmpty()) {
                        env.put("refreshToken", nrt);
                        save(env);
                    }
                    synchronized (this) {
                        preflightAt = System.currentTimeMillis();
                    }
                    // An unknown or removed provider gives an empty hint, and authorize then omits
                    // kc_idp_hint.
                    authorize(id, providers.contains(provider) ? provider : "", true);
                } else if (code == 400 && "invalid_grant".equals(
                        new JSONObject(body.isEmpty() ? "{}" : body).optString("error"))) {
                    /* 만료면 탈퇴 흐름에 태울 수 없다. signedIn:true 를 담아 JS가 미로그인 분기로
                       가지 않게 한다. */
                    finish(id, "{\"signedIn\":true,\"error\":\"relogin\"}");
                } else {
                    // Any other status, such as a server or client error, is not treated as an
                    // expired session.
                    finish(id, err("error"));
                }
            } catch (Exception e) {
                finish(id, err("error"));
            }
        }, "brasanix-delete-preflight").start();
        return "OK";
    }

    /** refresh_token grant 교환.
     *  200: refresh_token 회전. 400+invalid_grant: 만료. (Object[]{code, body}) */
    private Object[] refresh(String rt) throws Exception {
        // The token endpoint comes from the validated discovery document, and open() again limits
        // it to the issuer's origin.
        HttpURLConnection c = open(discover().getString("token_endpoint"));
        try {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream os = c.getOutputStream()) {
                os.write(("grant_type=refresh_token&refresh_token=" + enc(rt) + "&client_id=" + enc(clientId))
                        .getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            String body = "";
            // On a non-200 status the error stream is read, so the caller can parse an
            // invalid_grant body. A null stream leaves the body empty.
            try (InputStream is = code == 200 ? c.getInputStream() : c.getErrorStream()) {
                if (is != null) body = read(is);
            }
            return new Object[] { code, body };
        } finally {
            c.disconnect();
        }
    }

    /**
     * Takes the single pending slot, and any previous pending id is finished with "cancel".
     * Discovery and secret generation run off the UI thread, and the secrets are stored only if
     * this id still owns the slot.
     */
    private void authorize(String id, String hint, boolean delPreflight) {
        synchronized (this) {
            if (pId != null) finish(pId, err("cancel"));
            pId = id;
            pLeft = false;
            pDelete = delPreflight;
        }
        new Thread(() -> {
            try {
                JSONObject m = discover();
                SecureRandom sr = new SecureRandom();
                // 32 random bytes give a 43-character base64url verifier, and 16 bytes give
                // 22-character state and nonce values.
                String verifier = rnd(sr, 32), state = rnd(sr, 16), nonce = rnd(sr, 16);
                // The challenge is the base64url SHA-256 of the verifier's ASCII bytes, which is
                // what the S256 method declares.
                byte[] dg = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
                String challenge = b64(dg);
                synchronized (this) {
                    if (!id.equals(pId)) return; /* evicted while discovering */
                    pState = state; pNonce = nonce; pVerifier = verifier; pProvider = hint;
                }
                Uri.Builder b = Uri.parse(m.getString("authorization_endpoint")).buildUpon()
                        .appendQueryParameter("response_type", "code")
                        .appendQueryParameter("client_id", clientId)
                        .appendQueryParameter("redirect_uri", REDIRECT)
                        .appendQueryParameter("scope", noOffline ? "openid profile email" : "openid profile email offline_access")
                        .appendQueryParameter("state", state)
                        .appendQueryParameter("nonce", nonce)
                        .appendQueryParameter("code_challenge", challenge)
                        .appendQueryParameter("code_challenge_method", "S256");
                if (!hint.isEmpty()) b.appendQueryParameter("kc_idp_hint", hint);
                if (delPreflight) b.appendQueryParameter("kc_action", "delete_account");
                Uri uri = b.build();
                ui.post(() -> {
                    try {
                        // The BROWSABLE category restricts the view intent to activities that
                        // accept browsable links.
                        act.startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE));
                        synchronized (this) {
                            if (id.equals(pId)) pLeft = true; /* 새 pId면 그 흐름이 스스로 런치한다 */
                        }
                    } catch (ActivityNotFoundException e) {
                        // fail clears the slot only if this id still owns it, so a newer flow is
                        // not disturbed.
                        fail(id, "error");
                    }
                });
            } catch (Exception e) {
                fail(id, "error");
            }
        }, "brasanix-login").start();
    }

    @JavascriptInterface
    public String logout(String rawId) {
        // Preferences are cleared before the network call, so the local sign-out holds even when
        // ending the server session fails. The callback always receives "null".
        String id = clean(rawId);
        new Thread(() -> {
            JSONObject env = load();
            prefs.edit().clear().apply();
            if (env != null && configured()) {
                try {
                    // Uses the refresh token loaded before the clear, and endSession returns
                    // quietly when it is empty.
                    endSession(discover(), env.optString("refreshToken", ""));
                } catch (Exception ignored) {}
            }
            finish(id, "null");
        }, "brasanix-logout").start();
        return "OK";
    }

    /** 브라우저에서 되돌아온 리다이렉트. 우리 것이 아니면 false. */
    boolean onRedirect(Uri u) {
        // Returns true for every URI with this scheme and path, even one it ignores, so the caller
        // treats it as handled.
        if (u == null || !"ai.brasanix.office".equals(u.getScheme()) || !"/oauth2redirect".equals(u.getPath()))
            return false;
        String id, nonce, verifier, hint;
        boolean delFlow;
        synchronized (this) {
            // A missing pending flow or a state mismatch leaves the pending flow running, so the
            // real redirect can still complete it.
            if (pId == null || pState == null || !pState.equals(u.getQueryParameter("state")))
                return true; /* stale/forged — pending untouched */
            // The values are copied and pId is cleared under the lock, so onResume's delayed task
            // finds the slot taken and stays out of it.
            id = pId; nonce = pNonce; verifier = pVerifier; hint = pProvider; delFlow = pDelete;
            pId = null;
        }
        // In a deletion flow, code and error in the redirect are ignored; the outcome is measured
        // by checkDeleted.
        if (delFlow) {
            checkDeleted(id);
            return true;
        }
        String code = u.getQueryParameter("code");
        String oauthErr = u.getQueryParameter("error");
        /* offline_access가 거부되면(invalid_scope) 그것 없이 한 번만 더 시도한다 */
        if (code == null && "invalid_scope".equals(oauthErr) && !noOffline) {
            noOffline = true;
            authorize(id, hint, false);
            return true;
        }
        if (code == null) {
            // A user refusal maps to "cancel", and every other error or a missing code maps to
            // "error".
            finish(id, err("access_denied".equals(oauthErr) ? "cancel" : "error"));
            return true;
        }
        new Thread(() -> {
            try {
                JSONObject m = discover();
                // The verifier saved with this flow's state proves that this client started the
                // authorization.
                JSONObject t = post(m.getString("token_endpoint"),
                        "grant_type=authorization_code&code=" + enc(code)
                                + "&redirect_uri=" + enc(REDIRECT)
                                + "&client_id=" + enc(clientId)
                                + "&code_verifier=" + enc(verifier));
                // post returns null for any status other than 200 or 204, which is reported as a
                // plain error.
                if (t == null) { finish(id, err("error")); return; }
                JSONObject p = claims(t.optString("id_token"));
                // The aud claim may be one string or an array, and the client id must appear in
                // either form.
                Object aud = p.opt("aud");
                boolean audOk;
                if (aud instanceof JSONArray) {
                    audOk = false;
                    for (int i = 0; i < ((JSONArray) aud).length(); i++)
                        if (clientId.equals(((JSONArray) aud).optString(i))) audOk = true;
                } else {
                    audOk = clientId.equals(String.valueOf(aud));
                }
                // The exp claim is in seconds and is multiplied by 1000 to compare with the clock.
                // An expiry at or before now, or a missing exp, which reads as 0, rejects the
                // token.
                if (!issuer.equals(p.optString("iss")) || !audOk || !nonce.equals(p.optString("nonce"))
                        || p.optLong("exp", 0) * 1000L <= System.currentTimeMillis()) {
                    finish(id, err("error"));
                    return;
                }
                // The staff group check applies only when the issuer path ends with
                // /realms/brasanix. A non-staff user's new session is ended before "denied" is
                // reported.
                if (issuer.endsWith("/realms/brasanix") && !staff(p)) {
                    endSession(m, t.optString("refresh_token", "")); /* 발급한 세션을 붙잡고 있지 않는다 */
                    finish(id, err("denied"));
                    return;
                }
                // The display name falls back from name, to preferred_username, to email. If all
                // are empty, a fixed default label is stored.
                String email = p.optString("email", "");
                String name = p.optString("name", p.optString("preferred_username", email));
                JSONObject user = new JSONObject()
                        .put("name", name.isEmpty() ? "사용자" : name)
                        .put("email", email)
                        .put("provider", hint); /* 실제 IdP가 아니라 요청한 힌트를 기록한다 */
                // The refresh token may be empty, for example when offline_access was dropped.
                // deleteAccount then answers "relogin".
                JSONObject env = new JSONObject()
                        .put("issuer", issuer)
                        .put("user", user)
                        .put("refreshToken", t.optString("refresh_token", ""));
                // Saved before finish, so a session() call made from the callback already sees the
                // user as signed in.
                save(env);
                finish(id, new JSONObject().put("signedIn", true).put("user", user).toString());
            } catch (Exception e) {
                finish(id, err("error"));
            }
        }, "brasanix-login-token").start();
        return true;
    }

    /* --- 브라우저에서 돌아왔는데 아직 pending이면 잠시 뒤 취소로(탈퇴 흐름은 삭제 확인으로) 끝낸다. --- */
    void onResume() {
        // Acts only when a flow is pending and its browser was launched. Otherwise a return to the
        // app means nothing.
        final String id;
        synchronized (this) {
            id = pId;
            if (id == null || !pLeft) return;
        }
        // The 1,500 ms delay lets a redirect intent that arrives with the resume take the slot
        // first. Only a flow still pending afterwards is cancelled.
        ui.postDelayed(() -> {
            boolean delFlow;
            synchronized (this) {
                if (!id.equals(pId)) return; /* 토큰 교환 중에 들어왔다 — onRedirect가 종결짓는다 */
                pId = null;
                delFlow = pDelete;
            }
            if (delFlow) {
                checkDeleted(id);
                return;
            }
            finish(id, err("cancel"));
        }, 1500);
    }

    /**
     * 탈퇴 플로의 종결 판정 — 저장된 refresh token으로 다시 교환해 본다.
     * 200이면 삭제되지 않은 것이고, invalid_grant가 preflight 뒤 idle 시간 안에 나오면
     * 계정이 삭제된 것으로 보고 로컬 세션을 지운다.
     */
    private void checkDeleted(String id) {
        // Decides deletion from the same stored refresh token that was confirmed live during the
        // preflight.
        new Thread(() -> {
            try {
                JSONObject env = load();
                String rt = env == null ? "" : env.optString("refreshToken", "");
                if (rt.isEmpty()) { finish(id, err("error")); return; }
                Object[] r = refresh(rt);
                int code = (Integer) r[0];
                String body = (String) r[1];
                // A working token means the account still exists, so the result is "cancel", and
                // the rotated token is kept.
                if (code == 200) {
                    String nrt = new JSONObject(body).optString("refresh_token", "");
                    if (!nrt.isEmpty()) { env.put("refreshToken", nrt); save(env); }
                    finish(id, err("cancel"));
                    return;
                }
                if (code == 400 && "invalid_grant".equals(
                        new JSONObject(body.isEmpty() ? "{}" : body).optString("error"))) {
                    long dt;
                    synchronized (this) {
                        // With no preflight, dt becomes Long.MAX_VALUE and always exceeds idleMs.
                        // For example, a preflight 20 minutes earlier gives dt 1,200,000, which is
                        // within the 1,800,000 default. Resetting to 0 stops a second check from
                        // reusing the window.
                        dt = preflightAt == 0 ? Long.MAX_VALUE : System.currentTimeMillis() - preflightAt;
                        preflightAt = 0;
                    }
                    if (dt > idleMs) { finish(id, err("error")); return; } /* 시간 창이 신뢰의 근거다 */
                    // The stored session is deleted locally only on this path.
                    prefs.edit().clear().apply();
                    finish(id, "{\"signedIn\":false,\"deleted\":true}");
                    return;
                }
                finish(id, err("error")); /* invalid_client 등: 앱 설정 버그를 계정 상태로 판정하지 않는다 */
            } catch (Exception e) {
                finish(id, err("error"));
            }
        }, "brasanix-delete-check").start();
    }

    /**
     * Used by authorize's worker and UI callbacks, which may run after a newer flow has taken the
     * slot.
     */
    private void fail(String id, String code) {
        synchronized (this) {
            if (id.equals(pId)) pId = null;
        }
        finish(id, err(code));
    }

    /**
     * Can be called from any thread. The id contains only characters kept by clean, and the value
     * is quoted as a JSON string. The callback runs only if the page defined it.
     */
    private void finish(String id, String value) {
        String js = "window.__brasanixAuthDone&&window.__brasanixAuthDone('" + id + "'," + JSONObject.quote(value) + ")";
        ui.post(() -> wv.evaluateJavascript(js, null));
    }

    /**
     * Callers pass only fixed literal codes, so the code needs no escaping.
     */
    private static String err(String code) {
        return "{\"signedIn\":false,\"error\":\"" + code + "\"}";
    }

    /**
     * null becomes "", and for example "a'b;1" becomes "ab1".
     */
    private static String clean(String s) {
        return s == null ? "" : s.replaceAll("[^0-9A-Za-z_-]", "");
    }

    /**
     * A missing or non-array groups claim means not staff. One exact match with any path in STAFF
     * is enough.
     */
    private static boolean staff(JSONObject c) {
        JSONArray arr = c.optJSONArray("groups");
        if (arr == null) return false;
        for (int i = 0; i < arr.length(); i++)
            for (String g : STAFF) if (g.equals(arr.optString(i))) return true;
        return false;
    }

    /* --- PKCE / HTTP --- */

    private static String b64(byte[] a) {
        return Base64.encodeToString(a, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * n random bytes become about 4n/3 base64url characters without padding: 32 gives 43 and 16
     * gives 22.
     */
    private static String rnd(SecureRandom sr, int n) {
        byte[] b = new byte[n];
        sr.nextBytes(b);
        return b64(b);
    }

    /**
     * Form encoding, so a space becomes "+" and reserved characters are percent-encoded.
     */
    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    /**
     * Reads until read returns 0 or -1, throws once the buffer passes MAX, then decodes as UTF-8.
     */
    private static String read(InputStream is) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = is.read(buf)) > 0) {
            bo.write(buf, 0, n);
            if (bo.size() > MAX) throw new Exception("too big");
        }
        return bo.toString("UTF-8");
    }

    /** 토큰을 서명 검증 없이 디코드만 한다 — 토큰 엔드포인트에서 직접 받은 토큰이다. */
    static JSONObject claims(String jwt) throws Exception {
        // Requires exactly three dot-separated parts and returns the decoded middle part as JSON.
        // Bad base64 or bad JSON throws.
        String[] parts = jwt.split("\\.");
        if (parts.length != 3) throw new Exception("id_token");
        return new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING),
                StandardCharsets.UTF_8));
    }

    private boolean sameOrigin(String url) {
        Uri u = Uri.parse(url), iss = Uri.parse(issuer);
        return u.getScheme() != null && u.getScheme().equals(iss.getScheme())
                && u.getHost() != null && u.getHost().equals(iss.getHost())
                && u.getPort() == iss.getPort();
    }

    /**
     * Only a successful discovery is cached. A failure throws and is retried on the next call.
     * No lock is held over the network call, so onResume and onRedirect never wait on it.
     */
    private JSONObject discover() throws Exception {
        if (meta != null) return meta;
        JSONObject m = get(issuer + "/.well-known/openid-configuration");
        // The document's issuer must equal the configured issuer exactly, and both endpoints used
        // later must share its origin.
        if (m == null || !issuer.equals(m.optString("issuer"))
                || !sameOrigin(m.optString("authorization_endpoint"))
                || !sameOrigin(m.optString("token_endpoint"))) throw new Exception("discovery");
        /* end_session_endpoint도 issuer와 같은 출처일 때만 쓴다 */
        if (!sameOrigin(m.optString("end_session_endpoint", ""))) m.remove("end_session_endpoint");
        meta = m;
        return m;
    }

    /**
     * Does nothing without a token or a retained end-session endpoint. A failed or non-2xx reply
     * is ignored, because callers have already decided their outcome.
     */
    private void endSession(JSONObject m, String rt) {
        if (m == null || rt == null || rt.isEmpty() || !m.has("end_session_endpoint")) return;
        try {
            post(m.getString("end_session_endpoint"),
                    "client_id=" + enc(clientId) + "&refresh_token=" + enc(rt));
        } catch (Exception ignored) {}
    }

    /** issuer와 같은 출처만 연다. 리다이렉트를 따라가지 않아 확인한 출처 밖으로 나가지 않는다. */
    private HttpURLConnection open(String u) throws Exception {
        // Every request goes through here, so both the origin check and the https requirement
        // apply to discovery, token and end-session calls alike.
        if (!sameOrigin(u) || (!u.startsWith("https://") && !allowHttp)) throw new Exception("origin");
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(15000);
        c.setUseCaches(false);
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Accept", "application/json");
        return c;
    }

    /**
     * A non-200 status gives null, which discover treats as a failed discovery.
     */
    private JSONObject get(String u) throws Exception {
        HttpURLConnection c = open(u);
        try {
            if (c.getResponseCode() != 200) return null;
            try (InputStream is = c.getInputStream()) {
                return new JSONObject(read(is));
            }
        } finally {
            c.disconnect();
        }
    }

    /**
     * Returns an empty object for 204, parsed JSON for 200 and null for anything else. Only the
     * token exchange inspects the difference.
     */
    private JSONObject post(String u, String form) throws Exception {
        HttpURLConnection c = open(u);
        try {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream os = c.getOutputStream()) {
                os.write(form.getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            if (code == 204) return new JSONObject(); /* end_session 성공 */
            if (code != 200) return null;
            try (InputStream is = c.getInputStream()) {
                return new JSONObject(read(is));
            }
        } finally {
            c.disconnect();
        }
    }

    /* --- 봉인 저장 — AndroidKeyStore AES-GCM.
     *     사용자 인증 요구가 없어서 잠금 상태에서도 백그라운드 갱신이 동작한다. --- */

    private SecretKey key() throws Exception {
        // The key is created lazily under alias KEY on the first use and reused after that. It is
        // a 256-bit AES key for GCM without padding.
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (ks.containsAlias(KEY)) return ((KeyStore.SecretKeyEntry) ks.getEntry(KEY, null)).getSecretKey();
        KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        g.init(new KeyGenParameterSpec.Builder(KEY, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return g.generateKey();
    }

    /**
     * The cipher is initialised without an IV, so the provider picks a fresh one each time. That
     * IV is stored next to the ciphertext and replaces the previous pair.
     */
    private void save(JSONObject env) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key());
        byte[] ct = c.doFinal(env.toString().getBytes(StandardCharsets.UTF_8));
        prefs.edit()
                .putString("iv", Base64.encodeToString(c.getIV(), Base64.NO_WRAP))
                .putString("ct", Base64.encodeToString(ct, Base64.NO_WRAP))
                .apply();
    }

    /**
     * Any failure, including a missing pair, a lost key, a failed GCM tag check or bad JSON,
     * returns null, which callers treat as signed out.
     */
    private JSONObject load() {
        try {
            String iv = prefs.getString("iv", null), ct = prefs.getString("ct", null);
            if (iv == null || ct == null) return null;
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
            return new JSONObject(new String(c.doFinal(Base64.decode(ct, Base64.NO_WRAP)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }
}
