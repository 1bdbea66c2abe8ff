// Stand-in for the app's own API server (which can't be had): a small in-memory HTTP server on 127.0.0.1
// speaking the app's wire format (POST /api/<snake_case member>, envelope {code,msg,time,data}, `token` header).
// It also listens over HTTPS on 127.0.0.1 (the app takes an update package only from an https URL on its API host).
// standin-tls.p12 beside this file is the stand-in's own test certificate (self-signed, CN=localhost,
// SAN ip:127.0.0.1, dns:localhost and dns:admin.example, made with keytool); standin-trust.p12 holds just that
// certificate, for the client side's trust store. Both use the password [StandInServer.TLS_PASSWORD].
// The public host the app's code fixes for its invitation page (admin.example) is this machine too: a small
// HTTP CONNECT proxy on 127.0.0.1 ([StandInServer.proxyPort]) tunnels admin.example:443 to the HTTPS listener.
package standin

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsExchange
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** A business error: answered with code 0 and this (Chinese) message. */
class ApiError(message: String) : RuntimeException(message)

/** Not signed in or a bad token: HTTP 401, code 401. */
class Unauthorized : RuntimeException("请重新登录")

/** One uploaded multipart file. */
class UploadPart(val fileName: String, val contentType: String, val bytes: ByteArray)

/** One API request: the JSON body (or multipart form fields), the uploaded file, the session token. */
class Req(
    val store: StandInStore,
    val body: JsonObject,
    val file: UploadPart?,
    val token: String?,
    val origin: String,
) {
    /** The signed-in user; throws [Unauthorized] when the token is missing or no longer valid. */
    val user: User by lazy { store.userForToken(token) ?: throw Unauthorized() }
    val session: Session? get() = store.sessions[token]

    private fun raw(names: Array<out String>): JsonElement? =
        names.asSequence().mapNotNull { body.get(it) }.firstOrNull { !it.isJsonNull }

    fun str(vararg names: String): String? = raw(names)?.let {
        if (it.isJsonPrimitive) it.asString else it.toString()
    }
    fun s(vararg names: String): String = str(*names)?.trim() ?: ""
    fun int(vararg names: String, def: Int = 0): Int = str(*names)?.trim()?.toDoubleOrNull()?.toInt() ?: def
    fun long(vararg names: String, def: Long = 0): Long = str(*names)?.trim()?.toDoubleOrNull()?.toLong() ?: def
    fun bool(vararg names: String, def: Boolean = false): Boolean = raw(names)?.let {
        if (it.isJsonPrimitive && it.asJsonPrimitive.isBoolean) it.asBoolean
        else when (it.asString.trim().lowercase()) { "true", "1", "yes", "on" -> true; "false", "0", "no", "off" -> false; else -> def }
    } ?: def
    fun list(vararg names: String): List<String> {
        val e = raw(names) ?: return emptyList()
        if (e.isJsonArray) return e.asJsonArray.filter { !it.isJsonNull }.map { if (it.isJsonPrimitive) it.asString else it.toString() }
        val text = e.asString.trim()
        if (text.startsWith("[")) return runCatching { JsonParser.parseString(text).asJsonArray.map { it.asString } }.getOrDefault(emptyList())
        return text.split(',').map { it.trim() }.filter { it.isNotEmpty() }
    }
    fun obj(vararg names: String): JsonObject? = raw(names)?.let { if (it.isJsonObject) it.asJsonObject else null }
    fun page(): Int = int("page", def = 1).coerceAtLeast(1)
    fun pageSize(def: Int = 20): Int = int("page_size", "per_page", "limit", "size", def = def).coerceIn(1, 200)
    /** An absolute URL on this server for a path like "uploads/x.jpg". */
    fun url(path: String): String = store.url(path)
}

typealias Handler = (Req) -> Any?

/** Paging helper shared by every "+PG" payload. */
class Paged<T>(all: List<T>, page: Int, size: Int) {
    val total = all.size
    val lastPage = maxOf(1, (all.size + size - 1) / size)
    val currentPage = page
    val items: List<T> = all.drop((page - 1) * size).take(size)
}

/** Payloads are the app's own model classes (snake_case field names) or plain maps with snake_case keys. */
val wireGson: Gson = GsonBuilder()
    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
    .serializeNulls()
    .disableHtmlEscaping()
    .create()

