package logvar.runtime

import android.app.Activity
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.ah.logvar.NativeNodeBridge
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipInputStream

class LogvarRuntimePlugin(
    private val activity: Activity,
) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    /**
     * Flutter channel results and event sinks must be called on the platform main thread, so every
     * reply and event is posted through this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * True while an install or start task runs; runBusyTask clears it in finally, so a failed task
     * never blocks later ones.
     */
    private val busy = AtomicBoolean(false)
    /**
     * Stays true from the hand-off in startServer until NativeNodeBridge.startNode returns on the
     * node thread, so a second start cannot launch Node again in that window.
     */
    private val starting = AtomicBoolean(false)

    private var eventSink: EventChannel.EventSink? = null
    /**
     * Last port that passed validation; parsePort returns it when a call carries no usable port.
     */
    @Volatile
    private var cachedPort: Int? = null

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) { eventSink = null }
    /**
     * Has the same effect as onCancel; after it, postStage events are silently dropped.
     */
    fun clearSink() { eventSink = null }

    /**
     * Status takes no busy lock, so it can be answered while an install or start is still running.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "install" -> {
                val spec = RuntimeSpec.fromMap(call.arguments)
                runBusyTask(result, "检查 Node.js 并更新 LogVar") { installRuntime(spec) }
            }
            "start" -> {
                // Replies with an error only when neither the arguments nor cachedPort give a
                // port.
                val port = parsePort(call.arguments) ?: return result.error("invalid_port", "未提供有效的 LogVar 本地端口", null)
                runBusyTask(result, "启动本地 LogVar") { startServer(port) }
            }
            "status" -> {
                val port = parsePort(call.arguments) ?: return result.error("invalid_port", "未提供有效的 LogVar 本地端口", null)
                replyStatusAsync(result, port)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * compareAndSet checks and claims the flag in one atomic step, so two calls arriving together
     * cannot both run. The result is answered exactly once: success if action returns, or an error
     * carrying the throwable's message otherwise.
     */
    private fun runBusyTask(result: MethodChannel.Result, stage: String, action: () -> Unit) {
        if (!busy.compareAndSet(false, true)) {
            result.error("busy", "已有 LogVar 操作正在运行", null)
            return
        }
        postStage(stage, null)
        Thread({
            try {
                action()
                mainHandler.post { result.success(null) }
            } catch (error: Throwable) {
                mainHandler.post { result.error("logvar_runtime", error.message ?: error.toString(), null) }
            } finally { busy.set(false) }
        }, "logvar-runtime").start()
    }

    /**
     * Accepts a Number or a numeric String under "port". For example, "8080" returns 8080 and
     * caches it, while 80, "abc" or a missing key return cachedPort (possibly null) and leave the
     * cache unchanged.
     */
    private fun parsePort(arguments: Any?): Int? {
        val port = when (val v = (arguments as? Map<*, *>)?.get("port")) {
            is Number -> v.toInt()
            is String -> v.toIntOrNull()
            else -> null
        }?.takeIf { it in 1024..65534 } ?: return cachedPort
        cachedPort = port
        return port
    }

    private fun replyStatusAsync(result: MethodChannel.Result, port: Int) {
        // Runs off the main thread because isLogvarRunning makes blocking HTTP requests, up to
        // three of them with 1.5 s timeouts each.
        Thread({ val r = mapOf("installed" to isInstalled(), "running" to isLogvarRunning(port), "port" to port); mainHandler.post { result.success(r) } }, "logvar-status").start()
    }

    private fun installRuntime(spec: RuntimeSpec) {
        // error throws an IllegalStateException, which runBusyTask turns into a channel error.
        val abi = Build.SUPPORTED_ABIS.firstOrNull { it == "arm64-v8a" }
            ?: error("当前远程运行时只支持 arm64-v8a：${Build.SUPPORTED_ABIS.joinToString()}")
        // When every file is present and the marker matches the spec exactly, downloading is
        // skipped and the marker is rewritten with the same content.
        if (isInstalled() && isUpToDate(spec, abi)) {
            installedMarker.writeText("node=${spec.nodeVersion}\nabi=$abi\nnodeUrl=${spec.nodeUrl}\nlogvarUrl=${spec.logvarUrl}\n")
            postStage("远程运行时已是最新版本：${spec.nodeVersion}", 1f)
            return
        }
        check(spec.logvarUrl.startsWith("https://")) { "LogVar 下载地址无效：${spec.logvarUrl}" }
        baseDir.mkdirs()
        downloadsDir.mkdirs()
        // An existing libnode.so is kept whatever spec.nodeVersion or nodeUrl now say; in that
        // case only the project is replaced.
        val reuseNode = hasNodeBinary()
        // Saved as .payload because the node URL may point to either a zip or a raw .so file.
        val nodeZip = File(downloadsDir, "node-$abi-${spec.nodeVersion}.payload")
        val logvarZip = File(downloadsDir, "logvar-$abi-${spec.nodeVersion}.zip")
        if (!reuseNode) {
            check(spec.nodeUrl.startsWith("https://")) { "Node.js 下载地址无效：${spec.nodeUrl}" }
            postStage("首次下载 Node.js（$abi）", 0f)
            // Progress is read/total; for example, 5 MB read of 20 MB gives 0.25. An unknown
            // length (total -1) sends null, meaning indeterminate.
            downloadFile(spec.nodeUrl, nodeZip) { read, total ->
                postStage("首次下载 Node.js（$abi）", if (total > 0) (read.toFloat() / total).coerceIn(0f, 1f) else null)
            }
        } else {
            postStage("Node.js 已存在，跳过重复下载", 1f)
        }
        postStage("下载 LogVar（$abi）", 0f)
        downloadFile(spec.logvarUrl, logvarZip) { read, total ->
            postStage("下载 LogVar（$abi）", if (total > 0) (read.toFloat() / total).coerceIn(0f, 1f) else null)
        }

        // Staging is wiped and recreated so that leftovers from an earlier failed run never mix
        // into this install.
        val staging = File(baseDir, "bundle.staging").apply { deleteRecursively() }.also { it.mkdirs() }
        val nodeExtract = File(staging, "node-zip")
        val logvarExtract = File(staging, "logvar-zip")
        if (!reuseNode) {
            postStage("解压 Node.js（$abi）", null)
            // A URL ending in .so is the library itself, so it is copied in as libnode.so rather
            // than unzipped.
            if (isSoUrl(spec.nodeUrl)) {
                nodeExtract.mkdirs()
                nodeZip.copyTo(File(nodeExtract, "libnode.so"), overwrite = true)
            } else {
                extractZip(nodeZip, nodeExtract)
            }
        }
        postStage("解压 LogVar（$abi）", null)
        extractZip(logvarZip, logvarExtract)

        val stagedRuntime = File(staging, "runtime")
        val stagedProject = File(staging, "project")
        if (!reuseNode) {
            // The whole directory holding libnode.so is copied, so libraries beside it, such as
            // libc++_shared.so, come along.
            requireNodeDir(nodeExtract).copyRecursively(stagedRuntime, overwrite = true)
            stagedRuntime.requireRuntimeFiles()
            // Each top-level .so is made readable and executable by everyone, and write permission
            // is removed for everyone, owner included.
            stagedRuntime.listFiles { f -> f.isFile && f.extension == "so" }?.forEach {
                it.setReadable(true, false)
                it.setExecutable(true, false)
                it.setWritable(false, false)
            }
            postStage("安装 Node.js Runtime", null)
            replaceDirectory(stagedRuntime, runtimeDir)
            nodeZip.delete()
        }
        requireProjectDir(logvarExtract).copyRecursively(stagedProject, overwrite = true)
        stagedProject.requireProjectFiles()
        // This runs while projectDir still holds the previously installed project, so that
        // project's config/.env carries over into the new one.
        prepareProject(stagedProject)
        postStage("安装 LogVar 项目", null)
        replaceDirectory(stagedProject, projectDir)
        staging.deleteRecursively()
        // The marker is written last, so isInstalled stays false if any earlier step threw.
        installedMarker.writeText("node=${spec.nodeVersion}\nabi=$abi\nnodeUrl=${spec.nodeUrl}\nlogvarUrl=${spec.logvarUrl}\n")
        logvarZip.delete()
        postStage("安装完成：Node.js + LogVar / $abi", 1f)
    }

    /**
     * Splits each line at its first '=', so a value that itself contains '=', such as a query
     * string, stays whole. Lines with no key are ignored, and any mismatch of version, ABI or
     * either URL forces a reinstall.
     */
    private fun isUpToDate(spec: RuntimeSpec, abi: String): Boolean {
        if (!installedMarker.isFile) return false
        val values = installedMarker.readLines().mapNotNull { line ->
            val i = line.indexOf('=')
            if (i <= 0) null else line.substring(0, i) to line.substring(i + 1)
        }.toMap()
        return values["node"] == spec.nodeVersion && values["abi"] == abi &&
            values["nodeUrl"] == spec.nodeUrl && values["logvarUrl"] == spec.logvarUrl
    }

    /**
     * The query string is dropped before testing, so a path ending in "libnode.so?token=x" still
     * counts as a .so URL.
     */
    private fun isSoUrl(url: String): Boolean = url.substringBefore('?').endsWith(".so", ignoreCase = true)

    /**
     * All three must hold: the node library, a recognised project layout, and the marker that
     * installRuntime writes last.
     */
    fun isInstalled(): Boolean = nodeBinary.isFile && isValidProject(projectDir) && installedMarker.isFile

    /**
     * Accepts either of two layouts; both require node_modules. The first needs main.js,
     * android-server.js and danmu_api_stable/worker.js, and the second needs package.json plus
     * danmu_api/server.js and worker.js.
     */
    private fun isValidProject(dir: File): Boolean {
        if (!File(dir, "node_modules").isDirectory) return false
        val old = File(dir, "main.js").isFile && File(dir, "android-server.js").isFile &&
            File(dir, "danmu_api_stable/worker.js").isFile
        val official = File(dir, "package.json").isFile && File(dir, "danmu_api/server.js").isFile &&
            File(dir, "danmu_api/worker.js").isFile
        return old || official
    }

    fun hasNodeBinary(): Boolean = nodeBinary.isFile

    private fun requireProjectDir(extractDir: File): File = findProjectDir(extractDir) ?: throw IllegalStateException(
        "LogVar 压缩包缺少完整项目：需要旧版 main.js/android-server.js/danmu_api_stable，或官方 package.json/danmu_api/server.js，并且必须包含 node_modules"
    )

    /**
     * A libnode.so at the top level wins. Otherwise the first match from a depth-first search is
     * used, in whatever order listFiles returns.
     */
    private fun requireNodeDir(extractDir: File): File {
        if (File(extractDir, "libnode.so").isFile) return extractDir
        val so = findFileRecursive(extractDir, "libnode.so") ?: throw IllegalStateException("Node.js 压缩包缺少 libnode.so")
        return so.parentFile ?: throw IllegalStateException("Node.js Runtime 目录无效")
    }

    /**
     * Callers pass trimmed lines, so indented lines starting with # are skipped as well.
     */
    private fun isKeyValueLine(line: String): Boolean = '=' in line && !line.startsWith('#')

    /**
     * The new project gets the installed project's config/.env, or an empty one if there is none.
     * Default values are then appended only for keys that are missing, so values the user already
     * set are never overwritten.
     */
    private fun prepareProject(project: File) {
        val env = File(project, "config/.env").apply { parentFile?.mkdirs() }
        val existingEnv = File(projectDir, "config/.env")
        when {
            existingEnv.isFile -> existingEnv.copyTo(env, overwrite = true)
            !env.exists() -> env.writeText("")
        }

        val text = env.readText()
        val keys = text.lineSequence()
            .map { it.trim() }
            .filter(::isKeyValueLine)
            .map { it.substringBefore('=').trim() }
            .toSet()
        val additions = buildList {
            if ("SOURCE_ORDER" !in keys) add("SOURCE_ORDER=360,vod,tmdb,douban,tencent,youku,iqiyi,imgo,bilibili,renren,hanjutv,dandan,migu")
            if ("RATE_LIMIT_MAX_REQUESTS" !in keys) add("RATE_LIMIT_MAX_REQUESTS=0")
        }
        if (additions.isNotEmpty()) {
            // A newline is added first when the file lacks a trailing one. For example, "A=1"
            // becomes "A=1\nSOURCE_ORDER=...\nRATE_LIMIT_MAX_REQUESTS=0\n".
            val prefix = if (text.isEmpty() || text.endsWith('\n')) "" else "\n"
            env.appendText(additions.joinToString("\n", prefix = prefix, postfix = "\n"))
        }
        File(project, "tmp").mkdirs()
    }

    /**
     * Swaps directories by rename. The old target is moved to a ".backup" sibling, and it is
     * renamed back if installing the source fails, so the previous install survives a failed swap.
     */
    private fun replaceDirectory(source: File, target: File) {
        val backup = File(target.parentFile, "${target.name}.backup").apply { deleteRecursively() }
        if (target.exists() && !target.renameTo(backup)) error("无法备份 ${target.name}")
        if (!source.renameTo(target)) {
            if (backup.exists()) backup.renameTo(target)
            error("无法安装 ${target.name}")
        }
        backup.deleteRecursively()
    }

    /**
     * The download streams into a ".part" file and is renamed into place only after a full read,
     * so a broken download never appears under the final name. HttpURLConnection's inputStream
     * throws on HTTP error statuses, which aborts the task.
     */
    private fun downloadFile(url: String, destination: File, onProgress: (Long, Long) -> Unit) {
        val temp = File(destination.parentFile, "${destination.name}.part")
        temp.delete()
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 30_000
            readTimeout = 120_000
            instanceFollowRedirects = true
        }
        connection.inputStream.use { input ->
            FileOutputStream(temp).use { output ->
                val total = connection.contentLengthLong
                var read = 0L
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    output.write(buffer, 0, n)
                    read += n
                    onProgress(read, total)
                }
            }
        }
        if (!temp.renameTo(destination)) error("无法保存下载的运行时压缩包")
    }

    /**
     * Each entry's canonical path must lie under the destination. An entry like "../x" is
     * rejected, and the trailing separator stops a sibling such as "node-zip2" from passing the
     * prefix test.
     */
    private fun extractZip(file: File, destination: File) {
        val root = destination.canonicalPath + File.separator
        ZipInputStream(file.inputStream().buffered()).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                val out = File(destination, entry.name)
                if (!out.canonicalPath.startsWith(root)) error("非法 ZIP 路径：${entry.name}")
                if (entry.isDirectory) out.mkdirs() else {
                    out.parentFile?.mkdirs()
                    out.outputStream().use { zip.copyTo(it) }
                }
                zip.closeEntry()
            }
        }
    }

    /**
     * Depth-first search: the root is tested first, and the first valid directory found is
     * returned.
     */
    private fun findProjectDir(root: File): File? {
        if (!root.isDirectory) return null
        if (isValidProject(root)) return root
        val children = root.listFiles() ?: emptyArray()
        for (child in children) {
            if (child.isDirectory) findProjectDir(child)?.let { return it }
        }
        return null
    }

    private fun findFileRecursive(root: File, name: String): File? {
        if (!root.isDirectory) return null
        root.listFiles()?.forEach { child ->
            if (child.isFile && child.name == name) return child
            if (child.isDirectory) findFileRecursive(child, name)?.let { return it }
        }
        return null
    }

    /**
     * The layout with main.js and android-server.js is preferred; otherwise the project uses
     * danmu_api/server.js. If neither is present the result is null, and startServer reports the
     * missing entry script.
     */
    private fun findEntryFile(root: File): File? = when {
        File(root, "main.js").isFile && File(root, "android-server.js").isFile -> File(root, "main.js")
        File(root, "danmu_api/server.js").isFile -> File(root, "danmu_api/server.js")
        else -> null
    }

    /**
     * Passes for any valid layout; otherwise it names the first missing file of the main.js
     * layout.
     */
    private fun File.requireProjectFiles() {
        if (isValidProject(this)) return
        if (!File(this, "main.js").isFile) error("Runtime 缺少 main.js")
        if (!File(this, "android-server.js").isFile) error("Runtime 缺少 android-server.js")
        if (!File(this, "node_modules").isDirectory) error("Runtime 缺少 node_modules")
        if (!File(this, "danmu_api_stable/worker.js").isFile) error("Runtime 缺少 LogVar worker.js")
    }

    private fun File.requireRuntimeFiles() {
        if (!File(this, "libnode.so").isFile) error("Runtime 缺少 libnode.so")
    }

    /**
     * any stops at the first URL that answers with a 2xx status. A refused connection, a timeout
     * or another exception counts as false. The second path uses the same literal that startServer
     * passes to startNode.
     */
    fun isLogvarRunning(port: Int): Boolean = listOf(
        "http://127.0.0.1:$port/__health",
        "http://127.0.0.1:$port/87654321/",
        "http://127.0.0.1:$port/",
    ).any {
        runCatching {
            val c = URL(it).openConnection() as HttpURLConnection
            try { c.connectTimeout = 1500; c.readTimeout = 1500; c.requestMethod = "GET"; c.responseCode in 200..299 }
            finally { c.disconnect() }
        }.getOrDefault(false)
    }

    private fun startServer(port: Int) {
        check(isInstalled()) { "请先下载并安装远程运行时" }
        val server = entryScript ?: error("运行时缺少 Node 入口脚本")
        // If a server already answers on the port, the method reports it and returns without
        // loading Node again.
        if (isLogvarRunning(port)) return postStage("LogVar 已在本机运行：127.0.0.1:$port", 1f)
        check(starting.compareAndSet(false, true)) { "Node 正在启动" }
        // Recreates the .env defaults if the config file was deleted after installation.
        if (!File(projectDir, "config/.env").exists()) prepareProject(projectDir)
        postStage("加载 libnode.so 并启动 LogVar", null)
        Thread({
            // libc++_shared.so is optional; its path is passed only when it is bundled with the runtime
            val sharedCxxLib = File(runtimeDir, "libc++_shared.so").takeIf { it.isFile }?.absolutePath
            // Blocks this thread until the native call returns; the library path of
            // libc++_shared.so is null when that file is absent.
            val exit = NativeNodeBridge.startNode(
                nodeBinary.absolutePath,
                sharedCxxLib,
                projectDir.absolutePath,
                server.absolutePath,
                port,
                "87654321",
            )
            // starting is cleared only once the native call has returned, and its exit code and
            // lastError are logged.
            starting.set(false)
            Log.i("LogvarRuntime", "node::Start returned $exit: ${NativeNodeBridge.lastError()}")
        }, "logvar-node").apply {
            // Daemon, so this thread does not keep the process alive on its own.
            isDaemon = true
            start()
        }
        // Polls up to 40 times at 250 ms, about 10 s plus probe time, before giving up.
        repeat(40) {
            if (isLogvarRunning(port)) return postStage("LogVar 已运行：127.0.0.1:$port", 1f)
            Thread.sleep(250)
        }
        error("Node 已启动，但 LogVar 未在 127.0.0.1:$port 就绪：${NativeNodeBridge.lastError()}")
    }

    /**
     * A null progress means indeterminate. Events sent while no listener is attached are dropped.
     */
    private fun postStage(stage: String, progress: Float?) {
        mainHandler.post {
            eventSink?.success(mapOf("stage" to stage, "progress" to progress))
        }
    }

    /**
     * Recomputed on every access, so all the paths below follow the Activity's current filesDir.
     */
    private val baseDir get() = File(activity.filesDir, "remote_logvar")

    val runtimeDir
        get() = File(baseDir, "runtime")
    val projectDir get() = File(baseDir, "project")
    val downloadsDir get() = File(baseDir, "downloads")
    val installedMarker get() = File(baseDir, ".installed-v5")
    val nodeBinary get() = File(runtimeDir, "libnode.so")
    val entryScript: File?
        get() = findEntryFile(projectDir)

    /**
     * Holds the install request; the URLs default to empty strings, which then fail the https
     * checks in installRuntime.
     */
    private data class RuntimeSpec(val nodeVersion: String, val nodeUrl: String, val logvarUrl: String) {
        companion object {
            fun fromMap(arguments: Any?): RuntimeSpec {
                val map = arguments as? Map<*, *> ?: emptyMap<Any?, Any?>()
                // A missing or blank version falls back to the default version string.
                val version = map["nodeVersion"]?.toString()?.trim().orEmpty().ifEmpty { "24.21.0-0" }
                return RuntimeSpec(
                    nodeVersion = version,
                    nodeUrl = map["nodeUrl"]?.toString()?.trim().orEmpty(),
                    logvarUrl = map["logvarUrl"]?.toString()?.trim().orEmpty(),
                )
            }
        }
    }
}
