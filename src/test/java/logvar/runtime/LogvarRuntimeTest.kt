package logvar.runtime

import android.os.Build
import android.os.Looper
import com.ah.logvar.MainActivity
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/** Drives MainActivity's channels as the Dart side does, with the payloads served over HTTPS on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class LogvarRuntimeTest {
    /**
     * A recorded reply: code and message are set only for errors and notImplemented, value only
     * for success.
     */
    private class Reply(val code: String?, val message: String?, val value: Any?)

    private val served = ConcurrentHashMap<String, ByteArray>()
    /**
     * Request count per path, used to prove that a download was skipped.
     */
    private val requests = ConcurrentHashMap<String, Int>()
    /**
     * When set, every request waits on it, keeping an install in progress.
     */
    @Volatile private var hold: CountDownLatch? = null
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        httpsConfigurator = HttpsConfigurator(tls)
        createContext("/") { exchange ->
            hold?.await()
            val path = exchange.requestURI.path
            requests.merge(path, 1, Int::plus)
            val body = served[path]
            // Length -1 sends a 404 with no body; a 200 sends exactly the stored bytes.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
    }
    private val base = "https://127.0.0.1:${server.address.port}"
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val messenger: BinaryMessenger = controller.get().flutterEngine.dartExecutor.binaryMessenger
    private val events = mutableListOf<Map<*, *>>()
    private val sink = EventChannel.EventSink { events += it as Map<*, *> }

    @Before
    fun arm64Device() {
        // Connections that use the default HttpsURLConnection factory now trust the test
        // certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_ABIS", arrayOf("arm64-v8a"))
        // The Node archive needs only a file at node/lib/libnode.so for install; the start test
        // downloads the host's libnode.so instead.
        served["/node.zip"] = zip("node/lib/libnode.so" to "not a real library")
        // The script answers every request with the TOKEN environment value and listens on PORT at
        // 127.0.0.1.
        served["/logvar.zip"] = officialProject("require('http').createServer((q, s) => s.end(process.env.TOKEN)).listen(process.env.PORT, '127.0.0.1')")
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * Writes each name and text as one zip entry; a name ending in / with empty text makes a
     * directory entry.
     */
    private fun zip(vararg entries: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            for ((name, text) in entries) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray())
                zip.closeEntry()
            }
        }
    }.toByteArray()

    /**
     * Wraps a server script in a logvar/ project with package.json, danmu_api/server.js and
     * worker.js, and an empty node_modules directory.
     */
    private fun officialProject(server: String) = zip(
        "logvar/package.json" to "{}",
        "logvar/danmu_api/server.js" to server,
        "logvar/danmu_api/worker.js" to "",
        "logvar/node_modules/" to "",
    )

    private class Recorder : MethodChannel.Result {
        @Volatile var reply: Reply? = null
        override fun success(result: Any?) { reply = Reply(null, null, result) }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = Reply(errorCode, errorMessage, null) }
        override fun notImplemented() { reply = Reply("notImplemented", null, null) }
    }

    /**
     * Sends without waiting, so a caller can check a reply given at once, as the busy check does.
     */
    private fun send(method: String, arguments: Any?) = Recorder().also {
        messenger.invokeMethod("logvar/runtime", MethodCall(method, arguments), it)
    }

    /** Waits for the reply, and for the plugin's worker thread to let go of its busy flag. */
    private fun Recorder.await(): Reply {
        // Gives up after 60 s, and then fails if no reply came.
        val deadline = System.currentTimeMillis() + 60_000
        while ((reply == null || Thread.getAllStackTraces().keys.any { it.name == "logvar-runtime" }) &&
            System.currentTimeMillis() < deadline
        ) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return reply ?: error("no reply")
    }

    private fun call(method: String, arguments: Any? = null) = send(method, arguments).await()

    private fun install(nodeUrl: String = "$base/node.zip", logvarUrl: String = "$base/logvar.zip") =
        call("install", mapOf("nodeVersion" to "18.19.0", "nodeUrl" to nodeUrl, "logvarUrl" to logvarUrl))

    private val runtimeDir get() = File(controller.get().filesDir, "remote_logvar")

    @Test
    fun installDownloadsChecksAndInstallsThenSkipsWhenUpToDateAndReusesNode() {
        messenger.listen("logvar/runtime/progress", null, sink)
        assertEquals(null, install().code)
        assertTrue(File(runtimeDir, "runtime/libnode.so").isFile)
        assertTrue(File(runtimeDir, "project/danmu_api/server.js").isFile)
        // The marker file records the Node version given to install.
        assertTrue(File(runtimeDir, ".installed-v5").readText().contains("node=18.19.0"))
        // The last progress event names the finished install with the ABI and progress 1f.
        assertEquals(mapOf("stage" to "安装完成：Node.js + LogVar / arm64-v8a", "progress" to 1f), events.last())

        assertEquals(null, install().code)
        // A second identical install makes no new request for the project archive.
        assertEquals(1, requests["/logvar.zip"])
        assertTrue(events.last()["stage"].toString().startsWith("远程运行时已是最新版本"))

        served["/logvar-2.zip"] = served["/logvar.zip"]!!
        // A new project URL with the same Node version reinstalls the project but reuses Node, so
        // node.zip is still fetched once.
        assertEquals(null, install(logvarUrl = "$base/logvar-2.zip").code)
        assertEquals(1, requests["/node.zip"])
        assertTrue(events.any { it["stage"] == "Node.js 已存在，跳过重复下载" })
        val env = File(runtimeDir, "project/config/.env").readText()
        // Reinstalling leaves exactly one SOURCE_ORDER line in the generated .env.
        assertEquals(1, Regex("^SOURCE_ORDER=", RegexOption.MULTILINE).findAll(env).count())
        assertTrue(env.contains("RATE_LIMIT_MAX_REQUESTS=0\n"))
    }

    @Test
    fun startRunsTheInstalledProjectOnDebiansLibnodeAndStatusReportsIt() {
        // Uses the host's libnode.so.108 for x86_64 or aarch64; first throws if neither file
        // exists.
        val libnode = listOf("x86_64", "aarch64").map { File("/usr/lib/$it-linux-gnu/libnode.so.108") }.first { it.isFile }
        served["/libnode.so"] = libnode.readBytes()
        // The Node URL can serve the bare library instead of a zip.
        assertEquals(null, install(nodeUrl = "$base/libnode.so").code)
        assertEquals(mapOf("installed" to true, "running" to false, "port" to 48731), call("status", mapOf("port" to 48731)).value)

        val started = call("start", mapOf("port" to 48731))
        assertEquals(null, started.message)
        // /__health answers with the TOKEN the plugin passed, since the script echoes it for every
        // path.
        assertEquals("87654321", URL("http://127.0.0.1:48731/__health").readText())
        // A port given as a string is reported back as an Int.
        assertEquals(mapOf("installed" to true, "running" to true, "port" to 48731), call("status", mapOf("port" to "48731")).value)
    }

    @Test
    fun statusBeforeInstallReportsNothingRunning() {
        // Before install, status still echoes the requested port.
        assertEquals(mapOf("installed" to false, "running" to false, "port" to 48732), call("status", mapOf("port" to 48732)).value)
    }

    @Test
    fun progressStopsAfterCancelAndAfterTheActivityIsDestroyed() {
        messenger.listen("logvar/runtime/progress", null, sink)
        install()
        val count = events.size
        assertTrue(count > 3)
        // After cancel, a new install sends no events.
        messenger.cancel("logvar/runtime/progress", null)
        install()
        assertEquals(count, events.size)

        messenger.listen("logvar/runtime/progress", null, sink)
        // Listening again and then destroying the activity also stops events.
        controller.pause().stop().destroy()
        install()
        assertEquals(count, events.size)
    }

    @Test
    fun errorsReachTheDartSide() {
        // Port 80 is rejected on start.
        assertEquals("invalid_port", call("start", mapOf("port" to 80)).code)
        call("status", mapOf("port" to 48733))
        // An invalid port in status falls back to the last valid one, 48733 from the call before.
        assertEquals(48733, (call("status", mapOf("port" to 80)).value as Map<*, *>)["port"])
        assertEquals("notImplemented", call("restart").code)

        served["/escape.zip"] = zip("../escape.js" to "")
        // An entry that climbs out with ../ is refused.
        assertTrue(install(logvarUrl = "$base/escape.zip").message!!.startsWith("非法 ZIP 路径"))
        // Plain http URLs are rejected, and the message ends with the URL.
        assertEquals("LogVar 下载地址无效：http://127.0.0.1/logvar.zip", install(logvarUrl = "http://127.0.0.1/logvar.zip").message)
        assertEquals("Node.js 下载地址无效：http://127.0.0.1/node.zip", install(nodeUrl = "http://127.0.0.1/node.zip").message)

        // With no URLs at all the LogVar URL is reported, and its empty value follows the message.
        assertEquals("LogVar 下载地址无效：", call("install", emptyMap<String, String>()).message)
        hold = CountDownLatch(1)
        val first = send("install", mapOf("nodeUrl" to "$base/node.zip", "logvarUrl" to "$base/logvar.zip"))
        // While the first install waits on hold, a second is answered busy at once, before any
        // idling.
        assertEquals("busy", send("install", emptyMap<String, String>()).reply?.code)
        hold!!.countDown()
        assertEquals(null, first.await().code)

        ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_ABIS", arrayOf("x86_64", "armeabi-v7a"))
        val unsupported = install()
        assertEquals("logvar_runtime", unsupported.code)
        // With no arm64-v8a entry install fails, listing the device's ABIs joined by comma and
        // space.
        assertTrue(unsupported.message!!.endsWith("x86_64, armeabi-v7a"))
    }

    companion object {
        /** A key and certificate for 127.0.0.1 from the JDK's keytool, served by the test server and trusted by the plugin. */
        private val tls: SSLContext by lazy {
            // The temp file is deleted so keytool creates the store at that path.
            val store = File.createTempFile("logvar-tls", ".p12").apply { delete(); deleteOnExit() }
            ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keyalg", "EC",
                "-alias", "server", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2",
                "-keystore", store.path, "-storepass", "changeit").inheritIO().start().waitFor()
            val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "changeit".toCharArray()) } }
            SSLContext.getInstance("TLS").apply {
                // The one store gives both key and trust managers, so the self-signed certificate
                // is trusted by whatever uses this context.
                init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "changeit".toCharArray()) }.keyManagers,
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers, null)
            }
        }
    }
}
