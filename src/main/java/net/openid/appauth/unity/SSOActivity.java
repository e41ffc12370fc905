package net.openid.appauth.unity;

import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

/** Unity's activity, which also hands the authorization result on to the bridge. */
public class SSOActivity extends UnityPlayerActivity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SSOManagerJava.RC_AUTH) {
            SSOManagerJava.getInstance(this).setIntent(resultCode, data, null);
        }
    }
}
