package com.unity3d.player;

import android.app.Activity;

/** Stand-in for Unity's UnityPlayerActivity (Unity is not here): a plain Activity. */
public class UnityPlayerActivity extends Activity {
}
