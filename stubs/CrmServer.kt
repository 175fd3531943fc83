// Stand-in for the CRM server, which cannot be had here: a small HTTP server on loopback with its
// data in memory. Every answer is computed from what it was sent; accounts are added by its caller.
package stubs

import com.jallato.mobile.cloud.CRM_URL
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class CrmServer private constructor(port: Int) {
    private class Account(val password: String, @Volatile var scope: String, val limit: Int)
    private class Reply(val code: Int, val body: JSONObject)

    private val accounts = ConcurrentHashMap<String, Account>()
    private val tokens = ConcurrentHashMap<String, String>()
    /** The calls each scope was sent, in order. */
    val calls = ConcurrentHashMap<String, MutableList<JSONObject>>()
    /** Uploaded recordings by call id. */
    val recordings = ConcurrentHashMap<String, ByteArray>()
    /** The customer pool; a claimed contact holds the scope that claimed it. */
    private val pool = CopyOnWriteArrayList<JSONObject>()
    /** The release set on offer, and the APK of its app, once one is published. */
    @Volatile private var release: Pair<JSONObject, ByteArray>? = null
    /** Usernames whose account deletion was asked for, in order. */
    val deletionRequests = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        server.createContext("/") { exchange ->
            exchange.use { runCatching { handle(it) }.getOrElse { failure -> Reply(400, error(failure.message ?: "请求无效")) }?.let { reply -> reply(it, reply) } }
        }
        server.start()
    }

    fun account(username: String, password: String, scope: String, limit: Int = 100) {
        accounts[username] = Account(password, scope, limit)
    }

    /** Adds an unclaimed contact to the customer pool and returns its id. */
    fun poolContact(name: String, phone: String, whatsapp: String = "", origin: String = ""): String {
        val id = "contact-${UUID.randomUUID()}"
        pool += JSONObject().put("id", id).put("name", name).put("phone", phone).put("whatsapp", whatsapp).put("origin", origin)
        return id
    }

    /** The scope that claimed a pool contact, or null. */
    fun claimedBy(id: String): String? = pool.first { it.getString("id") == id }.optString("claimedBy").ifEmpty { null }

    /**
     * Offers an app build with its notes and the firmware of each board (board to version); an
     * unpublished build is listed but its APK is not served.
     */
    fun publish(versionCode: Long, versionName: String, notes: String, published: Boolean, apk: ByteArray, firmware: Map<String, String>) {
        val android = JSONObject().put("versionCode", versionCode).put("versionName", versionName).put("url", "$CRM_URL/releases/$versionCode.apk")
        val boards = JSONArray(firmware.map { (board, version) -> JSONObject().put("board", board).put("version", version) })
        release = JSONObject().put("android", android).put("notes", notes).put("published", published).put("firmware", boards) to apk
    }

    /** Takes the release set off the server. */
    fun withdraw() {
        release = null
    }

    /** The account is moved to another scope, as an administrator would. */
    fun moveAccount(username: String, scope: String) {
        accounts.getValue(username).scope = scope
    }

    /** Every login of the account ends, as when it expires on the server. */
    fun expireSessions(username: String) {
        tokens.values.removeIf { it == username }
    }

    private fun error(message: String) = JSONObject().put("error", message)

    private fun session(token: String, username: String) =
        JSONObject().put("token", token).put("username", username).put("scope", accounts.getValue(username).scope)

    /** A new login of the account. */
    private fun signIn(username: String) = session(UUID.randomUUID().toString(), username).also { tokens[it.getString("token")] = username }

    /** The answer to a request, or null when the handler has sent it itself. */
    private fun handle(exchange: HttpExchange): Reply? {
        val route = "${exchange.requestMethod} ${exchange.requestURI.path}"
        val body = exchange.requestBody.readBytes()
        if (route == "POST /api/login") {
            val request = JSONObject(body.decodeToString())
            val username = request.getString("username")
            if (accounts[username]?.password != request.getString("password")) return Reply(401, error("用户名或密码错误"))
            return Reply(200, signIn(username))
        }
        if (route == "POST /api/login/microsoft") {
            val username = MicrosoftSignIn.verify(JSONObject(body.decodeToString()).getString("idToken"))
            if (username == null || !accounts.containsKey(username)) return Reply(401, error("Microsoft 账号未绑定 CRM 账号"))
            return Reply(200, signIn(username))
        }
        val offered = release
        if (route == "GET /api/releases") return offered?.let { Reply(200, it.first) } ?: Reply(404, error("服务器暂无可用版本"))
        if (route.startsWith("GET /releases/")) {
            val android = offered?.first?.getJSONObject("android")
            if (android == null || route != "GET /releases/${android.getLong("versionCode")}.apk") return Reply(404, error("版本不存在"))
            if (!offered.first.getBoolean("published")) return Reply(403, error("该版本未发布"))
            exchange.sendResponseHeaders(200, offered.second.size.toLong())
            exchange.responseBody.use { it.write(offered.second) }
            return null
        }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ").orEmpty()
        val username = tokens[token] ?: return Reply(401, error("登录已过期，请重新登录"))
        val account = accounts.getValue(username)
        val scopeCalls = calls.getOrPut(account.scope) { CopyOnWriteArrayList() }
        return when {
            route == "GET /api/session" -> Reply(200, session(token, username))
            route == "POST /api/calls" -> {
                val call = JSONObject(body.decodeToString())
                if (call.getString("number").isBlank()) return Reply(422, error("通话号码为空"))
                scopeCalls += call
                Reply(200, JSONObject().put("receipt", "CRM-${account.scope}-${scopeCalls.size}"))
            }
            route == "GET /api/quota" -> Reply(200, JSONObject().put("used", scopeCalls.size).put("limit", account.limit))
            route.startsWith("PUT /api/calls/") && route.endsWith("/recording") -> {
                val id = route.removePrefix("PUT /api/calls/").removeSuffix("/recording")
                if (scopeCalls.none { it.getString("id") == id }) return Reply(404, error("通话不存在"))
                if (!body.decodeToString(0, minOf(4, body.size)).startsWith("RIFF")) return Reply(422, error("录音格式无效"))
                recordings[id] = body
                Reply(200, JSONObject().put("url", "$CRM_URL/recordings/$id.wav"))
            }
            route == "GET /api/pool" -> {
                val query = exchange.requestURI.query.orEmpty().split("&").associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
                val text = query["q"].orEmpty().trim()
                if (text.isEmpty()) return Reply(422, error("查询为空"))
                val found = pool.filter { contact ->
                    !contact.has("claimedBy") && if (query["by"] == "phone") {
                        contact.getString("phone").filter(Char::isDigit).contains(text.filter(Char::isDigit).ifEmpty { return Reply(422, error("手机号无效")) })
                    } else {
                        contact.getString("name").contains(text, ignoreCase = true)
                    }
                }
                Reply(200, JSONObject().put("contacts", JSONArray(found)))
            }
            route == "POST /api/pool/claim" -> {
                val ids = JSONObject(body.decodeToString()).getJSONArray("ids").let { array -> List(array.length()) { array.getString(it) } }
                val claimed = synchronized(pool) {
                    pool.filter { it.getString("id") in ids && !it.has("claimedBy") }.onEach { it.put("claimedBy", account.scope) }
                }
                Reply(200, JSONObject().put("claimed", JSONArray(claimed.map { it.getString("id") })))
            }
            route == "POST /api/account/deletion" -> {
                deletionRequests += username
                Reply(200, JSONObject().put("request", "DEL-${deletionRequests.size}"))
            }
            else -> Reply(404, error("未知接口"))
        }
    }

    private fun reply(exchange: HttpExchange, reply: Reply) {
        val bytes = reply.body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(reply.code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** One server a process, on the port of the app's CRM address. */
        val shared by lazy { CrmServer(URL(CRM_URL).port) }
    }
}
