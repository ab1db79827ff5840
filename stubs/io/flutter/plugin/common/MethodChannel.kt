/*
 * Stand-in for Flutter's method channels, which no registry here serves. BinaryMessenger routes
 * each call by channel name, in this process: Android's handlers are set through MethodChannel,
 * and the Dart side sets its own with setDartHandler and calls Android with callAndroid. A
 * channel with no handler on the other side answers notImplemented.
 */
package io.flutter.plugin.common

class BinaryMessenger {
    internal val androidHandlers = HashMap<String, MethodChannel.MethodCallHandler?>()
    private val dartHandlers = HashMap<String, MethodChannel.MethodCallHandler?>()

    fun setDartHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        dartHandlers[channel] = handler
    }

    fun callAndroid(channel: String, call: MethodCall, result: MethodChannel.Result) =
        route(androidHandlers[channel], call, result)

    internal fun callDart(channel: String, call: MethodCall, result: MethodChannel.Result) =
        route(dartHandlers[channel], call, result)

    private fun route(handler: MethodChannel.MethodCallHandler?, call: MethodCall, result: MethodChannel.Result) {
        if (handler == null) result.notImplemented() else handler.onMethodCall(call, result)
    }
}

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.androidHandlers[name] = handler
    }

    /** Sends a call to the Dart side; callback gets its reply, now or later. */
    fun invokeMethod(method: String, arguments: Any?, callback: Result) =
        messenger.callDart(name, MethodCall(method, arguments), callback)

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }
}
