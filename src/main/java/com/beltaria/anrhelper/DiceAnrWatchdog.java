/*
 * Builds one ANR watchdog with the given timeout, wiring in an interceptor that postpones short
 * blocks and a DiceAnrListener. Monitoring begins only when start is called.
 */
package com.beltaria.anrhelper;

import com.github.anrwatchdog.ANRWatchDog;

public class DiceAnrWatchdog{
    private ANRWatchDog _watchdog;
    public DiceAnrWatchdog(int timeoutInMs, int threshold, int interceptDelay){
        // threshold becomes the interceptor's cutoff, kept apart from the watchdog's own
        // timeoutInMs.
        var interceptor = new DiceAnrInterceptor(threshold, interceptDelay);
        var listener = new DiceAnrListener();
        _watchdog = new ANRWatchDog(timeoutInMs)
                .setANRInterceptor(interceptor)
                .setANRListener(listener);
    }

    public void start(){
        _watchdog.start();
    }
}
