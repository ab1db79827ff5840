/*
 * Holds the newest join link until Dart consumes it. Dart either pulls it through takeInitialLink
 * or is sent it through onLink. A generation counter is bumped by every store or dispatch. It lets
 * a late failure reply tell whether its link is still the newest before putting it back.
 */
package com.seltenex.mobile

import android.content.Intent
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * Hands seltenex://join links to Dart over the seltenex/links MethodChannel.
 *
 * A link that arrives before the channel exists, or that Dart does not accept,
 * is kept for takeInitialLink unless a newer link has superseded it.
 */
class LinkHandler {

    private var channel: MethodChannel? = null
    private var pendingLink: String? = null
    /**
     * Incremented for each new link. A reply restores its link only if this still equals the
     * generation it captured.
     */
    private var linkGeneration = 0L

    fun registerChannel(messenger: BinaryMessenger) {
        channel = MethodChannel(messenger, CHANNEL_NAME).apply {
            setMethodCallHandler { call, result ->
                when (call.method) {
                    "takeInitialLink" -> {
                        val link = pendingLink
                        // One-shot: the link is cleared once it has been handed out.
                        pendingLink = null
                        result.success(link)
                    }
                    else -> result.notImplemented()
                }
            }
        }
    }

    fun storeInitialLink(rawLink: String) {
        linkGeneration += 1
        pendingLink = rawLink
    }

    fun dispatchLink(rawLink: String) {
        linkGeneration += 1
        val generation = linkGeneration
        // Drops any older pending link so it cannot be replayed after the newer one.
        pendingLink = null
        val methodChannel = channel
        if (methodChannel == null) {
            pendingLink = rawLink
            return
        }
        methodChannel.invokeMethod(
            "onLink",
            rawLink,
            LinkResultCallback(rawLink, generation),
        )
    }

    private inner class LinkResultCallback(
        private val rawLink: String,
        private val generation: Long,
    ) : MethodChannel.Result {
        private fun acknowledgeFailure() {
            // Example: link A is dispatched at generation 1 and link B at generation 2. If A then
            // fails, 1 does not equal 2, so B's state is left untouched.
            if (generation == linkGeneration) pendingLink = rawLink
        }

        override fun success(result: Any?) {
            // Any reply other than true counts as not accepted, including null or false.
            if (result != true) acknowledgeFailure()
        }

        override fun error(
            errorCode: String,
            errorMessage: String?,
            errorDetails: Any?,
        ) {
            acknowledgeFailure()
        }

        override fun notImplemented() {
            acknowledgeFailure()
        }
    }

    companion object {
        const val CHANNEL_NAME = "seltenex/links"
        const val SCHEME = "seltenex"
        const val HOST = "join"
        /** Longest link that is accepted. */
        const val MAX_LINK_LENGTH = 2048

        /** Returns the link of a seltenex://join VIEW intent if it is non-empty and within MAX_LINK_LENGTH. */
        fun extractLink(intent: Intent?): String? {
            // Only ACTION_VIEW intents that carry data pass this check. Anything else yields null.
            val data = intent?.takeIf { it.action == Intent.ACTION_VIEW }?.data ?: return null
            if (data.scheme != SCHEME || data.host != HOST) return null
            val raw = intent.dataString ?: return null
            // Example: a 2049-character link returns null, and so does an empty one.
            return raw.takeIf { it.isNotEmpty() && it.length <= MAX_LINK_LENGTH }
        }
    }
}
