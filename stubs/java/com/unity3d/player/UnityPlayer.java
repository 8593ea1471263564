// Stand-in for the Unity engine's player view (the engine is not served): a plain FrameLayout that
// records every message the plug-ins send to the game's scripts, in order, and logs it.
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    /** Every message sent to Unity as "receiver.method: message", oldest first. */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    /** The engine keeps its rendering surface here; the game activity may clear it. */
    private Object m_PersistentUnitySurface;

    public UnityPlayer(Context context, IUnityPlayerLifecycleEvents lifecycleEvents) {
        super(context);
        m_PersistentUnitySurface = new View(context);
    }

    public static void UnitySendMessage(String receiver, String method, String message) {
        String entry = receiver + "." + method + ": " + message;
        messages.add(entry);
        Log.i("Unity", entry);
    }
}
