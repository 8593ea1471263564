// Stand-in for Braze's Unity plug-in activity (not served): the Unity player activity, unchanged.
package com.braze.unity;

import com.unity3d.player.UnityPlayerActivity;

public class BrazeUnityPlayerActivity extends UnityPlayerActivity {
}
