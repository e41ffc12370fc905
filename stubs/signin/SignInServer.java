/* Stand-in for an OpenID Connect provider (no sign-in service is rebuilt here): serves discovery,
 * dynamic registration, authorization (the one user it was started with is signed in at once),
 * token, user info and end session on 127.0.0.1, for the bridge's example and tests. It issues no
 * id_token. The HttpServer runs every exchange on its one dispatcher thread.
 */
package signin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignInServer {

    private final HttpServer mServer;
    private final String mUser;
    /** client id to {redirect uri, client secret}; a static client has no secret */
    private final Map<String, String[]> mClients = new HashMap<>();
    /** code to {client id, redirect uri, code challenge} */
    private final Map<String, String[]> mCodes = new HashMap<>();
    /** refresh token to client id */
    private final Map<String, String> mRefreshTokens = new HashMap<>();
    /**
     * Entries are only ever added, so userInfo accepts any issued token for as long as the server
     * runs, even though each token is announced with expires_in 3600; an OpenID provider rejects
     * expired tokens.
     */
    private final Map<String, Boolean> mAccessTokens = new HashMap<>();

    public static SignInServer start(String clientId, String redirectUri, String user)
            throws IOException {
        return new SignInServer(clientId, redirectUri, user);
    }

    private SignInServer(String clientId, String redirectUri, String user) throws IOException {
        mUser = user;
        mClients.put(clientId, new String[] {redirectUri, null});
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String getUri() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
        try {
            switch (exchange.getRequestURI().getPath()) {
                case "/.well-known/openid-configuration":
                    send(exchange, 200, discovery());
                    break;
                case "/register":
                    register(exchange);
                    break;
                case "/authorize":
                    authorize(exchange, query);
                    break;
                case "/token":
                    token(exchange, params(body(exchange)));
                    break;
                case "/userinfo":
                    userInfo(exchange);
                    break;
                case "/logout":
                    // The post_logout_redirect_uri is followed without being checked against the
                    // client's registered redirect, which OpenID Connect logout requires.
                    redirect(exchange, query.get("post_logout_redirect_uri"),
                            "state", query.get("state"));
                    break;
                default:
                    send(exchange, 404, error("not_found"));
            }
        } catch (JSONException ex) {
            send(exchange, 400, error("invalid_request"));
        }
    }

    /**
     * Advertises a jwks_uri and RS256 signing, but handle has no /jwks route, so that address
     * answers 404, whereas an OpenID provider publishes its signing keys there.
     */
    private JSONObject discovery() throws JSONException {
        String uri = getUri();
        return new JSONObject()
                .put("issuer", uri)
                .put("authorization_endpoint", uri + "/authorize")
                .put("token_endpoint", uri + "/token")
                .put("registration_endpoint", uri + "/register")
                .put("userinfo_endpoint", uri + "/userinfo")
                .put("end_session_endpoint", uri + "/logout")
                .put("jwks_uri", uri + "/jwks")
                .put("response_types_supported", new JSONArray().put("code"))
                .put("subject_types_supported", new JSONArray().put("public"))
                .put("id_token_signing_alg_values_supported", new JSONArray().put("RS256"));
    }

    private void register(HttpExchange exchange) throws IOException, JSONException {
        JSONArray redirectUris = new JSONObject(body(exchange)).getJSONArray("redirect_uris");
        String clientId = random();
        String secret = random();
        mClients.put(clientId, new String[] {redirectUris.getString(0), secret});
        send(exchange, 201, new JSONObject()
                .put("client_id", clientId)
                .put("client_secret", secret)
                .put("client_secret_expires_at", 0)
                .put("redirect_uris", redirectUris));
    }

    /**
     * Scope and response_type are never read, so any known client whose redirect URI matches gets
     * a code.
     */
    private void authorize(HttpExchange exchange, Map<String, String> query) throws IOException {
        String[] client = mClients.get(query.get("client_id"));
        String redirectUri = query.get("redirect_uri");
        if (client == null || !client[0].equals(redirectUri)) {
            redirect(exchange, redirectUri, "error", "unauthorized_client", "state", query.get("state"));
            return;
        }
        String code = random();
        mCodes.put(code, new String[] {query.get("client_id"), redirectUri, query.get("code_challenge")});
        redirect(exchange, redirectUri, "code", code, "state", query.get("state"));
    }

    private void token(HttpExchange exchange, Map<String, String> params)
            throws IOException, JSONException {
        String clientId = authenticate(exchange, params);
        if (clientId == null) {
            send(exchange, 401, error("invalid_client"));
            return;
        }
        boolean granted;
        if ("authorization_code".equals(params.get("grant_type"))) {
            String[] code = mCodes.remove(params.get("code"));
            granted = code != null && code[0].equals(clientId)
                    && code[1].equals(params.get("redirect_uri"))
                    && Objects.equals(code[2], s256(params.get("code_verifier")));
        } else if ("refresh_token".equals(params.get("grant_type"))) {
            granted = clientId.equals(mRefreshTokens.remove(params.get("refresh_token")));
        } else {
            granted = false;
        }
        if (!granted) {
            send(exchange, 400, error("invalid_grant"));
            return;
        }
        String accessToken = random();
        String refreshToken = random();
        mAccessTokens.put(accessToken, true);
        mRefreshTokens.put(refreshToken, clientId);
        send(exchange, 200, new JSONObject()
                .put("access_token", accessToken)
                .put("token_type", "Bearer")
                .put("expires_in", 3600)
                .put("refresh_token", refreshToken));
    }

    /** The client id, from HTTP Basic for a registered client or from the form for a static one;
     * null if the client is unknown or its secret is wrong. */
    private String authenticate(HttpExchange exchange, Map<String, String> params) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("Basic ")) {
            String[] idAndSecret = new String(Base64.getDecoder().decode(header.substring(6)),
                    StandardCharsets.UTF_8).split(":", 2);
            String clientId = decode(idAndSecret[0]);
            String[] client = mClients.get(clientId);
            return client != null && client[1] != null && idAndSecret.length == 2
                    && client[1].equals(decode(idAndSecret[1])) ? clientId : null;
        }
        String[] client = mClients.get(params.get("client_id"));
        return client != null && client[1] == null ? params.get("client_id") : null;
    }

    private void userInfo(HttpExchange exchange) throws IOException, JSONException {
        String header = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (!header.startsWith("Bearer ") || !mAccessTokens.containsKey(header.substring(7))) {
            send(exchange, 401, error("invalid_token"));
            return;
        }
        send(exchange, 200, new JSONObject().put("sub", mUser).put("name", mUser));
    }

    private static String s256(String verifier) {
        if (verifier == null) {
            return null;
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static String random() {
        return UUID.randomUUID().toString();
    }

    private static JSONObject error(String error) {
        try {
            return new JSONObject().put("error", error);
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> params(String text) {
        Map<String, String> params = new HashMap<>();
        for (String pair : String.valueOf(text).split("&")) {
            String[] nameAndValue = pair.split("=", 2);
            if (nameAndValue.length == 2) {
                params.put(decode(nameAndValue[0]), decode(nameAndValue[1]));
            }
        }
        return params;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    /** Redirects to uri with the given name and value pairs added to its query; null values are left out. */
    private static void redirect(HttpExchange exchange, String uri, String... pairs) throws IOException {
        StringBuilder location = new StringBuilder(uri);
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                location.append(location.indexOf("?") < 0 ? '?' : '&').append(pairs[i]).append('=')
                        .append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
            }
        }
        exchange.getResponseHeaders().set("Location", location.toString());
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private static void send(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
