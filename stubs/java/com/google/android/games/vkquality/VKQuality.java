// Stand-in for the VkQuality device check (not served): it knows no device list, so it starts
// and recommends GLES.
package com.google.android.games.vkquality;

import android.content.Context;

public class VKQuality {
    /** Recommendation when the device is not known to run Vulkan well. */
    public static final int RECOMMENDATION_GLES = 3;

    public VKQuality(Context context) {
    }

    public int StartVkQuality(String deviceListPath) {
        return 0;
    }

    public int GetVkQuality() {
        return RECOMMENDATION_GLES;
    }

    public void StopVkQuality() {
    }
}
