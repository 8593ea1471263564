// Stand-in for Braze's Unity plug-in configuration (not served): names the game object that gets push events.
package com.braze.unity.configuration

import android.content.Context

class UnityConfigurationProvider(context: Context) {
    val pushEventGameObjectName: String = "BrazeManager"
}
