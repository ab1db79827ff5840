/*
 * Dart's side of the channels, for the tests and the start: calls Android through the Flutter
 * stand-in's messenger and keeps the reply.
 */
package com.seltenex.mobile

import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

const val BACKGROUND = "seltenex.mobile/background"
const val LINKS = "seltenex/links"
const val SHARE = "seltenex/share"
const val CONVERSATION = "seltenex.conversation"

class Reply : MethodChannel.Result {
    var outcome = "no reply"
    var value: Any? = null

    override fun success(result: Any?) {
        outcome = "success"
        value = result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        outcome = "error $errorCode"
    }

    override fun notImplemented() {
        outcome = "notImplemented"
    }

    override fun toString() = if (outcome == "success") "$value" else outcome
}

fun FlutterFragmentActivity.dart(channel: String, method: String, vararg args: Pair<String, String>) =
    Reply().also { flutterEngine.dartExecutor.binaryMessenger.callAndroid(channel, MethodCall(method, mapOf(*args)), it) }
