/*
 * Decides, for the ANR watchdog, whether a detected main-thread block is reported now or
 * postponed, and tells the Unity object ANRTracker each time it postpones.
 */
package com.beltaria.anrhelper;

import android.util.Log;

import com.github.anrwatchdog.ANRWatchDog;
import com.unity3d.player.UnityPlayer;

public class DiceAnrInterceptor implements ANRWatchDog.ANRInterceptor {
    private long _timeout;
    private long _delay;

    public DiceAnrInterceptor(int timeoutInMs, int interceptDelay) {
        _timeout = timeoutInMs;
        _delay = interceptDelay;
    }

    @Override
    public long intercept(long duration) {
        // Blocks shorter than _timeout are postponed. For example, _timeout 5000 and duration 3000
        // give ret 2000, so _delay is returned; a duration of 5000 or more returns 0.
        long ret = _timeout - duration;
        if (ret > 0) {
            Log.w("Unity", "[ANR][NATIVE][WATCHDOG] Intercepted short ANR (" + duration + " ms), postponing for " + _delay + " ms.");
            UnityPlayer.UnitySendMessage("ANRTracker", "TrackAnrIntercept", "Intercept detected");
            return _delay;
        }
        return 0;
    }
}