object StandInServer {
    private var server: HttpServer? = null
    private var httpsServer: HttpsServer? = null
    private var pool: ExecutorService? = null
    @Volatile var store: StandInStore = StandInStore(); private set
    private val handlers = HashMap<String, Handler>()
    /** Base URL like http://127.0.0.1:PORT/ (empty when stopped). */
    @Volatile var baseUrl: String = ""; private set
    val port: Int get() = server?.address?.port ?: -1
    /** Base URL of the HTTPS listener, like https://127.0.0.1:PORT/ (empty when stopped). */
    @Volatile var httpsBaseUrl: String = ""; private set
    val httpsPort: Int get() = httpsServer?.address?.port ?: -1

    /** Host names the app's code fixes for its server's public pages, served here (invitation page host). */
    val publicHosts: Set<String> = setOf("admin.example")
    private var proxy: ServerSocket? = null
    /** Port of the CONNECT proxy on 127.0.0.1 that tunnels [publicHosts] port 443 to the HTTPS listener (-1 when stopped). */
    val proxyPort: Int get() = proxy?.localPort ?: -1

    /** Password of standin-tls.p12 and standin-trust.p12. */
    const val TLS_PASSWORD = "standin-test"
    const val TRUST_STORE_TYPE = "PKCS12"

    /** Absolute path of the trust store (type [TRUST_STORE_TYPE], password [TLS_PASSWORD]) holding just the stand-in's certificate. */
    @JvmStatic
    fun trustStorePath(): String = tlsFile("standin-trust.p12").path

    /** Finds stubs/server/<name>: under -Dstandin.tlsDir, else above the working directory or the compiled classes. */
    private fun tlsFile(name: String): File {
        System.getProperty("standin.tlsDir")?.let { File(it, name).absoluteFile }?.takeIf { it.isFile }?.let { return it }
        val starts = listOfNotNull(
            File(System.getProperty("user.dir") ?: ".").absoluteFile,
            runCatching { File(StandInServer::class.java.protectionDomain.codeSource.location.toURI()).absoluteFile }.getOrNull(),
        )
        for (start in starts) {
            var dir: File? = start
            while (dir != null) {
                File(dir, "stubs/server/$name").takeIf { it.isFile }?.let { return it }
                dir = dir.parentFile
            }
        }
        throw IllegalStateException("stand-in TLS file stubs/server/$name not found (set -Dstandin.tlsDir)")
    }

