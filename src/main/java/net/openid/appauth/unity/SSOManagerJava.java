/*
 * Runs an OpenID Connect login for a Unity game through AppAuth and reports each outcome to a
 * Unity game object by UnitySendMessage. The caller sets the config string, calls init, then
 * initializeAppAuth; that resolves the service endpoints (stored, explicit or discovered), then a
 * client ID (static, earlier registration or dynamic registration), then builds the authorization
 * request and prepares a Custom Tab on the executor. login launches that tab. The activity result
 * comes back through setIntent, which triggers the code exchange. All steps share the AuthState
 * held by mAuthStateManager, the atomic request/intent references and one single-thread executor.
 */
package net.openid.appauth.unity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsIntent;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.AuthorizationServiceDiscovery;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.EndSessionRequest;
import net.openid.appauth.RegistrationRequest;
import net.openid.appauth.RegistrationResponse;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;
import net.openid.appauth.browser.AnyBrowserMatcher;
import net.openid.appauth.browser.BrowserMatcher;

import okio.BufferedSource;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

/** Unity bridge around AppAuth that runs authorization, token and user info requests
 * and reports their results to Unity game objects.
 */
public class SSOManagerJava {

    public static final String EXTRA_FAILED = "failed";
    /**
     * Last successful authorization result passed to setIntent, kept so initiateTokenRequest can
     * run the code exchange again later.
     */
    private Intent mIntent;
    public Configuration mConfiguration;
    public static final String KEY_USER_INFO = "userInfo";
    /**
     * Request code doAuth uses when it launches the authorization intent.
     */
    public static final int RC_AUTH = 100;
    /**
     * Request code endSession uses when it launches the logout intent.
     */
    public static final int END_SESSION_REQUEST_CODE = 911;
    /**
     * Held weakly, so once nothing else holds the instance it can be collected, and the next
     * getInstance call then builds a new, uninitialized one.
     */
    private static WeakReference<SSOManagerJava> sInstance =
            new WeakReference<>(null);

    private AuthorizationService mAuthService = null;
    private Activity mContext;
    public AuthStateManager mAuthStateManager;
    private Class<?> successActivity = null;
    private Class<?> cancellationActivity = null;

    /**
     * Client ID picked by initializeClient or handleRegistrationResponse and read by
     * createAuthRequest.
     */
    private final AtomicReference<String> mClientId = new AtomicReference<>();
    /**
     * Null until createAuthRequest runs; recreateAuthorizationService clears it again.
     */
    public final AtomicReference<AuthorizationRequest> mAuthRequest = new AtomicReference<>();
    /**
     * Set only by the warm-up task; while it is null, doAuth defers the launch instead of building
     * an intent.
     */
    private final AtomicReference<CustomTabsIntent> mAuthIntent = new AtomicReference<>();
    public final AtomicReference<JSONObject> mUserInfoJson = new AtomicReference<>();
    /**
     * Replaced with a new latch on every warm-up and counted down once that warm-up has set
     * mAuthIntent.
     */
    private CountDownLatch mAuthIntentLatch = new CountDownLatch(1);
    /**
     * Single thread, so doAuth, the warm-up task and user info requests run one at a time in
     * submission order.
     */
    private ExecutorService mExecutor;
    private boolean mUsePendingIntents = false;
    /**
     * Set when doAuth runs before the warm-up has finished. The warm-up task clears it and
     * performs the deferred launch.
     */
    private boolean mAuthPending = false;
    /**
     * Raw configuration passed to Configuration.getInstance in init, so it must be set before
     * init.
     */
    private String mAuthConfig;
    /**
     * Target object and method names for UnitySendMessage. They stay empty until setMethod runs.
     */
    private String mUnityObjectName = "";
    private String mUnitySuccessEventName = "";
    private String mUnityFailureEventName = "";

    /**
     * Accepts any installed browser for the Custom Tab.
     */
    private BrowserMatcher mBrowserMatcher = AnyBrowserMatcher.INSTANCE;



