// Stand-in for the app's own backend (BuildConfig.SUPPORT_BACKEND_URL / STATS_BACKEND_URL; the
// production address can't be reached here). Listens on loopback: support threads, statistics
// events, announcements and the latest app version (read from backend-data.json beside this file),
// redemption (always refused: it grants credits) and the developer image engine (unpaid: no credits).
// Start: see README.md ("Stand-ins").
package com.oblano.color.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

class BackendStub(port: Int, private val dataFile: File) {
    class Message(val id: Long, val role: String, val text: String, val createdAt: Long, val images: List<String>)
    class Conversation(val token: String, val threadId: String, val device: String, val messages: MutableList<Message>)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val ids = AtomicLong()
    private val threads = LinkedHashMap<String, Conversation>()
    /** Every accepted statistics event, with the installation and session it came from. */
    val statsEvents = mutableListOf<JSONObject>()

    val port: Int get() = server.address.port

    init {
        server.createContext("/api/v1/support/messages") { handle(it, ::support) }
        server.createContext("/api/v1/admin/support/reply") { handle(it, ::adminReply) }
        server.createContext("/api/v1/stats/events") { handle(it, ::stats) }
        server.createContext("/api/v1/admin/stats") { handle(it) { ex -> 200 to statsSummary(ex) } }
        server.createContext("/api/v1/announcements") { handle(it) { _ -> 200 to announcements() } }
        server.createContext("/api/v1/app-version") { handle(it, ::appVersion) }
        server.createContext("/api/v1/redemption") { handle(it, ::redemption) }
        server.createContext("/api/v1/dev-image/status") { handle(it, ::devImageStatus) }
        server.createContext("/api/v1/dev-image/generations") { handle(it, ::devImageGenerate) }
    }

    fun start(): BackendStub = apply { server.start() }
    fun stop() = server.stop(0)

    /** The operator's answer in a thread (also reachable as POST /api/v1/admin/support/reply). */
    @Synchronized
    fun addAdminReply(token: String, text: String): Boolean {
        val thread = threads[token] ?: threads.values.firstOrNull { it.threadId == token } ?: return false
        thread.messages += Message(ids.incrementAndGet(), "admin", text, System.currentTimeMillis(), emptyList())
        return true
    }

