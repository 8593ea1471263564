// Stand-in for Google's instant-apps library (not served), which Stripe's SDK asks: this app is never an instant app.
package com.google.android.instantapps;

import android.content.Context;

public final class InstantApps {
    public static boolean isInstantApp(Context context) {
        return false;
    }
}
