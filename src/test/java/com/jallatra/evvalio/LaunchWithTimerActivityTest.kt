/*
 * Robolectric tests of LaunchWithTimerActivity, observed through its view tree, the window
 * attributes and the static UnityPlayer.messages log, which is cleared before each test. Rollout
 * switches and thresholds are written as ints to the "<package>.v2.playerprefs" SharedPreferences
 * before a launch. Screen size comes from @Config qualifiers, total RAM from the ActivityManager
 * shadow and display modes from ShadowDisplayManager. The gamepad test marks joystick and key
 * events as coming from a fake device and records the touches the player receives.
 */
package com.jallatra.evvalio

import android.app.ActivityManager
import android.content.Context
import android.content.pm.ActivityInfo
import android.view.InputEvent
import android.os.Looper
import android.os.SystemClock
import android.view.Display
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.braze.Braze
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowInputDevice
import org.robolectric.shadows.ShadowInputEvent
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LaunchWithTimerActivityTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    @Before
    fun clearUnity() = UnityPlayer.messages.clear()

    /**
     * commit() writes synchronously, so the values are stored before the next launch reads them.
     * The values stay across launches within a test.
     */
    private fun prefs(vararg values: Pair<String, Int>) =
        app.getSharedPreferences(app.packageName + ".v2.playerprefs", Context.MODE_PRIVATE).edit()
            .apply { values.forEach { putInt(it.first, it.second) } }.commit()

    private fun launch() = Robolectric.buildActivity(LaunchWithTimerActivity::class.java).setup().get()

    /**
     * The first child of android.R.id.content is either the UnityPlayer itself or the column that
     * wraps it.
     */
    private fun content(activity: LaunchWithTimerActivity): View =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)

    /**
     * On a phone the content child is the player. Otherwise the player is expected as the column's
     * second child, at index 1, and the cast fails if it is neither.
     */
    private fun player(activity: LaunchWithTimerActivity): UnityPlayer {
        var view: View = content(activity)
        if (view !is UnityPlayer) view = (view as ViewGroup).getChildAt(1)
        return view as UnityPlayer
    }

    /**
     * Reads the private field by reflection. Null means the activity cleared the persistent
     * surface.
     */
    private fun surface(player: UnityPlayer): Any? =
        UnityPlayer::class.java.getDeclaredField("m_PersistentUnitySurface").apply { isAccessible = true }.get(player)

    @Test
    fun startOnAPhone() {
        val activity = launch()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        // The column layout wraps the player; on a phone it leaves it the full width.
        assertEquals(content(activity).width, player(activity).width)
        // VKQuality here always answers RECOMMENDATION_GLES, so the command-line extra is expected
        // to force GLES.
        assertEquals("-force-gles", activity.intent.getStringExtra("unity"))
        // Braze stores its switch asynchronously.
        val deadline = System.currentTimeMillis() + 5_000
        // Polls every 20 ms for up to 5 seconds before the final assertion.
        while (!Braze.isDisabled && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(Braze.isDisabled)
        // A request from the game is ignored while large screen support is on.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        // Runs any posted work that might restore the orientation before it is checked.
        ShadowLooper.idleMainLooper()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertTrue(LaunchWithTimerActivity.getElapsedActivityTime() >= 0)
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp")
    fun largeScreenWrapsThePlayerInTheColumn() {
        val activity = launch()
        val content = content(activity) as ViewGroup
        assertTrue(content !is UnityPlayer)
        assertTrue(content.getChildAt(1) is UnityPlayer)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, activity.requestedOrientation)
        // The column is at most 3/4 of the height wide, centred.
        assertEquals(600, content.getChildAt(1).width)
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp")
    fun storedZeroDisablesTheLargeScreenPolicy() {
        // A stored 0 under this key turns the policy off. The player then becomes the content view
        // directly, and the game's landscape request stands.
        prefs("large_screen_support_in_rollout" to 0)
        val activity = launch()
        assertTrue(content(activity) is UnityPlayer)
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
    }

    private fun launchWithRam(megabytes: Long): LaunchWithTimerActivity {
        // The threshold is 3000 MB. The memory is set in bytes, so 3000 MB is 3000 × 1024 × 1024 =
        // 3,145,728,000.
        prefs("preserved_content_capture_ram_threshold_mb" to 3000)
        val memory = ActivityManager.MemoryInfo().apply { totalMem = megabytes * 1024 * 1024 }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(memory)
        return launch()
    }

    @Test
    fun killSwitchClearsTheSurfaceAtOrBelowTheThreshold() {
        // 3000 MB equals the threshold, so the surface is cleared; 3001 MB is above it, so the
        // surface is kept. Once the rollout key is 0, the surface is kept even at 1000 MB, and the
        // 3000 threshold is rewritten each time.
        assertNull(surface(player(launchWithRam(3000))))
        assertNotNull(surface(player(launchWithRam(3001))))
        prefs("preserved_content_capture_in_rollout" to 0)
        assertNotNull(surface(player(launchWithRam(1000))))
    }

    @Test
    fun highestRefreshRateModeIsChosen() {
        // The three modes differ only in refresh rate. Mode 2, at 120 Hz, is listed neither first
        // nor last, so only a choice by highest rate passes.
        ShadowDisplayManager.setSupportedModes(
            Display.DEFAULT_DISPLAY,
            ShadowDisplayManager.ModeBuilder.modeBuilder(1).setWidth(320).setHeight(470).setRefreshRate(60f).build(),
            ShadowDisplayManager.ModeBuilder.modeBuilder(2).setWidth(320).setHeight(470).setRefreshRate(120f).build(),
            ShadowDisplayManager.ModeBuilder.modeBuilder(3).setWidth(320).setHeight(470).setRefreshRate(90f).build(),
        )
        val attributes: WindowManager.LayoutParams = launch().window.attributes
        assertEquals(2, attributes.preferredDisplayModeId)
    }

    @Test
    fun gamepadCursorMovesTapsBacksAndHidesOnTouch() {
        val pad = ShadowInputDevice.makeInputDeviceNamed("pad")
        val activity = launch()
        val player = player(activity)
        val touches = mutableListOf<String>()
        player.setOnTouchListener { _, e -> touches += "${e.actionMasked}@${e.x.toInt()}"; true }
        val now = SystemClock.uptimeMillis()

        // Sets the event's device to the fake pad, so the activity sees it as gamepad input.
        fun <T : InputEvent> fromPad(event: T) = event.also { Shadow.extract<ShadowInputEvent>(it).setDevice(pad) }
        // Builds a single-pointer ACTION_MOVE from SOURCE_JOYSTICK with only AXIS_X set. 0.5
        // pushes half right, and 0 releases the stick.
        fun stick(x: Float) = activity.dispatchGenericMotionEvent(fromPad(
            MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 1,
                arrayOf(MotionEvent.PointerProperties().apply { id = 0 }),
                arrayOf(MotionEvent.PointerCoords().apply { setAxisValue(MotionEvent.AXIS_X, x) }),
                0, 0, 1f, 1f, pad.id, 0, InputDevice.SOURCE_JOYSTICK, 0)))

        fun key(code: Int, action: Int) = activity.dispatchKeyEvent(fromPad(
            KeyEvent(now, SystemClock.uptimeMillis(), action, code, 0, 0, pad.id, 0, 0, InputDevice.SOURCE_GAMEPAD)))

        assertTrue(stick(0.5f))
        assertTrue(UnityPlayer.messages.contains("GamepadInputListener.OnGamepadInputEvent: gamepad cursor shown reason=stick"))
        // Ten frames of the stick held to the right.
        repeat(10) { shadowOf(Looper.getMainLooper()).runOneTask() }
        stick(0f)
        // One more task after centring the stick lets the cursor stop.
        shadowOf(Looper.getMainLooper()).runOneTask()

        key(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.ACTION_DOWN)
        key(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.ACTION_UP)
        // The cursor is taken to start at the player's horizontal centre, so the press must land
        // right of it.
        val start = player.width / 2
        // A press and release of A must give exactly one DOWN and one UP on the player.
        assertEquals(2, touches.size)
        assertTrue("moved right: $touches", touches[0].startsWith("${MotionEvent.ACTION_DOWN}@") &&
            touches[0].substringAfter("@").toInt() > start)
        assertTrue(touches[1].startsWith("${MotionEvent.ACTION_UP}@"))
        assertTrue(UnityPlayer.messages.any { it.contains("gamepad press released") })

        key(KeyEvent.KEYCODE_BUTTON_B, KeyEvent.ACTION_DOWN)
        key(KeyEvent.KEYCODE_BUTTON_B, KeyEvent.ACTION_UP)
        assertTrue(UnityPlayer.messages.contains("GamepadInputListener.OnGamepadInputEvent: gamepad back pressed"))

        // A device-less touch at (5, 5) must hide the cursor, and its message must be the last one
        // logged.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        assertEquals("GamepadInputListener.OnGamepadInputEvent: gamepad cursor hidden reason=touch", UnityPlayer.messages.last())
    }
}
