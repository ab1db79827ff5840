/*
 * The start, left out of the test run: it does the hosts' part. As Android, it launches the
 * activity that the manifest names for a launch intent: a VIEW intent for -Dlink, the launcher's
 * otherwise, with -Dconversation as its extra. As Dart, it makes the calls of -Dcalls
 * ("channel,method,key=value,...;..."), answers Android's calls with true, and allows
 * POST_NOTIFICATIONS when asked. It prints what went each way, the notifications posted and the
 * services and activities started.
 */
package com.seltenex.mobile

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import io.flutter.embedding.android.FlutterFragmentActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val link = System.getProperty("link")
        val intent =
            if (link == null) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            else Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        System.getProperty("conversation")?.let { intent.putExtra(CONVERSATION, it) }
        val target = app.packageManager.resolveActivity(intent.setPackage(app.packageName), 0)
        println("Android launches: $intent -> ${target?.activityInfo?.name}")
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(target?.activityInfo?.name ?: return) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get() as FlutterFragmentActivity
        activity.flutterEngine.dartExecutor.binaryMessenger.setDartHandler(LINKS) { call, result ->
            println("Android -> Dart: $LINKS,${call.method},${call.arguments} => true")
            result.success(true)
        }
        var asked: Any? = null
        for (line in System.getProperty("calls", "").split(';').filter { it.isNotBlank() }) {
            val fields = line.split(',').map { it.trim() }
            val args = fields.drop(2).map { it.substringBefore('=') to it.substringAfter('=') }
            val reply = activity.dart(fields[0], fields.getOrElse(1) { "" }, *args.toTypedArray())
            println("Dart -> Android: $line => $reply")
            val request = shadowOf(activity).lastRequestedPermission
            if (request != null && request !== asked) {
                asked = request
                shadowOf(app).grantPermissions(*request.requestedPermissions)
                println("User allows: ${request.requestedPermissions.joinToString()}")
            }
        }
        for (posted in app.getSystemService(NotificationManager::class.java)!!.activeNotifications) {
            val extras = posted.notification.extras
            println(
                "Notification ${posted.id} ${posted.tag} on ${posted.notification.channelId}: " +
                    "${extras.getCharSequence(Notification.EXTRA_TITLE)} / ${extras.getCharSequence(Notification.EXTRA_TEXT)}"
            )
        }
        generateSequence { shadowOf(app).nextStartedService }.forEach { println("Service started: ${it.component?.className}") }
        generateSequence { shadowOf(activity).nextStartedActivity }.forEach {
            println("Activity started: $it with ${it.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.extras}")
        }
    }
}