    /**
     * Only stores the string. It takes effect at the next init, which reads it.
     */
    public void setConfigValues(String configValues ) {

        mAuthConfig = configValues;
    }

    /**
     * Must run before any other instance method, because they dereference the fields set here. The
     * service built here lacks the browser matcher; initializeAppAuth replaces it with one built
     * by createAuthorizationService.
     */
    public void init(Activity unityActivityValue)
    {
        mContext = unityActivityValue;

        Log.e("init", "mContext");

        getInstance(mContext);

        Log.e("init", "getInstance");

        mExecutor = Executors.newSingleThreadExecutor();
        Log.e("init", "mExecutor");
        mConfiguration = Configuration.getInstance(unityActivityValue.getBaseContext(), mAuthConfig);

        Log.e("init", "mConfiguration" + mConfiguration);
        mAuthStateManager = AuthStateManager.getInstance(unityActivityValue.getBaseContext());

        Log.e("init", "mAuthStateManager" + mAuthStateManager);
        mAuthService = new AuthorizationService(unityActivityValue.getBaseContext(),
                new AppAuthConfiguration.Builder()
                        .setConnectionBuilder(mConfiguration.getConnectionBuilder())
                        .build());

        Log.e("init", "mAuthService");

    }

    /** Invoke from Unity C#/C++ layer to obtain the instance of this wrapper. **/
    public static SSOManagerJava getInstance(Activity unityActivityValue) {
        // Returns the live instance if the weak reference still holds one, otherwise creates and
        // remembers a new one.
        SSOManagerJava unityImplementation = sInstance.get();
        if (unityImplementation == null)
        {
            unityImplementation = new SSOManagerJava();
            sInstance = new WeakReference<>(unityImplementation);
        }
        return unityImplementation;
    }

    public boolean isAuthorized() {
        // Precondition: init has run; otherwise mAuthStateManager is null.
        return mAuthStateManager.getCurrent().isAuthorized();
    }

    public boolean isValid() {
        return mConfiguration.isValid();
    }

    /**
     * When this is true, discardOldState resets the stored state and accepts the new
     * configuration.
     */
    public boolean hasConfigurationChanged() {
        return mConfiguration.hasConfigurationChanged();
    }



    /**
     * Replaces the state with an empty AuthState, dropping tokens, endpoints and any registration,
     * so the next initializeAppAuth has to resolve endpoints and client ID again.
     */
    public void discardOldState() {
        Log.i("${BuildConfig.TV_TAG}" + "SSO", "Configuration change detected, discarding old state");
        mAuthStateManager.replace(new AuthState());
        mConfiguration.acceptConfiguration();

    }



    /**
     * After shutdownExecutor, submitting to the old executor is rejected, so a new single-thread
     * executor is made before further work.
     */
    public void initExecutorIfShutdown() {
        if (mExecutor.isShutdown()) {
            mExecutor =
                    Executors.newSingleThreadExecutor();
        }
    }

    public void shutdownExecutor() {
        // shutdownNow interrupts the running task and drops queued ones, for example a warm-up or
        // deferred login.
        mExecutor.shutdownNow();
    }

    /**
     * Releases the current service but keeps the reference; recreateAuthorizationService or init
     * builds a new one.
     */
    public void disposeAuthService() {
        if (mAuthService != null) {
            mAuthService.dispose();
        }
    }

    /**
     * Records the callback target first, so setIntent, the code exchange and its failure reporting
     * all message these names.
     */
    public void login(String objectname, String sucessMethod, String failureMethod) {
        setMethod(objectname, sucessMethod, failureMethod);
        startAuth();
    }

    /**
     * Submits the authorization request to the executor
     */
    public void startAuth() {

         Log.d("TAG", "Making authorization request");

         // doAuth runs on the executor. Until the warm-up has set mAuthIntent, the login waits
         // for it.
         mExecutor.submit(() -> {
                    doAuth();
                });
         Log.d("TAG", "Start Auth");
    }

