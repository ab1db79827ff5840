/*
 * The app's jobs, as Robolectric launches them from the manifest and the Flutter stand-in's Dart
 * side calls them.
 */
package com.seltenex.mobile

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.view.WindowManager
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Each test launches MainActivity through Robolectric and plays Dart by calling its channels with
 * dart. It reads the Reply right after the call returns, so a handler that answers later leaves
 * the outcome at "no reply".
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * These are getters, not stored values, so each read reaches the application Robolectric
     * builds for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val notifications get() = app.getSystemService(NotificationManager::class.java)!!

    /**
     * setup drives create, start, postCreate, resume and visible, so onCreate has built the engine
     * and run configureFlutterEngine before any dart call.
     */
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * The VIEW intent names no package or component: launch hands it straight to MainActivity,
     * while the first test has the package manager resolve it.
     */
    private fun link(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri))

    /**
     * Reply keeps a value only on success, so a notImplemented or error answer on the background
     * channel reads here as null.
     */
    private fun MainActivity.background(method: String, vararg args: Pair<String, String>) =
        dart(BACKGROUND, method, *args).value

    @Test
    fun startsSecureWithItsChannels() {
        val resolved = app.packageManager.resolveActivity(link("seltenex://join/a").setPackage(app.packageName), 0)
        assertEquals(MainActivity::class.java.name, resolved?.activityInfo?.name)
        val activity = launch().get()
        assertNotEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
        assertEquals("success", activity.dart(BACKGROUND, "takeLaunchConversation").outcome)
        assertEquals("success", activity.dart(LINKS, "takeInitialLink").outcome)
        for (channel in listOf(BACKGROUND, LINKS, SHARE)) {
            assertEquals("notImplemented", activity.dart(channel, "unknown").outcome)
        }
    }

    @Test
    fun sharesATextThroughTheShareSheet() {
        val activity = launch().get()
        // An empty text must get false and start nothing.
        assertEquals(false, activity.dart(SHARE, "shareText", "text" to "").value)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(true, activity.dart(SHARE, "shareText", "text" to "hello").value)
        // The activity started is the chooser, not the SEND intent, which is read back from the
        // chooser's EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf(Intent.ACTION_SEND, "text/plain", "hello"), listOf(send.action, send.type, send.getStringExtra(Intent.EXTRA_TEXT)))
    }

    @Test
    fun handsALaunchLinkOutOnceAndIgnoresOthers() {
        val activity = launch(link("seltenex://join/a")).get()
        assertEquals("seltenex://join/a", activity.dart(LINKS, "takeInitialLink").value)
        assertNull(activity.dart(LINKS, "takeInitialLink").value)
        // Each of these must leave nothing to take: another path, a link padded to 2049 characters
        // in all, a MAIN action carrying join data, and a launch from history.
        val ignored = listOf(
            link("seltenex://other/a"),
            link("seltenex://join/".padEnd(2049, 'a')),
            Intent(Intent.ACTION_MAIN, Uri.parse("seltenex://join/a")),
            link("seltenex://join/a").addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY),
        )
        for (intent in ignored) assertNull(launch(intent).get().dart(LINKS, "takeInitialLink").value)
    }

    @Test
    fun sendsALinkToTheRunningAppAndKeepsWhatDartRefuses() {
        val controller = launch()
        val activity = controller.get()
        val replies = mutableListOf<MethodChannel.Result>()
        activity.flutterEngine.dartExecutor.binaryMessenger.setDartHandler(LINKS) { call, result ->
            assertEquals("onLink", call.method)
            assertEquals("seltenex://join/${replies.size}", call.arguments)
            replies += result
        }
        val taken = { activity.dart(LINKS, "takeInitialLink").value }
        // newIntent on the running activity sends the link to Dart. success(true) means Dart took
        // it, so takeInitialLink then has nothing.
        controller.newIntent(link("seltenex://join/0"))
        replies.last().success(true)
        assertNull(taken())
        val refusals = listOf<(MethodChannel.Result) -> Unit>({ it.success(false) }, { it.error("e", null, null) }, { it.notImplemented() })
        // False, error and notImplemented each count as a refusal that keeps the link.
        // replies.size - 1 is the index of the link just refused, which is 1, 2 and then 3.
        for (refuse in refusals) {
            controller.newIntent(link("seltenex://join/${replies.size}"))
            refuse(replies.last())
            assertEquals("seltenex://join/${replies.size - 1}", taken())
        }
        // Links 4 and 5 are both waiting on Dart. Refusing 4 leaves nothing to take, while
        // refusing 5, the newest, keeps it, so only a refusal of the latest link sent is held.
        controller.newIntent(link("seltenex://join/4"))
        controller.newIntent(link("seltenex://join/5"))
        replies[4].success(false)
        assertNull(taken())
        replies[5].success(false)
        assertEquals("seltenex://join/5", taken())
    }

    @Test
    fun handsTheConversationOutOnce() {
        val controller = launch(Intent(Intent.ACTION_MAIN).putExtra(CONVERSATION, "c1"))
        assertEquals("c1", controller.get().background("takeLaunchConversation"))
        assertNull(controller.get().background("takeLaunchConversation"))
        // A new intent carrying another conversation makes a take return a value again after the
        // first one was used up.
        controller.newIntent(Intent().putExtra(CONVERSATION, "c2"))
        assertEquals("c2", controller.get().background("takeLaunchConversation"))
    }

    @Test
    fun postsAndClearsOneNotificationPerConversation() {
        val controller = launch()
        val activity = controller.get()
        // Without POST_NOTIFICATIONS, notifyMessage answers false and posts nothing.
        assertEquals(false, activity.background("notifyMessage", "conversation" to "c1"))
        assertEquals(0, notifications.activeNotifications.size)
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        activity.background("notifyMessage", "conversation" to "c1", "title" to "Ann", "body" to "one")
        assertEquals(true, activity.background("notifyMessage", "conversation" to "c1", "title" to "Ann", "body" to "two"))
        activity.background("notifyMessage", "conversation" to "c2")
        // c1's second message replaces its first, so "one" is gone. c2 had no title or body and
        // gets "Seltenex" / "New message".
        val posted = notifications.activeNotifications.associateBy { it.notification.extras.getString(Notification.EXTRA_TEXT) }
        assertEquals(setOf("two", "New message"), posted.keys)
        assertEquals("Seltenex", posted["New message"]!!.notification.extras.getString(Notification.EXTRA_TITLE))
        for (message in posted.values) {
            // Both keep id 4300. NotificationManager keys by tag and id, so the two conversations
            // must differ in tag.
            assertEquals(4300, message.id)
            assertEquals(SeltenexMessagingService.MESSAGES_CHANNEL_ID, message.notification.channelId)
        }
        // The tap intent opens MainActivity, and once delivered through newIntent it hands c1 out
        // as the launch conversation.
        val open = shadowOf(posted["two"]!!.notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component?.className)
        controller.newIntent(open)
        assertEquals("c1", activity.background("takeLaunchConversation"))

        // The service's start posts its foreground notification 4201. Clearing c1 leaves c2's 4300
        // and 4201, and clearing with no conversation removes every 4300 but keeps 4201.
        Robolectric.buildService(SeltenexMessagingService::class.java).create().startCommand(0, 1)
        activity.background("clearNotifications", "conversation" to "c1")
        assertEquals(listOf(4201, 4300), notifications.activeNotifications.map { it.id }.sorted())
        activity.background("clearNotifications")
        assertEquals(listOf(4201), notifications.activeNotifications.map { it.id })
    }

    @Test
    fun startsAndStopsBackgroundReceiving() {
        val controller = launch()
        val activity = controller.get()
        // The first start asks once for POST_NOTIFICATIONS. assertSame shows a second start makes
        // no new request, and a paused activity asks nothing.
        assertEquals(true, activity.background("startBackgroundReceive"))
        assertEquals(SeltenexMessagingService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(POST_NOTIFICATIONS), request.requestedPermissions)
        activity.background("startBackgroundReceive")
        assertSame(request, shadowOf(activity).lastRequestedPermission)
        val paused = launch().pause().get()
        paused.background("startBackgroundReceive")
        assertNull(shadowOf(paused).lastRequestedPermission)

        activity.background("stopBackgroundReceive")
        assertEquals(SeltenexMessagingService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
        // Destroying the activity must stop the service as well, not only stopBackgroundReceive.
        controller.pause().stop().destroy()
        assertEquals(SeltenexMessagingService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
    }

    @Test
    fun serviceRunsInTheForegroundUntilItStopsItself() {
        val service = Robolectric.buildService(SeltenexMessagingService::class.java).create().get()
        // onStartCommand answers START_NOT_STICKY and goes foreground as 4201 on the connection
        // channel, with two channels registered by then.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1))
        assertEquals(4201, shadowOf(service).lastForegroundNotificationId)
        assertEquals(SeltenexMessagingService.CONNECTION_CHANNEL_ID, shadowOf(service).lastForegroundNotification.channelId)
        assertEquals(2, notifications.notificationChannels.size)
        // Both a timeout of the data-sync type and a removed task must make the service stop
        // itself.
        service.onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        assertTrue(shadowOf(service).isStoppedBySelf)
        val removed = Robolectric.buildService(SeltenexMessagingService::class.java).create().get()
        removed.onTaskRemoved(null)
        assertTrue(shadowOf(removed).isStoppedBySelf)
    }
}
