/*
 * Runs the foreground service that keeps the process alive while messages are checked for, and
 * owns the two notification channels the app posts to. MainActivity starts and stops it through
 * the companion functions. onStartCommand then promotes the service with an ongoing,
 * minimum-priority notification, and stops it if promotion is refused. Every exit path ends in
 * stopSelf, including a platform timeout and removal of the task.
 */
package com.seltenex.mobile

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

/**
 * Foreground service shown while the app checks for new messages.
 *
 * START_NOT_STICKY keeps the system from restarting it after the process is
 * killed, and removing the task stops it.
 */
class SeltenexMessagingService : Service() {
  /**
   * The service is start-only, and binding always returns null.
   */
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // The channels must exist before the notification that targets CONNECTION_CHANNEL_ID is shown.
    createNotificationChannels(this)
    try {
      startForeground(FOREGROUND_NOTIFICATION_ID, buildForegroundNotification())
    } catch (error: IllegalStateException) {
      stopSelf()
    } catch (error: SecurityException) {
      stopSelf()
    }
    return START_NOT_STICKY
  }

  /**
   * Invoked when the foreground service exceeds its allowed run time for its type. Stopping here
   * ends the service.
   */
  override fun onTimeout(startId: Int, fgsType: Int) {
    stopSelf()
  }

  override fun onTaskRemoved(rootIntent: Intent?) {
    stopSelf()
    super.onTaskRemoved(rootIntent)
  }

  private fun buildForegroundNotification(): Notification {
    // Opens or brings forward the activity without any conversation extra, so tapping it sets no
    // launch conversation.
    val launchIntent =
      Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
    val contentIntent =
      PendingIntent.getActivity(
        this,
        0,
        launchIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
    return NotificationCompat.Builder(this, CONNECTION_CHANNEL_ID)
      .setContentTitle("Seltenex")
      .setContentText("Checking for new messages")
      .setSmallIcon(android.R.drawable.stat_notify_sync)
      .setPriority(NotificationCompat.PRIORITY_MIN)
      .setOngoing(true)
      .setShowWhen(false)
      .setContentIntent(contentIntent)
      .build()
  }

  companion object {
    const val CONNECTION_CHANNEL_ID = "seltenex.connection"
    const val MESSAGES_CHANNEL_ID = "seltenex.messages"
    const val FOREGROUND_NOTIFICATION_ID = 4201

    fun createNotificationChannels(context: Context) {
      // Notification channels do not exist before API 26, so older versions skip this step.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
      val manager = context.getSystemService(NotificationManager::class.java) ?: return
      val connection =
        NotificationChannel(
            CONNECTION_CHANNEL_ID,
            "Connection",
            NotificationManager.IMPORTANCE_MIN,
          )
          .apply {
            description = "Shown while Seltenex checks for new messages."
            setShowBadge(false)
          }
      val messages =
        NotificationChannel(
            MESSAGES_CHANNEL_ID,
            "Messages",
            NotificationManager.IMPORTANCE_HIGH,
          )
          .apply {
            description = "New Seltenex messages."
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
          }
      // Creating a channel whose ID already exists leaves the user's settings for it unchanged,
      // which is why this can be called before every notification.
      manager.createNotificationChannel(connection)
      manager.createNotificationChannel(messages)
    }

    fun startBackgroundService(context: Context): Boolean {
      val intent = Intent(context, SeltenexMessagingService::class.java)
      return try {
        // From API 26 onward, a start through startForegroundService obliges onStartCommand to
        // call startForeground soon afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          context.startForegroundService(intent)
        } else {
          context.startService(intent)
        }
        true
      } catch (error: IllegalStateException) {
        false
      } catch (error: SecurityException) {
        false
      }
    }

    fun stopBackgroundService(context: Context) {
      context.stopService(Intent(context, SeltenexMessagingService::class.java))
    }
  }
}