    private fun serverTlsContext(): SSLContext {
        val ks = KeyStore.getInstance("PKCS12")
        tlsFile("standin-tls.p12").inputStream().use { ks.load(it, TLS_PASSWORD.toCharArray()) }
        val kmf = runCatching { KeyManagerFactory.getInstance("SunX509", "SunJSSE") }.getOrElse { KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()) }
        kmf.init(ks, TLS_PASSWORD.toCharArray())
        // The JDK's own TLS provider; it can't start when a host has put Conscrypt first before the JDK's TLS
        // was first used (its EC parameters then come from Conscrypt), so then the first provider's TLS serves.
        val jdk = runCatching {
            SSLContext.getInstance("TLS", "SunJSSE").also { it.init(kmf.keyManagers, null, null); it.createSSLEngine() }
        }.getOrNull()
        return jdk ?: SSLContext.getInstance("TLS").also { it.init(kmf.keyManagers, null, null) }
    }

    init {
        registerAccountApi(handlers)
        registerPeopleApi(handlers)
        registerFeedApi(handlers)
        registerChatApi(handlers)
        registerWalletApi(handlers)
        registerCallApi(handlers)
        registerSafetyApi(handlers)
    }

    /** Prints one line per API request (also on with -Dstandin.log=true). */
    @Volatile var logRequests: Boolean = System.getProperty("standin.log") == "true"

    /** How long each API answer is held back once it is made, as on a slow network (0: none). */
    @Volatile var answerDelayMs: Long = 0

    /** API paths served (snake_case member names). */
    val endpoints: Set<String> get() = handlers.keys.toSortedSet()

    /**
     * Starts on 127.0.0.1:[port] (0 = any free port), with the HTTPS listener on 127.0.0.1:[httpsPort]
     * (0 = any free port), and returns the (plain HTTP) base URL.
     */
    @Synchronized @JvmStatic @JvmOverloads
    fun start(port: Int = 0, httpsPort: Int = 0): String {
        server?.let { return baseUrl }
        val address = InetAddress.getByName("127.0.0.1")
        val tls = serverTlsContext()
        val s = HttpServer.create(InetSocketAddress(address, port), 0)
        val t = HttpsServer.create(InetSocketAddress(address, httpsPort), 0)
        t.httpsConfigurator = HttpsConfigurator(tls)
        val p = Executors.newCachedThreadPool { r -> Thread(r, "standin-http").apply { isDaemon = true } }
        for (listener in listOf(s, t)) {
            listener.executor = p
            listener.createContext("/") { ex -> try { serve(ex) } catch (e: Throwable) { e.printStackTrace() } finally { ex.close() } }
        }
        s.start(); t.start()
        server = s; httpsServer = t; pool = p
        proxy = ServerSocket(0, 50, address).also { ss -> p.execute { acceptTunnels(ss, address, t.address.port) } }
        baseUrl = "http://127.0.0.1:${s.address.port}/"
        httpsBaseUrl = "https://127.0.0.1:${t.address.port}/"
        store.baseUrl = baseUrl
        store.httpsBaseUrl = httpsBaseUrl
        return baseUrl
    }

    @Synchronized @JvmStatic
    fun stop() {
        server?.stop(0); server = null
        httpsServer?.stop(0); httpsServer = null
        proxy?.close(); proxy = null
        pool?.shutdownNow(); pool = null
        baseUrl = ""
        httpsBaseUrl = ""
    }

    /** Drops all state (users, messages, ...) and starts from an empty store. */
    @Synchronized @JvmStatic
    fun reset() { store = StandInStore().also { it.baseUrl = baseUrl; it.httpsBaseUrl = httpsBaseUrl } }

    private fun serve(ex: HttpExchange) {
        val path = ex.requestURI.path
        val host = ex.requestHeaders.getFirst("Host")?.takeIf { it.isNotBlank() }
        val secure = ex is HttpsExchange
        val origin = if (host != null) (if (secure) "https://" else "http://") + "$host/" else if (secure) httpsBaseUrl else baseUrl
        if (ex.requestMethod == "GET" || ex.requestMethod == "HEAD") { serveGet(ex, path, origin); return }
        if (!path.startsWith("/api/") && !path.startsWith("/carrier/")) { send(ex, 404, envelope(0, "接口不存在", null)); return }
        val name = if (path.startsWith("/api/")) path.removePrefix("/api/").trim('/') else path.trim('/')
        val handler = handlers[name]
        if (handler == null) { send(ex, 404, envelope(0, "接口不存在", null)); return }
        val (code, payload) = try {
            val bytes = ex.requestBody.readBytes()
            val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
            var file: UploadPart? = null
            val body: JsonObject = if (type.startsWith("multipart/", ignoreCase = true)) {
                val form = Multipart.parse(bytes, type)
                file = form.files["file"] ?: form.files.values.firstOrNull()
                JsonObject().apply { form.fields.forEach { (k, v) -> addProperty(k, v) } }
            } else if (type.startsWith("application/x-www-form-urlencoded", ignoreCase = true) && !String(bytes, Charsets.UTF_8).trimStart().startsWith("{")) {
                JsonObject().apply {
                    String(bytes, Charsets.UTF_8).split('&').filter { it.isNotEmpty() }.forEach {
                        val k = java.net.URLDecoder.decode(it.substringBefore('='), "UTF-8")
                        addProperty(k, java.net.URLDecoder.decode(it.substringAfter('=', ""), "UTF-8"))
                    }
                }
            } else {
                val text = String(bytes, Charsets.UTF_8).trim()
                if (text.isEmpty()) JsonObject() else JsonParser.parseString(text).let { if (it.isJsonObject) it.asJsonObject else JsonObject() }
            }
            val req = Req(store, body, file, ex.requestHeaders.getFirst("token")?.trim()?.takeIf { it.isNotEmpty() }, origin)
            val data = synchronized(store) { store.requestOrigin = origin; try { handler(req) } finally { store.requestOrigin = null } }
            200 to envelope(1, "ok", if (data == Unit) null else data)
        } catch (e: Unauthorized) {
            401 to envelope(401, "请重新登录", null)
        } catch (e: ApiError) {
            200 to envelope(0, e.message ?: "请求失败", null)
        } catch (e: com.google.gson.JsonParseException) {
            200 to envelope(0, "请求格式错误", null)
        } catch (e: IllegalStateException) {
            System.err.println("[standin] $name: $e")
            200 to envelope(0, "请求格式错误", null)
        } catch (e: Exception) {
            e.printStackTrace()
            500 to envelope(0, "服务器繁忙，请稍后重试", null)
        }
        if (logRequests) println("[standin] POST $path -> $code ${payload.take(160)}")
        if (answerDelayMs > 0) Thread.sleep(answerDelayMs)
        send(ex, code, payload)
    }

    private fun serveGet(ex: HttpExchange, path: String, origin: String) {
        val s = store
        when {
            path.startsWith("/uploads/") && path.endsWith(".apk") && path.removePrefix("/uploads/") == s.update.fileName ->
                sendRaw(ex, 200, "application/vnd.android.package-archive", synchronized(s) { s.update.servedBytes() })
            path.startsWith("/uploads/") -> {
                val up = synchronized(s) { s.uploads[path.removePrefix("/uploads/")] }
                if (up == null) sendRaw(ex, 404, "text/plain; charset=utf-8", "not found".toByteArray())
                else sendRaw(ex, 200, up.contentType, up.bytes)
            }
            path == "/legal/service_agreement.html" -> sendRaw(ex, 200, "text/html; charset=utf-8", Pages.serviceAgreement.toByteArray())
            path == "/legal/privacy_policy.html" -> sendRaw(ex, 200, "text/html; charset=utf-8", Pages.privacyPolicy.toByteArray())
            path == "/support/index.html" || path == "/support/" -> sendRaw(ex, 200, "text/html; charset=utf-8", Pages.support.toByteArray())
            path == "/invite/" -> sendRaw(ex, 200, "text/html; charset=utf-8", Pages.invite(ex.requestURI.rawQuery.orEmpty().substringAfter("invitecode=", "").filter { it.isDigit() }).toByteArray())
            path == "/update/" + s.update.fileName -> {
                val bytes = synchronized(s) { s.update.servedBytes() }
                sendRaw(ex, 200, "application/vnd.android.package-archive", bytes)
            }
            else -> sendRaw(ex, 404, "text/plain; charset=utf-8", "not found".toByteArray())
        }
    }

    /** CONNECT admin.example:443 opens a tunnel to the HTTPS listener; any other target is refused. */
    private fun acceptTunnels(ss: ServerSocket, address: InetAddress, httpsPort: Int) {
        while (!ss.isClosed) {
            val client = runCatching { ss.accept() }.getOrNull() ?: return
            pool?.execute {
                client.use { c ->
                    val head = StringBuilder()
                    val input = c.getInputStream()
                    while (!head.endsWith("\r\n\r\n")) head.append((input.read().takeIf { it >= 0 } ?: return@use).toChar())
                    val target = head.lineSequence().first().split(' ').getOrNull(1).orEmpty()
                    if (!head.startsWith("CONNECT ") || target.substringBefore(':') !in publicHosts || target.substringAfter(':') != "443") {
                        c.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".toByteArray()); return@use
                    }
                    Socket(address, httpsPort).use { upstream ->
                        c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
                        pool?.execute { runCatching { upstream.getInputStream().copyTo(c.getOutputStream()) }; runCatching { c.shutdownOutput() } }
                        runCatching { input.copyTo(upstream.getOutputStream()) }
                    }
                }
            }
        }
    }

    private fun envelope(code: Int, msg: String, data: Any?): String {
        val o = JsonObject()
        o.addProperty("code", code)
        o.addProperty("msg", msg)
        o.addProperty("time", System.currentTimeMillis() / 1000)
        o.add("data", if (data == null) JsonNull.INSTANCE else wireGson.toJsonTree(data))
        return wireGson.toJson(o)
    }

    private fun send(ex: HttpExchange, status: Int, json: String) =
        sendRaw(ex, status, "application/json; charset=utf-8", json.toByteArray(Charsets.UTF_8))

    private fun sendRaw(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.responseHeaders.set("Cache-Control", "no-store")
        if (ex.requestMethod == "HEAD") { ex.sendResponseHeaders(status, -1); return }
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }
}