    /**
     * Builds the authorization request intent and launches it for a result
     */
    private void doAuth() {

        Log.d("TAG", "doAuth");
        // Both this method and the warm-up run on the same single-thread executor. So either the
        // warm-up has already set mAuthIntent, or it runs later, sees mAuthPending and calls
        // doAuth again.
        if (mAuthIntent.get() == null) {
            mAuthPending = true;
            return;
        }
        Intent intent;
        Log.d("TAG", "doAuth -> mUsePendingIntents else");
        Log.d("TAG", "doAuth -> mAuthRequest" + mAuthRequest.get());
        Log.d("TAG",  "doAuth ->  mAuthIntent" + mAuthIntent.get());

        // Combines the stored request with the prepared Custom Tab into one launchable intent.
        intent = mAuthService.getAuthorizationRequestIntent(
                mAuthRequest.get(),
                mAuthIntent.get());
        Log.d("TAG", "doAuth -> mAuthRequest" + mAuthRequest.get());
        Log.d("TAG",  "doAuth ->  mAuthIntent" + mAuthIntent.get());

        Log.d("TAG", "doAuth -> intent" + intent);
        // Runs on the executor thread; the result returns to the hosting activity, not to this
        // method.
        mContext.startActivityForResult(intent, RC_AUTH);

        Log.e("TAG", "doAuth -> intent - start activity for result");
    }

    /**
     * Overwrites the target of every later UnitySendMessage, including results of requests still
     * in flight.
     */
    public void setMethod(String objectname, String sucessMethod, String failureMethod){
        mUnityObjectName = objectname;
        mUnitySuccessEventName = sucessMethod;
        mUnityFailureEventName = failureMethod;
    }

    public void setIntent(int resultCode, Intent intent, String error){

        // "Success" is sent before the token exchange finishes. A failed exchange is reported
        // later by handleCodeExchangeResponse through the failure method.
        if(resultCode == Activity.RESULT_OK){
            UnityPlayer.UnitySendMessage(mUnityObjectName, mUnitySuccessEventName, "Success");
            mIntent = intent;
            TokenStep1(intent);

        }
        else {

            // An error string from the caller is forwarded unchanged and the intent is not
            // inspected.
            if ( error != null ){
                UnityPlayer.UnitySendMessage(mUnityObjectName, mUnityFailureEventName, error);
            }
            else {
                String myReceivedValue = null;
                try {
                    // A null intent or null extras throws NullPointerException here, which the
                    // catch turns into a failure message.
                    Bundle extras = intent.getExtras();
                    // the last extra holds the error as JSON
                    for (String key : extras.keySet()) {
                        Log.i(key, " : " + extras.get(key));
                        myReceivedValue = extras.getString(key);
                    }
                    // With no extras, myReceivedValue is still null and this throws; with several,
                    // only the value of the key iterated last is parsed.
                    JSONObject jsonObject = new JSONObject(myReceivedValue);
                    String errorDescription = jsonObject.getString("errorDescription");
                    UnityPlayer.UnitySendMessage(mUnityObjectName, mUnityFailureEventName, errorDescription);

                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                    UnityPlayer.UnitySendMessage(mUnityObjectName, mUnityFailureEventName, e.toString());
                }

            }
        }
    }

    /**
     * Null until a successful result has passed through setIntent.
     */
    public Intent getIntent(){
        return mIntent;
    }

