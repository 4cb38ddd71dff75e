/*
 * Each call blocks by idling the main looper until one of the three reply callbacks sets done, so
 * install, status, start and status run strictly one after another over MainActivity's real engine
 * messenger.
 */
package logvar.runtime

import android.os.Build
import android.os.Looper
import com.ah.logvar.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * Plays the Dart side against MainActivity on a device that reports arm64-v8a (or -Dabi): listens to
 * the progress channel (printing each stage once), then calls install, status, start and status, printing every event and reply.
 * Input as -D properties, see README.md.
 */
@RunWith(RobolectricTestRunner::class)
class FlutterHostExample {
    private val messenger = run {
        // SUPPORTED_ABIS is replaced before the activity is built, so the plugin sees only the
        // chosen ABI.
        ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_ABIS", arrayOf(System.getProperty("abi", "arm64-v8a")))
        Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine.dartExecutor.binaryMessenger
    }

    private fun call(method: String, arguments: Map<String, Any>) {
        var done = false
        println("[dart] call $method $arguments")
        messenger.invokeMethod("logvar/runtime", MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { println("[dart] $method -> $result"); done = true }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                println("[dart] $method -> error $errorCode: $errorMessage"); done = true
            }
            override fun notImplemented() { println("[dart] $method -> not implemented"); done = true }
        })
        // Replies come through the main looper, so it is idled every 10 ms until one arrives.
        while (!done) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun run() {
        var stage: Any? = null
        messenger.listen("logvar/runtime/progress", null) { event ->
            val next = (event as Map<*, *>)["stage"]
            // Only a change of stage is printed, so repeated events for one stage give a single
            // line.
            if (next != stage) println("[dart] progress $event")
            stage = next
        }
        // A numeric port is sent as an Int; anything else is sent as the raw string.
        val port = System.getProperty("port", "48080").let { it.toIntOrNull() ?: it }
        // Missing version or URL properties are sent as empty strings.
        call("install", listOf("nodeVersion", "nodeUrl", "logvarUrl").associateWith { System.getProperty(it, "") })
        call("status", mapOf("port" to port))
        call("start", mapOf("port" to port))
        call("status", mapOf("port" to port))
    }
}