/** Minimal multipart/form-data reader: text fields and file parts. */
object Multipart {
    class Form(val fields: Map<String, String>, val files: Map<String, UploadPart>)

    fun parse(body: ByteArray, contentType: String): Form {
        val boundary = contentType.split(';').map { it.trim() }.firstOrNull { it.startsWith("boundary=", true) }
            ?.substringAfter('=')?.trim('"') ?: throw ApiError("上传格式错误")
        val delim = "--$boundary".toByteArray(Charsets.ISO_8859_1)
        val fields = LinkedHashMap<String, String>(); val files = LinkedHashMap<String, UploadPart>()
        var pos = indexOf(body, delim, 0)
        while (pos >= 0) {
            var start = pos + delim.size
            if (start + 1 < body.size && body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte()) break
            if (start + 1 < body.size && body[start] == '\r'.code.toByte()) start += 2
            val next = indexOf(body, delim, start)
            if (next < 0) break
            var end = next
            if (end >= 2 && body[end - 2] == '\r'.code.toByte()) end -= 2
            val headEnd = indexOf(body, "\r\n\r\n".toByteArray(), start)
            if (headEnd in start until end) {
                val headers = String(body, start, headEnd - start, Charsets.UTF_8).split("\r\n")
                val content = body.copyOfRange(headEnd + 4, end)
                val disp = headers.firstOrNull { it.startsWith("Content-Disposition", true) } ?: ""
                val name = Regex("""\bname="([^"]*)"""").find(disp)?.groupValues?.get(1) ?: ""
                val fileName = Regex("""filename="([^"]*)"""").find(disp)?.groupValues?.get(1)
                val type = headers.firstOrNull { it.startsWith("Content-Type", true) }?.substringAfter(':')?.trim()
                val textual = type == null || type.startsWith("text/") || type.startsWith("application/json")
                if (fileName != null || !textual) {
                    files[name] = UploadPart(fileName ?: name, type ?: "application/octet-stream", content)
                } else fields[name] = String(content, Charsets.UTF_8)
            }
            pos = next
        }
        return Form(fields, files)
    }

    private fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int {
        outer@ for (i in from..hay.size - needle.size) {
            for (j in needle.indices) if (hay[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }
}

/** Fixed pages the stand-in serves: the legal texts and the customer service page. */
object Pages {
    private fun page(title: String, body: String) =
        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>$title</title></head><body><h1>$title</h1>$body</body></html>"
    val serviceAgreement = page("用户服务协议", "<p>欢迎使用本应用。注册或使用即表示你同意遵守本协议。</p><p>一、账号：你应使用本人手机号注册，并妥善保管账号与密码。</p><p>二、行为规范：不得发布违法、骚扰、欺诈或侵犯他人权益的内容。</p><p>三、虚拟币与礼物：金币用于赠送礼物和付费通话，充值后不予退还，法律另有规定的除外。</p><p>四、终止：违反本协议的账号可能被限制或注销。</p>")
    val privacyPolicy = page("隐私政策", "<p>我们重视你的个人信息保护。</p><p>一、我们收集的信息：手机号、昵称、头像、生日、性别、所在城市及你主动发布的内容。</p><p>二、使用目的：提供登录、推荐、聊天、通话与安全保障服务。</p><p>三、你的权利：你可以查询、更正、删除个人信息，或申请注销账号。</p>")
    fun invite(code: String) = page("邀请你加入", "<p>你的好友邀请你注册。注册时填写邀请码：<b>$code</b></p>")
    val support = page("在线客服", "<p>你好，这里是在线客服。请描述你遇到的问题，我们会尽快回复。</p><form><textarea name=\"q\"></textarea><input type=\"file\" name=\"file\" accept=\"image/*\"><button type=\"submit\">发送</button></form>")
}

/**
 * Runs the stand-in server alone: port from the first numeric argument or -Dstandin.port (default 0 = any);
 * `--seed` adds a few demo people.
 */
fun main(args: Array<String>) {
    val port = args.firstNotNullOfOrNull { it.toIntOrNull() } ?: System.getProperty("standin.port")?.toIntOrNull() ?: 0
    val url = StandInServer.start(port)
    if ("--seed" in args) StandInServer.store.seedDemoUsers()
    println("Stand-in API server listening at $url and ${StandInServer.httpsBaseUrl}")
    Thread.currentThread().join()
}