    /**
     * Needs init to have run. Each call rebuilds the service and clears the request and tab
     * intent, so a login started before the new warm-up finishes is deferred.
     */
    public void initializeAppAuth()  {
        Log.i("TAG", "Initializing AppAuth");
        recreateAuthorizationService();

        // Endpoints already stored in AuthState are reused without a network call.
        if (mAuthStateManager.getCurrent().getAuthorizationServiceConfiguration() != null) {
            Log.i("TAG", "auth config already established");
            initializeClient();
            return;
        }

        // Without a discovery URI, the endpoints come straight from the configuration.
        if (mConfiguration.getDiscoveryUri() == null) {

            Log.i("TAG", "setting configurations");
            AuthorizationServiceConfiguration config = new AuthorizationServiceConfiguration(mConfiguration.getAuthEndpointUri(), mConfiguration.getTokenEndpointUri(), mConfiguration.getRegistrationEndpointUri(), mConfiguration.getEndSessionEndpoint());
            mAuthStateManager.replace(new AuthState(config));
            initializeClient();
            return;
        } else {
            Log.i("SSO", "Retrieving OpenID discovery doc");

            // Discovery is asynchronous; the rest of the setup continues in
            // handleConfigurationRetrievalResult.
            AuthorizationServiceConfiguration.fetchFromUrl(mConfiguration.getDiscoveryUri(), (retrievedConfig,retrievalException) -> {
                        handleConfigurationRetrievalResult(retrievedConfig,retrievalException);
                    },mConfiguration.getConnectionBuilder());
        }
    }

    private void handleConfigurationRetrievalResult(AuthorizationServiceConfiguration config, AuthorizationException ex) {
        // On failure this only logs. No request is built and Unity is not told, so a later login
        // stays deferred.
        if (config == null) {
            Log.i("TAG", "Failed to retrieve discovery document", ex);
            return;
        }

        Log.i("TAG", "Discovery document retrieved");
        mAuthStateManager.replace(new AuthState(config));

        // Client setup is handed to the executor rather than run on the discovery callback's
        // thread.
        mExecutor.submit(this::initializeClient);
    }



    /**
     * Priority order: the static client ID from configuration, then the client ID of an earlier
     * registration stored in AuthState, then a new dynamic registration.
     */
    private void initializeClient() {
        if (mConfiguration.getClientId() != null) {
            Log.i("TAG", "Using static client ID: " + mConfiguration.getClientId());

            mClientId.set(mConfiguration.getClientId());


            // The auth request is built on the UI thread, and that step then queues the warm-up on
            // the executor.
            mContext.runOnUiThread(this::initializeAuthRequest);
            return;
        }

        RegistrationResponse lastResponse = mAuthStateManager.getCurrent().getLastRegistrationResponse();
        if (lastResponse != null) {
            Log.i("TAG", "Using dynamic client ID: " + lastResponse.clientId);

            mClientId.set(lastResponse.clientId);

            mContext.runOnUiThread(this::initializeAuthRequest);
            return;
        }

        Log.i("TAG", "Dynamically registering client");
        // Registers the configured redirect URI and asks for client_secret_basic authentication at
        // the token endpoint.
        RegistrationRequest registrationRequest = new
                RegistrationRequest.Builder(
                mAuthStateManager.getCurrent().getAuthorizationServiceConfiguration(),
                Collections.singletonList(
                        mConfiguration.getRedirectUri()))
                .setTokenEndpointAuthenticationMethod("client_secret_basic").build();

        mAuthService.performRegistrationRequest(
                registrationRequest,
                (response, ex) -> {
                    handleRegistrationResponse(response, ex);
                });
    }



    /**
     * Disposes the old service before replacing it. Clearing the request and intent keeps doAuth
     * from combining a stale request with the new service.
     */
    private void recreateAuthorizationService() {
        if (mAuthService != null) {
            Log.i("TAG", "Discarding existing AuthService instance");
            mAuthService.dispose();
        }
        mAuthService = createAuthorizationService();
        mAuthRequest.set(null);
        mAuthIntent.set(null);
    }

