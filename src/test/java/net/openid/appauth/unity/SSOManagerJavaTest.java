package net.openid.appauth.unity;

import static net.openid.appauth.unity.UnityHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import signin.SignInServer;

@RunWith(RobolectricTestRunner.class)
public class SSOManagerJavaTest {

    private SignInServer mServer;
    private SSOActivity mActivity;

    @Before
    public void startServerAndActivity() throws Exception {
        mServer = SignInServer.start(CLIENT_ID, REDIRECT_URI, "player-one");
        installBrowser();
        mActivity = Robolectric.buildActivity(SSOActivity.class).setup().get();
    }

    @After
    public void stop() {
        mServer.stop();
        SSOManagerJava.getInstance(mActivity).shutdownExecutor();
    }

    /**
     * setUp discards old state only when the configuration text differs from the accepted one.
     * initializeAppAuth prepares the authorization request in the background, and startLogin waits
     * for mAuthRequest to be set.
     */
    private SSOManagerJava setUpPrepared(JSONObject config) {
        SSOManagerJava sso = setUp(mActivity, config);
        sso.initializeAppAuth();
        return sso;
    }

    /**
     * Runs a full login through the harness's simulated browser and returns only once the bridge
     * reports itself authorized.
     */
    private SSOManagerJava signedIn(JSONObject config) throws Exception {
        SSOManagerJava sso = setUpPrepared(config);
        login(sso, mActivity);
        await(sso::isAuthorized);
        return sso;
    }

    @Test
    public void setUpValidatesAndAcceptsTheConfiguration() throws Exception {
        SSOManagerJava sso = signedIn(staticConfig(mServer));
        // JSONObject.put with a null value removes the key, so this configuration has no token
        // endpoint and, having no discovery URI either, fails isValid.
        sso.setConfigValues(staticConfig(mServer).put("token_endpoint_uri", null).toString());
        sso.init(mActivity);
        assertFalse(sso.isValid());
        sso.setConfigValues(discoveryConfig(mServer).toString());
        sso.init(mActivity);
        assertTrue(sso.isValid());
        // The discovery text differs from the one accepted during signedIn, so a change is
        // reported while the old authorization is still held. After discardOldState, the
        // assertions show the authorization cleared and the new text accepted.
        assertTrue(sso.hasConfigurationChanged());
        assertTrue(sso.isAuthorized());
        sso.discardOldState();
        assertFalse(sso.hasConfigurationChanged());
        assertFalse(sso.isAuthorized());
    }

    @Test
    public void prepareDiscoversAndRegistersTheClient() throws Exception {
        SSOManagerJava sso = setUpPrepared(discoveryConfig(mServer));
        sso.login(PLAYER, "OnLogin", "OnLoginFailed");
        awaitStarted(mActivity);
        AuthorizationRequest request = sso.mAuthRequest.get();
        assertNotNull(request.configuration.discoveryDoc);
        // With a discovery URI and no client_id, the request uses the dynamically registered
        // client id, which the server generates at random and which therefore differs from
        // CLIENT_ID.
        assertEquals(request.clientId,
                sso.mAuthStateManager.getCurrent().getLastRegistrationResponse().clientId);
        assertNotEquals(CLIENT_ID, request.clientId);
    }

    @Test
    public void loginStartsTheRequestForTheConfiguredClient() throws Exception {
        SSOManagerJava sso = setUpPrepared(staticConfig(mServer));
        IntentForResult started = startLogin(sso, mActivity);
        // The static configuration gives the endpoints directly, so the request carries no
        // discovery document.
        assertNull(sso.mAuthRequest.get().configuration.discoveryDoc);
        assertEquals(SSOManagerJava.RC_AUTH, started.requestCode);
        // clearQuery removes the request parameters so that only the endpoint itself is compared.
        assertEquals(mServer.getUri() + "/authorize", authUri(started).buildUpon().clearQuery().toString());
        assertEquals(CLIENT_ID, authUri(started).getQueryParameter("client_id"));
        assertEquals(REDIRECT_URI, authUri(started).getQueryParameter("redirect_uri"));
        assertEquals("openid profile", authUri(started).getQueryParameter("scope"));
    }

    @Test
    public void resultOkExchangesTheCodeForTokens() throws Exception {
        signedIn(discoveryConfig(mServer));
        assertEquals("Success", awaitMessage("OnLogin"));
    }

    @Test
    public void failedResultsReachTheFailureMethod() throws Exception {
        SSOManagerJava sso = setUpPrepared(staticConfig(mServer));
        IntentForResult started = startLogin(sso, mActivity);
        shadowOf(mActivity).receiveResult(started.intent, Activity.RESULT_CANCELED,
                AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW.toIntent());
        // The description of AppAuth's user-cancelled error is the text passed to the failure
        // method.
        assertEquals("User cancelled flow", awaitMessage("OnLoginFailed"));
        sso.setMethod(PLAYER, "OnLogin", "OnError");
        // When there is no result data, setIntent's text argument becomes the failure message;
        // with no text either, a failure message is still sent, and its content is not checked.
        sso.setIntent(Activity.RESULT_CANCELED, null, "network down");
        assertEquals("network down", awaitMessage("OnError"));
        sso.setMethod(PLAYER, "OnLogin", "OnNoData");
        sso.setIntent(Activity.RESULT_CANCELED, null, null);
        awaitMessage("OnNoData");
    }

