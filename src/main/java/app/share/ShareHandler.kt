/*
 * Lets Dart share a text through Android's share sheet over the seltenex/share MethodChannel.
 */
package app.share

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * Opens the share sheet from the activity for the text that Dart sends with shareText.
 */
class ShareHandler(private val activity: Activity) {

    fun register(messenger: BinaryMessenger) {
        MethodChannel(messenger, CHANNEL_NAME).setMethodCallHandler { call, result ->
            when (call.method) {
                "shareText" -> result.success(shareText(call.argument<String>("text")))
                else -> result.notImplemented()
            }
        }
    }

    /** Replies false and starts nothing for a missing or empty text. */
    private fun shareText(text: String?): Boolean {
        if (text.isNullOrEmpty()) return false
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        activity.startActivity(Intent.createChooser(send, null))
        return true
    }

    companion object {
        const val CHANNEL_NAME = "seltenex/share"
    }
}