    /**
     * Built on the activity itself with the browser matcher, unlike the service made in init.
     */
    private AuthorizationService createAuthorizationService() {
        Log.i("TAG", "Creating authorization service");
        AppAuthConfiguration.Builder builder = new AppAuthConfiguration.Builder();
        builder.setBrowserMatcher(mBrowserMatcher);
        builder.setConnectionBuilder(mConfiguration.getConnectionBuilder());
        return new AuthorizationService(mContext, builder.build());


    }

    private void handleRegistrationResponse(RegistrationResponse response, AuthorizationException ex) {
        // The result, failure included, is stored in AuthState before the null check.
        mAuthStateManager.updateAfterRegistration(response, ex);
        if (response == null) {
            Log.i("TAG", "Failed to dynamically register client", ex);

            return;
        }

        Log.i("TAG", "Dynamically registered client: " + response.clientId);
        mClientId.set(response.clientId);

        // Unlike the other client paths, this runs on the registration callback's thread rather
        // than through runOnUiThread.
        initializeAuthRequest();
    }

    /**
     * The request must exist before the warm-up, because the warm-up task reads mAuthRequest.
     */
    private void initializeAuthRequest() {
        createAuthRequest(getLoginHint());
        warmUpBrowser();
    }

    private String getLoginHint() {
        // Always empty, so createAuthRequest never sets a login hint.
        return "";
    }

    private void createAuthRequest(String loginHint) {
        Log.i("TAG", "Creating auth request for login hint: " + loginHint);

        // Authorization code flow using the stored service configuration, the chosen client ID,
        // the configured redirect URI and scope.
        AuthorizationRequest.Builder authRequestBuilder = new AuthorizationRequest.Builder(
                mAuthStateManager.getCurrent().getAuthorizationServiceConfiguration(),
                mClientId.get(),
                ResponseTypeValues.CODE,
                mConfiguration.getRedirectUri()).setScope(mConfiguration.getScope());


        if (!TextUtils.isEmpty(loginHint)) {
            authRequestBuilder.setLoginHint(loginHint);
        }

        mAuthRequest.set(authRequestBuilder.build());
    }

    private void warmUpBrowser() {
        // A new latch per warm-up, so a later wait is not satisfied by an earlier warm-up.
        mAuthIntentLatch = new CountDownLatch(1);
        Log.i("TAG", "mExecutor=" +mExecutor);
        mExecutor.execute(() -> {
            Log.i("TAG", "Warming up browser instance for auth request");
            Log.i("TAG", "mAuthRequest="+mAuthRequest +"");
            // The Custom Tab builder is seeded with the full authorization request URI.
            CustomTabsIntent.Builder intentBuilder = mAuthService.createCustomTabsIntentBuilder(mAuthRequest.get().toUri());

            mAuthIntent.set(intentBuilder.build());
            Log.i("TAG", "mAuthIntent="+mAuthIntent +"");
            mAuthIntentLatch.countDown();
            // Completes a login that doAuth deferred because the intent was not ready yet.
            if (mAuthPending) {
                mAuthPending = false;
                doAuth();
            }
        });
    }


    /**
     * Uses the intent saved by setIntent; before any successful result it passes null.
     */
    public void initiateTokenRequest() {
        TokenStep1(getIntent());

    }
    public String getTokenValue() {
        Log.d("TAG", "getToken Token requested");
        // Null while no token has been obtained.
        return mAuthStateManager.getCurrent().getAccessToken();
    }
    public void getToken(String objectname, String eventname) {
        // The token may be null, and it is forwarded to Unity as is.
        String token = mAuthStateManager.getCurrent().getAccessToken();
        Log.d("TAG", "getToken Token requested");
        UnityPlayer.UnitySendMessage(objectname, eventname, token);
    }

    /**
     * Sets the callback target, then fetches the user info; the result goes to these methods.
     */
    public void getUserPrile(String gameobject, String sucessfunction, String errorfunction){
        setMethod(gameobject, sucessfunction, errorfunction);
        fetchUserInfo();
    }

