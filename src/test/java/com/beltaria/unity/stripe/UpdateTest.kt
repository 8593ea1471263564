/*
 * Robolectric tests of the in-app update flow. A local HTTP server serves a fixed 200,000-byte APK
 * at /app.apk and a 404 for every other path, and update() or showNotification() is called on a
 * plain host activity. The tests cover the unknown-sources settings round trip, the download into
 * the cache, the installer intent, a failed download, and the notification with and without
 * POST_NOTIFICATIONS. Choreographer frames are paused before each test and resumed only after
 * every opened UpdateActivity is destroyed and the main looper is drained.
 */
package com.beltaria.unity.stripe

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each byte is the low byte of index times 7, so a truncated or reordered download fails the
     * comparison in the first test; for example, index 37 gives 259, which is stored as 3.
     */
    private val apk = ByteArray(200_000) { (it * 7).toByte() }
    /**
     * Port 0 lets the system pick a free port, and base reads it back. The server starts with each
     * test instance and is stopped in tearDown.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val found = ex.requestURI.path == "/app.apk"
            // With HttpServer, a length of -1 means no response body, so a miss is a bare 404.
            ex.sendResponseHeaders(if (found) 200 else 404, if (found) apk.size.toLong() else -1)
            // The stream is closed even when nothing is written, because closing is what ends the
            // exchange.
            ex.responseBody.use { if (found) it.write(apk) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    /**
     * This activity plays the caller: update and showNotification get it, and its shadow records
     * what they start or request.
     */
    private val unityActivity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Every controller from openUpdate is kept so tearDown can take each one through pause, stop
     * and destroy.
     */
    private val screens = mutableListOf<ActivityController<UpdateActivity>>()

    /** The progress screen animates without end; with frames running, the looper would never be idle. */
    @Before
    fun holdFrames() = ShadowChoreographer.setPaused(true)

    private fun openUpdate(link: String): ActivityController<UpdateActivity> {
        update(unityActivity, link)
        return Robolectric.buildActivity(UpdateActivity::class.java, shadowOf(unityActivity).nextStartedActivity).setup().also { screens += it }
    }

    @After
    fun tearDown() {
        server.stop(0)
        screens.forEach { it.pause().stop().destroy() }
        // Runs the tasks posted while the activities were torn down, before frames are allowed
        // again.
        shadowOf(Looper.getMainLooper()).idle()
        ShadowChoreographer.setPaused(false)
    }

    @Test
    fun asksForInstallPermissionThenDownloadsAndStartsTheInstaller() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val controller = openUpdate("$base/app.apk")
        // Pulls started-for-result intents until the shadow returns null and keeps the first
        // unknown-sources settings request, skipping any others.
        val settings = awaitMain { generateSequence { shadowOf(controller.get()).nextStartedActivityForResult }
            .firstOrNull { it.intent.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES } }
        assertEquals(Uri.parse("package:${app.packageName}"), settings.intent.data)

        // Installs are allowed before the result arrives, so the activity sees the permission
        // granted when it handles the return from settings.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(controller.get()).receiveResult(settings.intent, Activity.RESULT_OK, null)
        // The installer is recognised as the first started intent that carries a MIME type.
        val installer = awaitMain { generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.type != null } }
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The authority is the package name plus ".provider", and the path points at app.apk in
        // cacheDir, which the next assertions read.
        assertEquals(Uri.parse("content://${app.packageName}.provider/cache/app.apk"), installer.data)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(apk, File(app.cacheDir, "app.apk").readBytes())
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun failedDownloadFinishesWithoutInstaller() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val controller = openUpdate("$base/missing.apk")
        // The lambda yields null until the activity is finishing, then true.
        awaitMain { true.takeIf { controller.get().isFinishing } }
        assertNull(generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.type != null })
    }

    @Test
    fun notificationOpensTheUpdateWithTheLink() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        showNotification(unityActivity, "$base/app.apk")
        val manager = app.getSystemService(NotificationManager::class.java)!!
        assertEquals("App Update", manager.getNotificationChannel("app_update").name)
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("App update is available!", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.applicationInfo.icon, notification.smallIcon.resId)
        // The last saved intent is the one the notification's PendingIntent would send.
        val opens = shadowOf(notification.contentIntent).savedIntents.last()
        assertEquals(UpdateActivity::class.java.name, opens.component!!.className)
        assertEquals("$base/app.apk", opens.getStringExtra(KEY_UPDATE_LINK))
    }

    @Test
    fun notificationWithoutPermissionAsksForIt() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        showNotification(unityActivity, "$base/app.apk")
        val request = shadowOf(unityActivity).lastRequestedPermission
        assertEquals(1000, request.requestCode)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }
}
