/*
 * Parses the configuration JSON once, in the constructor, and reads each setting from it on
 * demand. Text that cannot be parsed, including null, yields an empty object, so every getter
 * returns null and isValid is false. hasConfigurationChanged compares the raw text, not the parsed
 * values, with the text that acceptConfiguration last stored, so the same settings in a different
 * layout count as a change. getConnectionBuilder picks AppAuth's https-only builder or a plain URL
 * connection according to the https_required flag.
 */
package net.openid.appauth.unity;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.net.URL;

import net.openid.appauth.connectivity.ConnectionBuilder;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/** The bridge's configuration: the JSON text handed to setConfigValues. The configuration last
 * accepted is kept in SharedPreferences, so a change is seen across restarts.
 */
public class Configuration {

    private static final String PREFS_NAME = "config";
    private static final String KEY_LAST_CONFIG = "lastConfig";

    private final SharedPreferences mPrefs;
    private final String mConfigText;
    private final JSONObject mConfigJson;

    /**
     * Each call builds a new instance; only the accepted text persists, in preferences.
     */
    public static Configuration getInstance(Context context, String configText) {
        return new Configuration(context, configText);
    }

    private Configuration(Context context, String configText) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mConfigText = configText;
        JSONObject json;
        try {
            // String.valueOf turns null into "null", which is not a JSON object and so lands in
            // the catch below.
            json = new JSONObject(String.valueOf(configText));
        } catch (JSONException ex) {
            json = new JSONObject();
        }
        mConfigJson = json;
    }

    /** The redirect URI and the scope are required, and so are the authorization and token
     * endpoints unless a discovery URI is given. */
    public boolean isValid() {
        return getRedirectUri() != null && getScope() != null
                && (getDiscoveryUri() != null
                        || (getAuthEndpointUri() != null && getTokenEndpointUri() != null));
    }

    public boolean hasConfigurationChanged() {
        // Before the first acceptConfiguration the stored value is null, so any non-null text
        // counts as changed; TextUtils.equals treats two nulls as equal.
        return !TextUtils.equals(mConfigText, mPrefs.getString(KEY_LAST_CONFIG, null));
    }

    public void acceptConfiguration() {
        mPrefs.edit().putString(KEY_LAST_CONFIG, mConfigText).apply();
    }

    public String getClientId() {
        return getString("client_id");
    }

    public String getScope() {
        return getString("authorization_scope");
    }

    public Uri getRedirectUri() {
        return getUri("redirect_uri");
    }

    public Uri getEndSessionRedirectUri() {
        return getUri("end_session_redirect_uri");
    }

    public Uri getDiscoveryUri() {
        return getUri("discovery_uri");
    }

    public Uri getAuthEndpointUri() {
        return getUri("authorization_endpoint_uri");
    }

    public Uri getTokenEndpointUri() {
        return getUri("token_endpoint_uri");
    }

    public Uri getRegistrationEndpointUri() {
        return getUri("registration_endpoint_uri");
    }

    public Uri getEndSessionEndpoint() {
        return getUri("end_session_endpoint");
    }

    public Uri getUserInfoEndpointUri() {
        return getUri("user_info_endpoint_uri");
    }

    /** AppAuth's builder, which opens https only, unless https_required is false. */
    public ConnectionBuilder getConnectionBuilder() {
        // A missing or unreadable value defaults to true, so only an explicit false selects the
        // plain builder.
        if (mConfigJson.optBoolean("https_required", true)) {
            return DefaultConnectionBuilder.INSTANCE;
        }
        // Opens the URI with whatever scheme it has, http included, and applies no https check.
        return uri -> (HttpURLConnection) new URL(uri.toString()).openConnection();
    }

    private String getString(String key) {
        // optString gives an empty string for a missing key and converts non-string values to
        // text, so absent and empty both come back as null.
        String value = mConfigJson.optString(key);
        return TextUtils.isEmpty(value) ? null : value;
    }

    private Uri getUri(String key) {
        String value = getString(key);
        // Uri.parse does not validate, so any non-empty text yields a Uri.
        return value == null ? null : Uri.parse(value);
    }
}
