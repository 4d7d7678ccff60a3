// Stand-in for the user-configured model service (an OpenAI-style API the user enters in
// "AI 创作 → 模型服务"; none can be reached here). Listens on loopback and answers under any base
// path: GET …/models, POST …/chat/completions (a reply built from the messages; a colour-grading
// request gets a recipe in AiColorist's JSON schema computed from the attached photo),
// POST …/images/generations (small PNGs). Requests must carry "Authorization: Bearer <apiKey>".
package com.oblano.color.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.Locale
import javax.imageio.ImageIO
import kotlin.math.ln
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

class AiServiceStub(
    port: Int = 0,
    private val apiKey: String = "sk-stub",
    private val models: List<String> = listOf("stub-chat", "stub-vision", "stub-image"),
) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** Base URL to enter as the endpoint's Base URL. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/v1"

    init {
        server.createContext("/") { exchange ->
            val (status, body) = try {
                route(exchange)
            } catch (e: org.json.JSONException) {
                400 to error("invalid JSON body", "invalid_request_error")
            } catch (e: Exception) {
                500 to error("stub failure: ${e.message}", "server_error")
            }
            val bytes = body.toString().toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    fun start(): AiServiceStub = apply { server.start() }
    fun stop() = server.stop(0)

    private fun error(message: String, type: String) =
        JSONObject().put("error", JSONObject().put("message", message).put("type", type))

    private fun route(exchange: HttpExchange): Pair<Int, JSONObject> {
        if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $apiKey")
            return 401 to error("Incorrect API key provided", "invalid_api_key")
        val path = exchange.requestURI.path.trimEnd('/')
        val method = exchange.requestMethod
        return when {
            // Model entries carry only id and object, without the created and owned_by fields of
            // the real listing.
            method == "GET" && path.endsWith("/models") -> 200 to JSONObject().put("object", "list")
                .put("data", JSONArray().apply { models.forEach { put(JSONObject().put("id", it).put("object", "model")) } })
            method == "POST" && path.endsWith("/chat/completions") -> chat(JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)))
            method == "POST" && path.endsWith("/images/generations") -> images(JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)))
            else -> 404 to error("Unknown request URL: $method $path", "invalid_request_error")
        }
    }

    private fun checkModel(request: JSONObject): Pair<Int, JSONObject>? {
        val model = request.optString("model")
        return if (model in models) null else 404 to error("The model `$model` does not exist", "model_not_found")
    }

    private class Part(val texts: List<String>, val images: List<String>, val files: List<String>)

    private fun parts(message: JSONObject): Part {
        val content = message.opt("content")
        if (content !is JSONArray) return Part(listOf(message.optString("content")), emptyList(), emptyList())
        val texts = mutableListOf<String>(); val images = mutableListOf<String>(); val files = mutableListOf<String>()
        for (i in 0 until content.length()) {
            val p = content.getJSONObject(i)
            when (p.optString("type")) {
                "text" -> texts += p.optString("text")
                "image_url" -> images += p.getJSONObject("image_url").optString("url")
                "file" -> files += p.getJSONObject("file").optString("filename")
            }
        }
        return Part(texts, images, files)
    }

    private fun chat(request: JSONObject): Pair<Int, JSONObject> {
        checkModel(request)?.let { return it }
        val messages = request.optJSONArray("messages") ?: return 400 to error("messages is required", "invalid_request_error")
        if (messages.length() == 0) return 400 to error("messages must not be empty", "invalid_request_error")
        val all = (0 until messages.length()).map { messages.getJSONObject(it) }
        val system = all.filter { it.optString("role") == "system" }.joinToString("\n") { parts(it).texts.joinToString("\n") }
        val lastUser = all.lastOrNull { it.optString("role") == "user" }?.let { parts(it) }
            ?: return 400 to error("no user message", "invalid_request_error")
        val userText = lastUser.texts.joinToString("\n")
        var reply = if ("masterCurve" in system) grading(lastUser)
        else if ("coreMemories" in userText && "【聊天记录样本】" in userText) persona(userText)
        else buildString {
            append("（模型服务替身）收到 ${all.size} 条消息")
            if (lastUser.images.isNotEmpty()) append("，附图 ${lastUser.images.size} 张")
            if (lastUser.files.isNotEmpty()) append("，文件 ${lastUser.files.joinToString("、")}")
            append("。你说：「${lastUser.texts.joinToString(" ").trim().take(200)}」")
        }
        // max_tokens caps the answer; one character stands for one token here.
        var finish = "stop"
        if (request.has("max_tokens") && reply.length > request.getInt("max_tokens")) {
            reply = reply.take(request.getInt("max_tokens")); finish = "length"
        }
        // The completion has no created or usage fields, which OpenAI's chat completion objects
        // include. Only id, object, model and a single choice are set.
        return 200 to JSONObject()
            .put("id", "chatcmpl-stub-${System.nanoTime()}").put("object", "chat.completion")
            .put("model", request.optString("model"))
            .put("choices", JSONArray().put(JSONObject().put("index", 0).put("finish_reason", finish)
                .put("message", JSONObject().put("role", "assistant").put("content", reply))))
    }

    /** A persona in the clone prompt's JSON schema, taken from the transcript's most frequent speaker. */
    private fun persona(prompt: String): String {
        val lines = prompt.substringAfter("【聊天记录样本】").lines().drop(1).map { it.trim() }.filter { it.isNotEmpty() }
        val said = lines.mapNotNull { line ->
            val cut = line.indexOfFirst { it == '：' || it == ':' }
            if (cut in 1..16) line.substring(0, cut).trim() to line.substring(cut + 1).trim() else null
        }
        val hinted = Regex("名为「(.+?)」").find(prompt)?.groupValues?.get(1)
        val name = hinted ?: said.groupingBy { it.first }.eachCount().maxByOrNull { it.value }?.key ?: "聊天人格"
        val own = said.filter { it.first == name }.map { it.second }.ifEmpty { lines }
        return JSONObject()
            .put("title", name.take(10))
            .put("subtitle", "由 ${own.size} 句聊天还原的语气")
            .put("systemPrompt", "你是$name。请完全模仿以下说话方式与用户聊天：" + own.take(3).joinToString(" / "))
            .put("coreMemories", JSONArray(own.take(3)))
            .toString()
    }

    /** A recipe in AiColorist's schema from the photo's mean brightness, colour cast and spread. */
    private fun grading(user: Part): String {
        val image = user.images.firstOrNull()?.let { url ->
            runCatching { ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(url.substringAfter("base64,")))) }.getOrNull()
        }
        var r = 0.5; var g = 0.5; var b = 0.5; var spread = 0.2
        if (image != null) {
            var sr = 0.0; var sg = 0.0; var sb = 0.0; var sl2 = 0.0; var n = 0
            val step = maxOf(1, maxOf(image.width, image.height) / 128)
            for (y in 0 until image.height step step) for (x in 0 until image.width step step) {
                val rgb = image.getRGB(x, y)
                val pr = (rgb shr 16 and 255) / 255.0; val pg = (rgb shr 8 and 255) / 255.0; val pb = (rgb and 255) / 255.0
                sr += pr; sg += pg; sb += pb; sl2 += (0.2126 * pr + 0.7152 * pg + 0.0722 * pb).let { it * it }; n++
            }
            r = sr / n; g = sg / n; b = sb / n
            val mean = 0.2126 * r + 0.7152 * g + 0.0722 * b
            spread = sqrt((sl2 / n - mean * mean).coerceAtLeast(0.0))
        }
        val luma = (0.2126 * r + 0.7152 * g + 0.0722 * b).coerceIn(0.02, 0.98)
        val exposure = (ln(0.46 / luma) / ln(2.0) * 0.6).coerceIn(-1.5, 1.5)
        val contrast = ((0.22 - spread) * 2).coerceIn(-0.5, 0.5)
        val temperature = ((b - r) * 0.8).coerceIn(-0.6, 0.6)
        val tint = ((g - (r + b) / 2) * 0.8).coerceIn(-0.5, 0.5)
        val intent = user.texts.joinToString(" ").substringAfter("用户调色要求：").substringBefore('\n').trim()
        val title = intent.filter { it.isLetterOrDigit() }.take(8).ifEmpty { "自动平衡" }
        fun f(v: Double) = String.format(Locale.US, "%.2f", v)
        val hsl = JSONArray().apply { repeat(8) { put(JSONObject().put("hue", 0.0).put("sat", 0.0).put("lum", 0.0)) } }
        val json = JSONObject()
            .put("title", title)
            .put("rationale", "平均亮度 ${(luma * 100).toInt()}%，校正偏色并调整影调层次")
            .put("exposure", f(exposure).toDouble()).put("contrast", f(contrast).toDouble())
            .put("highlights", f(-0.2 * (1 - exposure.coerceAtMost(0.0))).toDouble()).put("shadows", f(0.15).toDouble())
            .put("whites", 0.0).put("blacks", 0.0)
            .put("temperature", f(temperature).toDouble()).put("tint", f(tint).toDouble())
            .put("vibrance", 0.15).put("saturation", 0.0)
            .put("sharpen", 0.1).put("denoise", 0.0).put("texture", 0.05)
            .put("shadowGrade", f(-temperature / 2).toDouble()).put("midtoneGrade", 0.0)
            .put("highlightGrade", f(temperature / 2).toDouble()).put("gradeStrength", 0.3)
            .put("vignette", 0.1).put("grain", 0.0)
            .put("hsl", hsl)
            .put("masterCurve", JSONArray().put(JSONArray().put(0.0).put(0.0))
                .put(JSONArray().put(0.25).put(f(0.25 - contrast * 0.1).toDouble()))
                .put(JSONArray().put(0.75).put(f(0.75 + contrast * 0.1).toDouble()))
                .put(JSONArray().put(1.0).put(1.0)))
        return json.toString()
    }

    private fun images(request: JSONObject): Pair<Int, JSONObject> {
        checkModel(request)?.let { return it }
        val prompt = request.optString("prompt").trim()
        if (prompt.isEmpty()) return 400 to error("prompt is required", "invalid_request_error")
        val size = Regex("""(\d+)x(\d+)""").matchEntire(request.optString("size", "1024x1024"))
            ?: return 400 to error("size must be WxH", "invalid_request_error")
        val (w, h) = size.destructured.let { (a, c) -> a.toInt() to c.toInt() }
        // Each image is scaled so its longer side is 64 pixels, whereas the real service returns
        // the requested size. For example, 1024x1536 gives a scale of 64/1536, so the image comes
        // out 42x64.
        val scale = 64.0 / maxOf(w, h)
        // An out-of-range n is quietly clamped to 1..4 instead of being rejected with an error as
        // the real API does.
        val n = request.optInt("n", 1).coerceIn(1, 4)
        val data = JSONArray()
        repeat(n) { index ->
            val image = BufferedImage(maxOf(1, (w * scale).toInt()), maxOf(1, (h * scale).toInt()), BufferedImage.TYPE_INT_RGB)
            val seed = (prompt + index).hashCode()
            for (y in 0 until image.height) for (x in 0 until image.width) {
                image.setRGB(x, y, ((seed shr 16 and 255) + x * 2 and 255 shl 16) or
                    ((seed shr 8 and 255) + y * 2 and 255 shl 8) or (seed and 255))
            }
            val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
            // Images always come back as b64_json. The response_format field, which the real API
            // honours, is never read.
            data.put(JSONObject().put("b64_json", Base64.getEncoder().encodeToString(png)).put("revised_prompt", prompt))
        }
        return 200 to JSONObject().put("created", System.currentTimeMillis() / 1000).put("data", data)
    }
}

/** Args: [port, default 18766] [api key, default sk-stub]. */
fun main(args: Array<String>) {
    val stub = AiServiceStub(args.getOrNull(0)?.toInt() ?: 18766, args.getOrNull(1) ?: "sk-stub").start()
    println("AI service stub: Base URL ${stub.baseUrl}")
    Thread.currentThread().join()
}