    public void TokenStep1(Intent intentvalue) {

        // Recreates the executor if it was shut down, so later executor work can be submitted.
        if (mExecutor.isShutdown()) {
            mExecutor =
                    Executors.newSingleThreadExecutor();
        }

        // If AuthState is already authorized, no code exchange is done and nothing is sent to
        // Unity.
        if (mAuthStateManager.getCurrent().isAuthorized()) {
            return;
        }

        AuthorizationResponse response = AuthorizationResponse.fromIntent(intentvalue);
        AuthorizationException ex = AuthorizationException.fromIntent(intentvalue);

        // Either outcome is recorded in AuthState before deciding whether to exchange.
        if (response != null || ex != null) {
            mAuthStateManager.updateAfterAuthorization(response, ex);
        }

        if (response != null && response.authorizationCode != null) {
            // authorization code exchange is required
            mAuthStateManager.updateAfterAuthorization(response, ex);

            exchangeAuthorizationCode(response);
        }


    }

    /**
     * The token request is built from the authorization response, so it carries that response's
     * code and redirect URI.
     */
    private void exchangeAuthorizationCode(AuthorizationResponse authorizationResponse) {


        performTokenRequest(authorizationResponse.createTokenExchangeRequest(), this::handleCodeExchangeResponse);
    }

    /**
     * If client authentication cannot be built, this logs and returns without calling the
     * callback, so Unity receives no message.
     */
    private void performTokenRequest(TokenRequest request, AuthorizationService.TokenResponseCallback callback) {
        ClientAuthentication clientAuthentication;
        try {
            Log.d("TAG", "performTokenRequest try");
            clientAuthentication = mAuthStateManager.getCurrent().getClientAuthentication();

        } catch (ClientAuthentication.UnsupportedAuthenticationMethod ex) {
            Log.d("TAG", "Token request cannot be made, client authentication for the token endpoint could not be constructed (%s)", ex);

            return;
        }
        Log.d("TAG", "performTokenRequest try"+request);
        Log.d("TAG", "performTokenRequest clientAuthentication"+clientAuthentication);
        Log.d("TAG", "performTokenRequest callback"+callback);
        mAuthService.performTokenRequest(request, clientAuthentication, callback);


    }

    /**
     * On success nothing is sent here, because setIntent already reported "Success".
     */
    private void handleCodeExchangeResponse(TokenResponse tokenResponse, AuthorizationException authException) {

        mAuthStateManager.updateAfterTokenResponse(tokenResponse, authException);
        // A failed exchange is reported to Unity's failure method.
        if (!mAuthStateManager.getCurrent().isAuthorized()) {
            if(authException != null) {
                // Prefers the error code and falls back to the description; if both are null, null
                // is sent.
                String error = authException.error != null ? authException.error : authException.errorDescription;
                UnityPlayer.UnitySendMessage(mUnityObjectName, mUnityFailureEventName, error);
            }
        }
    }

    /**
     * Uses {@link AuthState#performActionWithFreshTokens} to retrieve user info from the
     * IDP's user info endpoint with a fresh access token.
     */
    public void fetchUserInfo() {
        mAuthStateManager.getCurrent()
                .performActionWithFreshTokens(mAuthService, this::fetchUserInfo);
    }

