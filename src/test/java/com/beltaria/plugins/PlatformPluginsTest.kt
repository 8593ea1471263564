/*
 * Runs several Unity-facing plugins under Robolectric and checks what each hands back to the game,
 * mostly through the "Object.Method: text" strings that UnityPlayer records and setUp clears. The
 * cases are the UnityCallback listener, the month-year picker dialog, the Google Pay availability
 * check, billing external links, Custom Tabs on Chrome and on the default browser, and the ANR
 * watchdog and interceptor. Where results are posted to the main thread, tests idle the main
 * looper before asserting.
 */
package com.beltaria.plugins

import android.app.Activity
import android.app.DatePickerDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsService
import com.beltaria.anrhelper.DiceAnrInterceptor
import com.beltaria.anrhelper.DiceAnrWatchdog
import com.beltaria.unity.stripe.UnityCallback
import com.evvalio.billing.ExternalContentLinksNative
import com.example.checkoutgpaybridge.GooglePayBridge
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wallet.PaymentsClient
import com.jallatra.evvalio.ChromeTabsHelper
import com.jallatra.evvalio.samsung.ChromeTabsHelperSamsung
import com.unity3d.player.UnityPlayer
import com.yourcompany.customdatepicker.MonthYearPicker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PlatformPluginsTest {
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        UnityPlayer.messages.clear()
        // setup drives the activity through create, start and resume, so dialogs and intents have
        // a live activity.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @Test
    fun unityCallbackReachesOnlyTheCurrentListener() {
        val first = mutableListOf<String>()
        val second = mutableListOf<String>()
        UnityCallback.getInstance().setListener { first += it }
        UnityCallback.getInstance().triggerCallback("Completed")
        // The listener is replaced, not added to, so after this call the first list stops
        // receiving.
        UnityCallback.getInstance().setListener { second += it }
        UnityCallback.getInstance().triggerCallback("Canceled")
        // With no listener set, Failed is dropped without an error and neither list gets it.
        UnityCallback.getInstance().setListener(null)
        UnityCallback.getInstance().triggerCallback("Failed")
        assertEquals(listOf("Completed"), first)
        assertEquals(listOf("Canceled"), second)
    }

    @Test
    fun monthYearPickerHidesTheDayAndDeliversDayOne() {
        val picked = mutableListOf<Int>()
        // Month 5 goes in and comes back unchanged; no day is passed.
        val dialog = MonthYearPicker.create(activity, 2024, 5, { _, y, m, d -> picked += listOf(y, m, d) }, "Expiry")
        dialog.show()
        // The day spinner is found by its framework id, "day" in the android package.
        val dayId = activity.resources.getIdentifier("day", "id", "android")
        assertEquals(View.GONE, dialog.datePicker.findViewById<View>(dayId)!!.visibility)
        assertEquals("Expiry", shadowOf(dialog).title)
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        // The positive button's result reaches the listener only after the main looper runs.
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(2024, 5, 1), picked)
    }

    @Test
    fun googlePayAnswersAfterTheTaskCompletes() {
        // Each check logs the request before the looper runs, then idles so the task completes and
        // IsGPayAvailable holds its answer.
        fun check(): Boolean {
            GooglePayBridge.CheckGPayAvailable(activity)
            assertTrue(GooglePayBridge.Log.endsWith("Sending Request\n"))
            ShadowLooper.idleMainLooper()
            return GooglePayBridge.IsGPayAvailable
        }
        // With no test answer set the task succeeds but answers false, so availability is false
        // while IsSuccessful is logged as true.
        assertFalse(check())
        assertTrue(GooglePayBridge.Log.contains("task.IsSuccessful = true"))
        PaymentsClient.setTestAnswer(Tasks.forResult(true))
        assertTrue(check())
        // A failed task also leaves availability false and logs IsSuccessful as false.
        PaymentsClient.setTestAnswer(Tasks.forException(IllegalStateException("no wallet")))
        assertFalse(check())
        assertTrue(GooglePayBridge.Log.contains("task.IsSuccessful = false"))
        // Cleared so later tests see the default answer again.
        PaymentsClient.setTestAnswer(null)
    }

    @Test
    fun billingLinksReportInTheirOrderOfChecks() {
        // Clears the private singleton field so getInstance builds a fresh object and no state
        // from earlier tests carries over.
        ExternalContentLinksNative::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val links = ExternalContentLinksNative.getInstance()
        // Connecting before initialize reports code 6 with no_activity to
        // ExternalContentLinksManager.
        links.connect()
        links.initialize(activity, "Shop")
        // Launching while not connected reports -1 to the object named in initialize, here Shop.
        links.launchExternalLink("")
        links.connect()
        // The second connection's result arrives only after the main looper runs, so it lands
        // third.
        ShadowLooper.idleMainLooper()
        assertEquals("ExternalContentLinksManager.OnConnectionResult: 6|no_activity", UnityPlayer.messages[0])
        assertEquals("Shop.OnLaunchResult: -1|BillingClient is not connected.", UnityPlayer.messages[1])
        // No Play Store on this host: the library answers BILLING_UNAVAILABLE.
        assertTrue(UnityPlayer.messages[2], UnityPlayer.messages[2].startsWith("Shop.OnConnectionResult: 3|"))
    }

    private fun offerCustomTabs(pkg: String) {
        // Registers a service for the package that answers the Custom Tabs connection action,
        // which is how the package manager offers that package as a provider.
        val service = ComponentName(pkg, "$pkg.TabsService")
        shadowOf(activity.packageManager).addServiceIfNotPresent(service)
        shadowOf(activity.packageManager).addIntentFilterForService(service, IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION))
    }

    @Test
    fun customTabOpensPinnedToChromeOrFallsBackToView() {
        // Unbinding first drops any provider bound by an earlier call, so the lookup starts fresh.
        ChromeTabsHelper.unbind(activity)
        ChromeTabsHelper.openCustomTab(activity, "https://example.com/a")
        val fallback = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, fallback.action)
        // With no provider, the fallback VIEW intent names no package, so any browser may take it.
        assertEquals(null, fallback.`package`)
        assertTrue(UnityPlayer.messages.contains("ChromeTabsListener.OnChromeTabMessage: No CCT provider available. Falling back to ACTION_VIEW"))

        // Same flow once Chrome offers Custom Tabs: the tab intent is pinned to Chrome, shows the
        // page title, turns sharing off and lets the URL bar hide, and the helper binds Chrome's
        // service.
        offerCustomTabs("com.android.chrome")
        ChromeTabsHelper.unbind(activity)
        ChromeTabsHelper.openCustomTab(activity, "https://example.com/b")
        val tab = shadowOf(activity).nextStartedActivity
        assertEquals("com.android.chrome", tab.`package`)
        assertEquals(Uri.parse("https://example.com/b"), tab.data)
        assertEquals(CustomTabsIntent.SHOW_PAGE_TITLE, tab.getIntExtra(CustomTabsIntent.EXTRA_TITLE_VISIBILITY_STATE, -1))
        assertEquals(CustomTabsIntent.SHARE_STATE_OFF, tab.getIntExtra(CustomTabsIntent.EXTRA_SHARE_STATE, -1))
        assertTrue(tab.getBooleanExtra(CustomTabsIntent.EXTRA_ENABLE_URLBAR_HIDING, false))
        assertTrue(UnityPlayer.messages.contains("ChromeTabsListener.OnChromeTabMessage: Using Chrome CCT provider: com.android.chrome"))
        assertEquals("com.android.chrome", shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.`package`)
        ChromeTabsHelper.closeCustomTab()
        // A tab cannot be closed from code; the helper only reports that to Unity.
        assertEquals("ChromeTabsListener.OnChromeTabMessage: closeCustomTab: Custom Tabs cannot be closed programmatically.", UnityPlayer.messages.last())
        // Leaves no binding behind for later tests.
        ChromeTabsHelper.unbind(activity)
    }

    @Test
    fun samsungTabBindsTheDefaultBrowserVendorAndTracksTheTab() {
        val firefox = ComponentName("org.mozilla.firefox", "org.mozilla.firefox.App")
        // Makes Firefox the only handler for http VIEW intents, so it is the browser whose package
        // the Samsung helper binds.
        shadowOf(activity.packageManager).addActivityIfNotPresent(firefox)
        shadowOf(activity.packageManager).addIntentFilterForActivity(firefox,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http") })
        ChromeTabsHelperSamsung.openCustomTab(activity, "https://example.com/s")
        assertEquals("org.mozilla.firefox", shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.`package`)
        assertEquals(Uri.parse("https://example.com/s"), shadowOf(activity).nextStartedActivity.data)
        assertTrue(ChromeTabsHelperSamsung.isCustomTabOpen())
        // A resume after the tab opened is taken as the tab closing, which clears the open flag.
        ChromeTabsHelperSamsung.onApplicationResume()
        assertFalse(ChromeTabsHelperSamsung.isCustomTabOpen())
        ChromeTabsHelperSamsung.closeCustomTab()
        // The list holds exactly these two messages, so neither binding nor closeCustomTab sent
        // one here.
        assertEquals(listOf(
            "ChromeTabsListener.OnChromeTabOpened: https://example.com/s",
            "ChromeTabsListener.OnChromeTabClosed: App resumed - tab likely closed",
        ), UnityPlayer.messages)
    }

    @Test
    fun anrWatchdogInterceptsShortBlocksAndReportsLongOnes() {
        fun blockMainThread(timeoutMs: Int, thresholdMs: Int, expected: String) {
            UnityPlayer.messages.clear()
            // Timeout, threshold and 100 as the third argument; the loop below waits up to 5
            // seconds for the expected message.
            val watchdog = DiceAnrWatchdog(timeoutMs, thresholdMs, 100)
            watchdog.start()
            // The main looper is not idled, so it looks blocked to the watchdog.
            val deadline = System.currentTimeMillis() + 5_000
            while (expected !in UnityPlayer.messages && System.currentTimeMillis() < deadline) Thread.sleep(20)
            (DiceAnrWatchdog::class.java.getDeclaredField("_watchdog").apply { isAccessible = true }.get(watchdog) as Thread).interrupt()
            // Runs whatever the watchdog posted to the main thread, so pending messages are
            // delivered before the assertion.
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(UnityPlayer.messages.toString(), expected in UnityPlayer.messages)
        }
        // A 5,000 ms threshold is not reached during the wait, so the block is reported as
        // intercepted; with 50 ms it counts as a long ANR.
        blockMainThread(100, 5_000, "ANRTracker.TrackAnrIntercept: Intercept detected")
        blockMainThread(100, 50, "ANRTracker.TrackAnr: Long anr detected")
        // The threshold itself is no longer short.
        assertEquals(0L, DiceAnrInterceptor(2_000, 300).intercept(2_000))
        // Just under 2,000 gives 300, the second constructor argument.
        assertEquals(300L, DiceAnrInterceptor(2_000, 300).intercept(1_999))
    }
}
