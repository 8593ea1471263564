/*
 * Reports a watchdog ANR by logging a warning under the Unity tag and sending "Long anr detected"
 * to TrackAnr on Unity's ANRTracker object.
 */
package com.beltaria.anrhelper;

import android.util.Log;

import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;
import com.unity3d.player.UnityPlayer;

public class DiceAnrListener implements ANRWatchDog.ANRListener {
    @Override
    public void onAppNotResponding(ANRError error) {
        Log.w("Unity", "[ANR][NATIVE][WATCHDOG] Long ANR found! ");
        UnityPlayer.UnitySendMessage("ANRTracker","TrackAnr","Long anr detected");
    }
}
