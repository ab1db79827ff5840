/*
 * Stand-in for Flutter's embedding, which no registry here serves. It is a plain Activity whose
 * onCreate builds one FlutterEngine and hands it to configureFlutterEngine; no Dart VM runs, and
 * the engine's messenger carries method calls to a Dart side played in this process.
 */
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterFragmentActivity : Activity() {
    lateinit var flutterEngine: FlutterEngine
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine()
        configureFlutterEngine(flutterEngine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