    /**
     * Callback for performActionWithFreshTokens; a refresh failure clears the cached user info and
     * is sent to the failure method.
     */
    public void fetchUserInfo(String accessToken, String idToken, AuthorizationException ex) {
        if (ex != null) {
            Log.e("TAG", "Token refresh failed when fetching user info");
            mUserInfoJson.set(null);
            UnityPlayer.UnitySendMessage(mUnityObjectName, mUnityFailureEventName, ex.toString());
            return;
        }

        // Needs stored service configuration. discoveryDoc is dereferenced only when the
        // configuration gives no user info endpoint, as with explicit endpoints.
        AuthorizationServiceDiscovery discovery =
                mAuthStateManager.getCurrent()
                        .getAuthorizationServiceConfiguration()
                        .discoveryDoc;

        Uri userInfoEndpoint =
                mConfiguration.getUserInfoEndpointUri() != null
                        ?  mConfiguration.getUserInfoEndpointUri()
                        :  discovery.getUserinfoEndpoint();

        // The HTTP request runs on the executor rather than on the callback thread.
        mExecutor.submit(() -> {
            try {
                HttpURLConnection conn = mConfiguration.getConnectionBuilder().openConnection(userInfoEndpoint);
                conn.setRequestProperty("Authorization", "Bearer " + accessToken);
                // Redirects are not followed, so a redirect response is not chased to another host
                // with the bearer token.
                conn.setInstanceFollowRedirects(false);
                String response;
                try (BufferedSource source = Okio.buffer(Okio.source(conn.getInputStream()))) {
                    // Reads the whole body as UTF-8; the connection is disconnected whether the
                    // read succeeds or throws.
                    response = source.readString(Charset.forName("UTF-8"));
                } finally {
                    conn.disconnect();
                }
                mUserInfoJson.set(new JSONObject(response));
                UnityPlayer.UnitySendMessage(mUnityObjectName, mUnitySuccessEventName, mUserInfoJson.toString());
            } catch (IOException ioEx) {
                Log.e("TAG", "Network error when querying userinfo endpoint", ioEx);
                UnityPlayer.UnitySendMessage(mUnityObjectName, mUnityFailureEventName, ioEx.toString());
            } catch (JSONException jsonEx) {
                Log.e("TAG", "Failed to parse userinfo response");
                UnityPlayer.UnitySendMessage(mUnityObjectName, mUnityFailureEventName, jsonEx.toString());
            }
        });
    }

    public void endSession() {

        AuthState currentState = mAuthStateManager.getCurrent();

            // With an end-session endpoint, the logout page is launched with the ID token hint and
            // redirect URI, and local state is cleared right away without waiting for the result.
            AuthorizationServiceConfiguration config = currentState.getAuthorizationServiceConfiguration();
            if (config.endSessionEndpoint != null) {
                Intent endSessionIntent = mAuthService.getEndSessionRequestIntent(
                        new EndSessionRequest.Builder(config)
                                .setIdTokenHint(currentState.getIdToken())
                                .setPostLogoutRedirectUri(
                                        mConfiguration.getEndSessionRedirectUri())
                                .build());

                mContext.startActivityForResult(endSessionIntent, END_SESSION_REQUEST_CODE);

                signOut();
            } else {
                signOut();
            }
    }

    public void signOut() {
        // discard the authorization state but keep the configuration and client registration
        AuthState currentState = mAuthStateManager.getCurrent();
        AuthState clearedState =
                new AuthState(currentState.getAuthorizationServiceConfiguration());
        if (currentState.getLastRegistrationResponse() != null) {
            clearedState.update(currentState.getLastRegistrationResponse());
        }
        mAuthStateManager.replace(clearedState);

    }

    public void refreshToken() {
        refreshAccessToken();
    }
    public void refreshAccessToken() {
        Log.d("TAG", "refreshAccessToken");
        // Builds the refresh request from the refresh token held in AuthState; failures only reach
        // handleAccessTokenResponse.
        performTokenRequest(mAuthStateManager.getCurrent().createTokenRefreshRequest(), this::handleAccessTokenResponse);
        Log.d("TAG", "after refreshAccessToken");
    }

    /**
     * Stores the refreshed tokens or error in AuthState only; nothing is sent to Unity.
     */
    public void handleAccessTokenResponse(
            TokenResponse tokenResponse,
            AuthorizationException authException) {
        Log.d("TAG", "handleAccessTokenResponse Token Response" + tokenResponse);
        Log.d("TAG", "handleAccessTokenResponse" + authException);

        mAuthStateManager.updateAfterTokenResponse(tokenResponse, authException);

    }
}
