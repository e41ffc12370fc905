/*
 * Holds one AuthState per application context and persists it as JSON under key "state" in the
 * "AuthState" preferences. getCurrent loads it lazily on first call and falls back to a fresh
 * AuthState when nothing is stored or the stored JSON cannot be parsed. The update methods read
 * the current state, apply a response through AuthState.update and pass the result to replace,
 * which saves and caches it. Every method runs under the instance lock, so one update never
 * interleaves with another.
 */
package net.openid.appauth.unity;

import android.content.Context;
import android.content.SharedPreferences;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.RegistrationResponse;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;

/** Keeps the current AuthState and writes each change to SharedPreferences as JSON, so that the
 * state outlives the process. One instance per application.
 */
public class AuthStateManager {

    private static final String PREFS_NAME = "AuthState";
    private static final String KEY_STATE = "state";

    private static AuthStateManager sInstance;

    private final Context mContext;
    private final SharedPreferences mPrefs;
    private AuthState mCurrent;

    public static synchronized AuthStateManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        // Comparing the application context means a different application gets a new manager,
        // whose cached state is empty and is reloaded from that application's preferences.
        if (sInstance == null || sInstance.mContext != application) {
            sInstance = new AuthStateManager(application);
        }
        return sInstance;
    }

    AuthStateManager(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public synchronized AuthState getCurrent() {
        if (mCurrent == null) {
            String json = mPrefs.getString(KEY_STATE, null);
            try {
                mCurrent = json == null ? new AuthState() : AuthState.jsonDeserialize(json);
            } catch (JSONException ex) {
                // Unreadable stored JSON gives an empty state, and the next replace overwrites the
                // bad entry.
                mCurrent = new AuthState();
            }
        }
        return mCurrent;
    }

    public synchronized AuthState replace(AuthState state) {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        mPrefs.edit().putString(KEY_STATE, state.jsonSerializeString()).apply();
        mCurrent = state;
        return state;
    }

    public synchronized AuthState updateAfterAuthorization(
            AuthorizationResponse response, AuthorizationException ex) {
        AuthState current = getCurrent();
        current.update(response, ex);
        return replace(current);
    }

    public synchronized AuthState updateAfterTokenResponse(
            TokenResponse response, AuthorizationException ex) {
        AuthState current = getCurrent();
        current.update(response, ex);
        return replace(current);
    }

    public synchronized AuthState updateAfterRegistration(
            RegistrationResponse response, AuthorizationException ex) {
        AuthState current = getCurrent();
        // An error response leaves the registration as it was, but the state is still saved and
        // returned.
        if (ex == null) {
            current.update(response);
        }
        return replace(current);
    }
}
