package net.openid.appauth.unity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import net.openid.appauth.AuthorizationResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import signin.SignInServer;

/** Plays Unity's part and the browser's for the example and the tests, under Robolectric. */
class UnityHarness {

    static final String CLIENT_ID = "unity-game";
    static final String REDIRECT_URI = "net.openid.appauth.unity:/oauth2redirect";
    static final String PLAYER = "Player";

    /** Installs a browser that AppAuth accepts. */
    static void installBrowser() {
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        browser.signatures = new Signature[] {new Signature("00")};
        ShadowPackageManager packageManager =
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.installPackage(browser);
        ComponentName activity = new ComponentName(browser.packageName, "Browser");
        packageManager.addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        packageManager.addIntentFilterForActivity(activity, filter);
    }

    /** The stand-in's endpoints as static values, with the static client. */
    static JSONObject staticConfig(SignInServer server) throws JSONException {
        String uri = server.getUri();
        return discoveryConfig(server).put("discovery_uri", null)
                .put("client_id", CLIENT_ID)
                .put("authorization_endpoint_uri", uri + "/authorize")
                .put("token_endpoint_uri", uri + "/token")
                .put("end_session_endpoint", uri + "/logout")
                .put("user_info_endpoint_uri", uri + "/userinfo");
    }

    /** The stand-in's discovery document, without a client id. */
    static JSONObject discoveryConfig(SignInServer server) throws JSONException {
        return new JSONObject()
                .put("redirect_uri", REDIRECT_URI)
                .put("end_session_redirect_uri", REDIRECT_URI)
                .put("authorization_scope", "openid profile")
                .put("discovery_uri", server.getUri() + "/.well-known/openid-configuration")
                .put("https_required", false);
    }

    /** A bridge set up as a Unity script does it, with its configuration accepted. */
    static SSOManagerJava setUp(Activity activity, JSONObject config) {
        SSOManagerJava sso = SSOManagerJava.getInstance(activity);
        sso.setConfigValues(config.toString());
        sso.init(activity);
        if (sso.hasConfigurationChanged()) {
            sso.discardOldState();
        }
        return sso;
    }

    /** Runs the main looper until the condition holds, while the bridge's threads work. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1000);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** What UnitySendMessage has sent, as "object.method: message". */
    static List<String> messages() {
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg)
                .collect(Collectors.toList());
    }

    /** Waits for a message to Player.method and returns its text. */
    static String awaitMessage(String method) throws InterruptedException {
        String prefix = PLAYER + "." + method + ": ";
        await(() -> messages().stream().anyMatch(message -> message.startsWith(prefix)));
        return messages().stream().filter(message -> message.startsWith(prefix)).findFirst()
                .get().substring(prefix.length());
    }

    /** The next activity that the bridge started for a result. */
    static IntentForResult awaitStarted(Activity activity) throws InterruptedException {
        IntentForResult[] started = new IntentForResult[1];
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        return started[0];
    }

    /** Logs in once the authorization request is ready; returns the activity that it starts. */
    static IntentForResult startLogin(SSOManagerJava sso, Activity activity) throws Exception {
        await(() -> sso.mAuthRequest.get() != null);
        sso.login(PLAYER, "OnLogin", "OnLoginFailed");
        return awaitStarted(activity);
    }

    /** Logs in, then plays the browser: follows the authorization request at the stand-in and
     * hands its redirect to the activity as AppAuth's management activity would. */
    static void login(SSOManagerJava sso, Activity activity) throws Exception {
        IntentForResult started = startLogin(sso, activity);
        HttpURLConnection connection =
                (HttpURLConnection) new URL(authUri(started).toString()).openConnection();
        connection.setInstanceFollowRedirects(false);
        Uri redirect = Uri.parse(connection.getHeaderField("Location"));
        Intent result = new AuthorizationResponse.Builder(sso.mAuthRequest.get())
                .fromUri(redirect).build().toIntent();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
    }

    /** The URI that an intent started through AppAuth opens in the browser. */
    static Uri authUri(IntentForResult started) {
        return ((Intent) started.intent.getParcelableExtra("authIntent")).getData();
    }
}