    @Test
    public void aRefusedCodeLeavesTheBridgeUnauthorized() throws Exception {
        SSOManagerJava sso = setUpPrepared(staticConfig(mServer));
        IntentForResult started = startLogin(sso, mActivity);
        AuthorizationRequest request = sso.mAuthRequest.get();
        // The state matches, so the response gets past the state check, but the server never
        // issued the code "forged" and its token endpoint answers invalid_grant, which is the text
        // passed to OnLoginFailed.
        shadowOf(mActivity).receiveResult(started.intent, Activity.RESULT_OK,
                new AuthorizationResponse.Builder(request).setState(request.state)
                        .setAuthorizationCode("forged").build().toIntent());
        assertEquals("invalid_grant", awaitMessage("OnLoginFailed"));
        assertFalse(sso.isAuthorized());
    }

    @Test
    public void initiateTokenRequestExchangesTheKeptCode() throws Exception {
        SSOManagerJava sso = signedIn(staticConfig(mServer));
        // A second login runs before signOut, and the await passes only once the token request
        // started after signOut leaves the bridge authorized again.
        login(sso, mActivity);
        sso.signOut();
        sso.initiateTokenRequest();
        await(sso::isAuthorized);
    }

    @Test
    public void getTokenSendsTheAccessToken() throws Exception {
        SSOManagerJava sso = signedIn(staticConfig(mServer));
        sso.getToken(PLAYER, "OnToken");
        // The token must exist before the message is compared, so a null token cannot match a
        // "null" message.
        assertNotNull(sso.getTokenValue());
        assertEquals(sso.getTokenValue(), awaitMessage("OnToken"));
    }

    @Test
    public void profileRefreshesExpiredTokensAndReportsErrors() throws Exception {
        SSOManagerJava sso = signedIn(discoveryConfig(mServer).put("client_id", CLIENT_ID));
        String token = sso.getTokenValue();
        // Marking the state as needing a refresh makes the profile call fetch new tokens first, so
        // the access token changes, as the following assertions check.
        sso.mAuthStateManager.getCurrent().setNeedsTokenRefresh(true);
        sso.getUserPrile(PLAYER, "OnProfile", "OnFailure");
        assertEquals("{\"sub\":\"player-one\",\"name\":\"player-one\"}", awaitMessage("OnProfile"));
        assertNotEquals(token, sso.getTokenValue());
        // With the server stopped the connection is refused, and the failure message starts with
        // the exception's class name.
        mServer.stop();
        sso.getUserPrile(PLAYER, "OnProfile", "OnFailure");
        assertTrue(awaitMessage("OnFailure").startsWith("java.net.ConnectException"));
    }

    @Test
    public void refreshTokenReplacesTheAccessToken() throws Exception {
        SSOManagerJava sso = signedIn(staticConfig(mServer));
        String token = sso.getTokenValue();
        sso.refreshToken();
        // The server issues a new random access token on each grant, so the refresh is detected by
        // comparing with the captured token.
        await(() -> !token.equals(sso.getTokenValue()));
    }

    @Test
    public void endSessionStartsTheRequestAndSignsOut() throws Exception {
        SSOManagerJava sso = signedIn(staticConfig(mServer));
        sso.endSession();
        IntentForResult started = awaitStarted(mActivity);
        // The end-session request has its own request code and sends end_session_redirect_uri as
        // post_logout_redirect_uri, and the bridge is already unauthorized by the time that intent
        // is started.
        assertEquals(SSOManagerJava.END_SESSION_REQUEST_CODE, started.requestCode);
        assertEquals(REDIRECT_URI, authUri(started).getQueryParameter("post_logout_redirect_uri"));
        assertFalse(sso.isAuthorized());
    }

    @Test
    public void signOutKeepsTheConfigurationAndRegistration() throws Exception {
        SSOManagerJava sso = signedIn(discoveryConfig(mServer));
        String clientId = sso.mAuthRequest.get().clientId;
        sso.signOut();
        assertFalse(sso.isAuthorized());
        // The server is stopped before the request is rebuilt, so the request must come from the
        // kept discovery document and registration; a new registration could not reach the server.
        mServer.stop();
        sso.initializeAppAuth();
        await(() -> sso.mAuthRequest.get() != null);
        assertEquals(clientId, sso.mAuthRequest.get().clientId);
    }

    @Test
    public void loginRunsAgainAfterTheExecutorRestarts() throws Exception {
        SSOManagerJava sso = setUpPrepared(staticConfig(mServer));
        startLogin(sso, mActivity);
        // A second login after the executor is shut down and restarted must still start the
        // browser intent.
        sso.shutdownExecutor();
        sso.initExecutorIfShutdown();
        startLogin(sso, mActivity);
    }

    @Test
    public void stateAndConfigurationOutliveTheProcess() throws Exception {
        JSONObject config = staticConfig(mServer);
        SSOManagerJava sso = signedIn(config);
        // A new AuthStateManager bypasses the singleton and reads preferences directly, as a
        // restarted process would.
        assertEquals(sso.getTokenValue(), new AuthStateManager(mActivity).getCurrent().getAccessToken());
        // Configuration.getInstance builds a new object whose check reads the text accepted during
        // signedIn from preferences.
        assertFalse(Configuration.getInstance(mActivity, config.toString()).hasConfigurationChanged());
    }
}
