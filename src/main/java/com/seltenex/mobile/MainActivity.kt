/*
 * Bridges the Flutter side to Android for background receiving, message notifications and launch
 * data. configureFlutterEngine wires three channels: the background channel handled here, the link
 * channel in LinkHandler, and one registered by ShareHandler. Launch data comes in through
 * onCreate or onNewIntent and waits in pendingConversation or in the LinkHandler until Dart pulls
 * it or is sent it. Message notifications all share one ID and are told apart by a tag built from
 * a truncated SHA-256 of the conversation, so they can be cancelled one conversation at a time or
 * all together.
 */
package com.seltenex.mobile

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.core.app.NotificationCompat
import app.share.ShareHandler
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.security.MessageDigest

class MainActivity : FlutterFragmentActivity() {
  /**
   * Conversation carried by the intent that opened the activity. takeLaunchConversation hands it
   * out once and then clears it.
   */
  private var pendingConversation: String? = null
  /**
   * Tracks the window between onResume and onPause, so the permission dialog is only requested
   * while the activity is in the foreground.
   */
  private var resumed = false
  /**
   * Limits the notification permission request to once per activity instance, even when
   * startBackgroundReceive is called repeatedly.
   */
  private var permissionRequested = false
  private val channelName = "seltenex.mobile/background"
  private val linkHandler = LinkHandler()
  private val shareHandler = ShareHandler(this)

  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    super.configureFlutterEngine(flutterEngine)
    MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channelName)
      .setMethodCallHandler { call, result -> handleMethodCall(call, result) }
    linkHandler.registerChannel(flutterEngine.dartExecutor.binaryMessenger)
    shareHandler.register(flutterEngine.dartExecutor.binaryMessenger)
  }

  private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "startBackgroundReceive" -> {
        requestNotificationPermission()
        // Replies with whether the start call threw or not. It does not report whether the service
        // actually reached the foreground.
        result.success(SeltenexMessagingService.startBackgroundService(this))
      }
      "stopBackgroundReceive" -> {
        SeltenexMessagingService.stopBackgroundService(this)
        result.success(true)
      }
      "takeLaunchConversation" -> {
        val conversation = pendingConversation
        // Clearing makes the handoff one-shot: a second call returns null until a new intent sets
        // the value again.
        pendingConversation = null
        result.success(conversation)
      }
      "clearNotifications" -> {
        // A null or empty conversation clears every message notification rather than a single one.
        clearNotifications(call.argument("conversation"))
        result.success(true)
      }
      "notifyMessage" -> {
        // A missing conversation becomes the empty string, so all such notifications share one tag
        // and replace each other.
        val conversation = call.argument<String>("conversation").orEmpty()
        val title = call.argument<String>("title") ?: "Seltenex"
        val body = call.argument<String>("body") ?: "New message"
        result.success(showMessageNotification(conversation, title, body))
      }
      else -> result.notImplemented()
    }
  }

  private fun requestNotificationPermission() {
    if (
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        !permissionRequested &&
        resumed &&
        checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
        PackageManager.PERMISSION_GRANTED
    ) {
      // The flag is set before the request, so a repeat call while the dialog is showing does not
      // ask again.
      permissionRequested = true
      requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), PERMISSION_REQUEST_CODE)
    }
  }

  private fun clearNotifications(conversation: String?) {
    val manager = getSystemService(NotificationManager::class.java) ?: return
    if (!conversation.isNullOrEmpty()) {
      manager.cancel(notificationTag(conversation), NOTIFICATION_ID)
      return
    }
    // Walks this app's active notifications and cancels those with the message ID under whatever
    // tag they carry. The foreground service notification uses a different ID and is left in
    // place.
    for (active in manager.activeNotifications) {
      if (active.id == NOTIFICATION_ID) manager.cancel(active.tag, active.id)
    }
  }

  private fun showMessageNotification(conversation: String, title: String, body: String): Boolean {
    if (
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
        PackageManager.PERMISSION_GRANTED
    ) {
      // Without the runtime permission on API 33 and above, nothing is posted and Dart receives
      // false.
      return false
    }
    // The channels are created first because the builder below targets the messages channel.
    SeltenexMessagingService.createNotificationChannels(this)
    // The data URI carries the hashed conversation, so each conversation gets a distinct
    // PendingIntent. Extras alone do not make intents differ, and with request code 0 and
    // FLAG_UPDATE_CURRENT the extras would overwrite one another.
    val openIntent =
      Intent(this, MainActivity::class.java)
        .setData(Uri.fromParts(CONVERSATION_SCHEME, sha256Hex(conversation), null))
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        .putExtra(CONVERSATION_EXTRA, conversation)
    val contentIntent =
      PendingIntent.getActivity(
        this,
        0,
        openIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
    val notification =
      NotificationCompat.Builder(this, SeltenexMessagingService.MESSAGES_CHANNEL_ID)
        .setContentTitle(title)
        .setContentText(body)
        .setSmallIcon(android.R.drawable.stat_notify_chat)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        .setAutoCancel(true)
        .setContentIntent(contentIntent)
        .build()
    // Posting again under the same tag and ID replaces that conversation's earlier notification
    // instead of adding a second one.
    getSystemService(NotificationManager::class.java)
      ?.notify(notificationTag(conversation), NOTIFICATION_ID, notification)
    return true
  }

  private fun notificationTag(conversation: String): String =
    "seltenex-conversation:${sha256Hex(conversation)}"

  // Hex of the first 16 bytes of the SHA-256 digest.
  private fun sha256Hex(value: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
    val builder = StringBuilder(32)
    // Example: a byte of -93 masks to 163; shifting right by 4 gives 10, which is 'a', and the low
    // nibble gives 3, so the output is "a3". Sixteen bytes yield 32 characters.
    for (index in 0 until 16) {
      val part = digest[index].toInt() and 0xff
      builder.append(HEX_DIGITS[part ushr 4])
      builder.append(HEX_DIGITS[part and 0x0f])
    }
    return builder.toString()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    window.setFlags(
      WindowManager.LayoutParams.FLAG_SECURE,
      WindowManager.LayoutParams.FLAG_SECURE,
    )
    super.onCreate(savedInstanceState)
    // Launch data is read only on a fresh start that was not relaunched from history.
    val launchedFromHistory =
      (intent?.flags ?: 0) and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0
    if (savedInstanceState == null && !launchedFromHistory) {
      pendingConversation = intent?.getStringExtra(CONVERSATION_EXTRA)
      LinkHandler.extractLink(intent)?.let(linkHandler::storeInitialLink)
    }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    pendingConversation = intent.getStringExtra(CONVERSATION_EXTRA)
    // Unlike in onCreate, a link that reaches an already running activity is pushed to Dart
    // straight away instead of being stored.
    LinkHandler.extractLink(intent)?.let(linkHandler::dispatchLink)
  }

  override fun onResume() {
    resumed = true
    super.onResume()
  }

  override fun onPause() {
    resumed = false
    super.onPause()
  }

  override fun onDestroy() {
    // Destroying the activity also ends background receiving.
    SeltenexMessagingService.stopBackgroundService(this)
    super.onDestroy()
  }

  private companion object {
    const val CONVERSATION_EXTRA = "seltenex.conversation"
    const val CONVERSATION_SCHEME = "seltenex-conversation"
    const val NOTIFICATION_ID = 4300
    const val PERMISSION_REQUEST_CODE = 4302
    const val HEX_DIGITS = "0123456789abcdef"
  }
}
