/*
 * Exposes the logvar_node_bridge JNI functions; the library loads once, on first use of the
 * object, before either external call can resolve.
 */
package com.ah.logvar

/** Runs Node.js in this process: loads the runtime's libnode.so and calls node::Start (native_node_bridge.c). */
object NativeNodeBridge {
    init {
        System.loadLibrary("logvar_node_bridge")
    }

    /** Blocks while Node runs; returns its exit code, or -1 when it could not start (see [lastError]). */
    external fun startNode(
        binary: String,
        sharedCxxLib: String?,
        projectDir: String,
        serverScript: String,
        port: Int,
        token: String,
    ): Int

    /** Why the last start failed, or an empty string. */
    external fun lastError(): String
}