    private fun handle(exchange: HttpExchange, route: (HttpExchange) -> Pair<Int, JSONObject>) {
        val (status, body) = try {
            route(exchange)
        } catch (e: org.json.JSONException) {
            400 to error("请求内容不是合法的 JSON")
        } catch (e: Exception) {
            500 to error("服务器内部错误：${e.message}")
        }
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun error(message: String) = JSONObject().put("message", message)
    private fun notAllowed() = 405 to error("不支持的请求方法")
    private fun body(exchange: HttpExchange) = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    @Synchronized
    private fun support(exchange: HttpExchange): Pair<Int, JSONObject> = when (exchange.requestMethod) {
        "GET" -> {
            val token = exchange.requestHeaders.getFirst("X-OblaNo-Support-Token").orEmpty()
            threads[token]?.let { 200 to threadJson(it) } ?: (404 to error("找不到该会话"))
        }
        "POST" -> {
            val json = body(exchange)
            val text = json.optString("text").trim()
            val images = json.optJSONArray("images") ?: JSONArray()
            val imageList = (0 until images.length()).map { images.optString(it) }
            when {
                text.isEmpty() && imageList.isEmpty() -> 400 to error("消息内容不能为空")
                imageList.size > 3 -> 400 to error("最多附带 3 张截图")
                imageList.any { !it.startsWith("data:image/") } -> 400 to error("截图必须是 data:image/ 地址")
                else -> {
                    // An unknown or missing token starts a new thread.
                    val thread = threads[json.optString("token")] ?: Conversation(
                        UUID.randomUUID().toString().replace("-", ""), "T" + (threads.size + 1),
                        json.optString("device"), mutableListOf()
                    ).also { threads[it.token] = it }
                    thread.messages += Message(ids.incrementAndGet(), "user", text, System.currentTimeMillis(), imageList)
                    200 to threadJson(thread)
                }
            }
        }
        else -> notAllowed()
    }

    private fun adminReply(exchange: HttpExchange): Pair<Int, JSONObject> {
        if (exchange.requestMethod != "POST") return notAllowed()
        val json = body(exchange)
        val text = json.optString("text").trim()
        if (text.isEmpty()) return 400 to error("回复内容不能为空")
        return if (addAdminReply(json.optString("token"), text)) 200 to JSONObject().put("ok", true)
        else 404 to error("找不到该会话")
    }

    private fun threadJson(thread: Conversation) = JSONObject()
        .put("token", thread.token)
        .put("threadId", thread.threadId)
        .put("messages", JSONArray().apply {
            thread.messages.forEach { m ->
                put(JSONObject().put("id", m.id).put("role", m.role).put("text", m.text)
                    .put("createdAt", m.createdAt).put("images", JSONArray(m.images)))
            }
        })

    @Synchronized
    private fun stats(exchange: HttpExchange): Pair<Int, JSONObject> {
        if (exchange.requestMethod != "POST") return notAllowed()
        val json = body(exchange)
        val events = json.optJSONArray("events") ?: return 422 to error("缺少 events")
        if (json.optString("installId").isBlank()) return 422 to error("缺少 installId")
        for (i in 0 until events.length()) {
            val event = events.optJSONObject(i) ?: continue
            statsEvents += JSONObject(event.toString())
                .put("installId", json.optString("installId"))
                .put("sessionId", json.optString("sessionId"))
        }
        return 200 to JSONObject().put("accepted", events.length()).put("total", statsEvents.size)
    }

    @Synchronized
    private fun statsSummary(exchange: HttpExchange): JSONObject {
        val byName = JSONObject()
        statsEvents.groupingBy { it.optString("name") }.eachCount().forEach { (name, n) -> byName.put(name, n) }
        return JSONObject().put("total", statsEvents.size)
            .put("installs", statsEvents.map { it.optString("installId") }.distinct().size)
            .put("byName", byName)
    }

    private fun data() = JSONObject(dataFile.readText())

    private fun announcements(): JSONObject {
        val now = System.currentTimeMillis()
        val all = data().optJSONArray("announcements") ?: JSONArray()
        val items = JSONArray()
        for (i in 0 until all.length()) {
            val item = all.getJSONObject(i)
            val expiresAt = item.optLong("expiresAt", 0L)
            if (item.optBoolean("active", true) && (expiresAt == 0L || expiresAt > now)) items.put(item)
        }
        return JSONObject().put("items", items)
    }

    private fun appVersion(exchange: HttpExchange): Pair<Int, JSONObject> {
        val latest = data().getJSONObject("appVersion")
        val code = query(exchange)["versionCode"]?.toIntOrNull() ?: return 400 to error("缺少 versionCode")
        val latestCode = latest.getInt("latestVersionCode")
        val hasUpdate = latestCode > code
        val mustUpdate = hasUpdate && (latest.optBoolean("forceUpdate") || code < latest.optInt("minSupportedVersionCode", 1))
        return 200 to JSONObject(latest.toString()).put("hasUpdate", hasUpdate).put("mustUpdate", mustUpdate)
    }

    private fun redemption(exchange: HttpExchange): Pair<Int, JSONObject> {
        if (exchange.requestMethod != "POST") return notAllowed()
        val code = body(exchange).optString("code").trim()
        if (code.isEmpty()) return 400 to error("请输入兑换码")
        // This stand-in grants nothing: every code is refused.
        return 403 to error("兑换码无效或已被使用")
    }

    private fun devImageStatus(exchange: HttpExchange): Pair<Int, JSONObject> {
        if (query(exchange)["installId"].isNullOrBlank()) return 400 to error("缺少 installId")
        return 200 to JSONObject()
            .put("enabled", true).put("available", false)
            .put("displayName", "OblaNo 开发者生图引擎").put("model", "").put("defaultSize", "1024x1024")
            .put("configuredKeyCount", 0)
            .put("remainingCredits", 0).put("totalGranted", 0).put("totalUsed", 0)
    }

    private fun devImageGenerate(exchange: HttpExchange): Pair<Int, JSONObject> {
        if (exchange.requestMethod != "POST") return notAllowed()
        val json = body(exchange)
        if (json.optString("installId").isBlank()) return 400 to error("缺少 installId")
        if (json.optString("prompt").isBlank()) return 400 to error("提示词不能为空")
        return 402 to error("生图次数不足，请先兑换额度").put("remainingCredits", 0)
    }
}

/** Args: [port, default 18765] [data file, default stubs/server/backend-data.json]. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 18765
    val data = File(args.getOrNull(1) ?: "stubs/server/backend-data.json")
    val stub = BackendStub(port, data).start()
    println("backend stub on http://127.0.0.1:${stub.port} (data ${data.absolutePath})")
    Thread.currentThread().join()
}
