// The start (the host's part, not a test): Android launches the app's launcher activity the way a device
// does, with the Unity stand-in from stubs/ as the engine, and this prints what the game's scripts receive.
// Run it with the command in README.md.
package standin

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import com.unity3d.player.UnityPlayer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GameStart {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val launcher: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activityClass = Class.forName(launcher.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, launcher).setup().get()
        println("Launched ${activity.javaClass.name}")
        println("Unity command line: ${activity.intent.getStringExtra("unity")}")
        println("Requested orientation: ${activity.requestedOrientation}")
        println("Content view: ${activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).javaClass.name}")
        println("Unity received ${UnityPlayer.messages.size} message(s)")
        UnityPlayer.messages.forEach { println("  $it") }
    }
}
