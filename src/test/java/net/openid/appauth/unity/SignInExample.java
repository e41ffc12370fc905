package net.openid.appauth.unity;

import static net.openid.appauth.unity.UnityHarness.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import signin.SignInServer;

/** The start: calls the bridge as a Unity script would, against the sign-in stand-in, and prints
 * every message that Unity would receive. Run: mvn -q test -Dtest=SignInExample */
@RunWith(RobolectricTestRunner.class)
public class SignInExample {

    private int mShown;

    @Test
    public void run() throws Exception {
        SignInServer server = SignInServer.start(CLIENT_ID, REDIRECT_URI, "player-one");
        try {
            installBrowser();
            SSOActivity activity = Robolectric.buildActivity(SSOActivity.class).setup().get();
            SSOManagerJava sso = SSOManagerJava.getInstance(activity);
            sso.setConfigValues(discoveryConfig(server).put("client_id", CLIENT_ID).toString());
            sso.init(activity);
            show("isValid: " + sso.isValid());
            show("hasConfigurationChanged: " + sso.hasConfigurationChanged());
            sso.discardOldState();
            sso.initializeAppAuth();
            login(sso, activity);
            await(sso::isAuthorized);
            sso.getToken(PLAYER, "OnToken");
            sso.getUserPrile(PLAYER, "OnProfile", "OnProfileFailed");
            awaitMessage("OnProfile");
            String token = sso.getTokenValue();
            sso.refreshToken();
            await(() -> !token.equals(sso.getTokenValue()));
            sso.getToken(PLAYER, "OnToken");
            sso.endSession();
            show("isAuthorized: " + sso.isAuthorized());
            sso.shutdownExecutor();
            sso.disposeAuthService();
        } finally {
            server.stop();
        }
    }

    /** Prints the messages that Unity has received since the last call, then the line. */
    private void show(String line) {
        while (mShown < messages().size()) {
            System.out.println(messages().get(mShown++));
        }
        System.out.println(line);
    }
}
