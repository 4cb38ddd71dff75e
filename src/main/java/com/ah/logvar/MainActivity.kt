/*
 * Wires one LogvarRuntimePlugin into the Flutter engine as both the method handler for
 * logvar/runtime and the stream handler for logvar/runtime/progress, and keeps it so engine
 * cleanup can detach its progress sink.
 */
package com.ah.logvar

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import logvar.runtime.LogvarRuntimePlugin

class MainActivity : FlutterActivity() {
    private var runtimePlugin: LogvarRuntimePlugin? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val plugin = LogvarRuntimePlugin(this)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        MethodChannel(messenger, "logvar/runtime").setMethodCallHandler(plugin)
        EventChannel(messenger, "logvar/runtime/progress").setStreamHandler(plugin)
        runtimePlugin = plugin
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        // Clearing the sink before the engine is torn down stops later installs from sending
        // progress to it, as the destroy test checks.
        runtimePlugin?.clearSink()
        runtimePlugin = null
        super.cleanUpFlutterEngine(flutterEngine)
    }
}
