/*
 * Stand-in for Flutter's engine, which no registry here serves: it runs no Dart code and only
 * holds the messenger that joins Android's channels to the in-process Dart side.
 */
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
