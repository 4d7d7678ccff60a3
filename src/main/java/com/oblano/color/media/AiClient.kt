package com.oblano.color.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.oblano.color.data.ModelEndpoint
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The user-configured model service (OpenAI-style API at [ModelEndpoint.baseUrl], Bearer key,
 * model name): GET /models, POST /chat/completions, POST /images/generations.
 */
object AiClient {

    suspend fun chat(
        ep: ModelEndpoint,
        turns: List<ChatTurn>,
        maxTokens: Int? = null,
        temperature: Double? = null,
        reasoningEffort: String = "",
    ): String = withContext(Dispatchers.IO) {
        requireConfigured(ep)
        val messages = JSONArray()
        turns.forEach { messages.put(message(it)) }
        val body = JSONObject().put("model", ep.model.trim()).put("messages", messages)
        maxTokens?.let { body.put("max_tokens", it) }
        temperature?.let { body.put("temperature", it) }
        if (reasoningEffort.isNotBlank()) body.put("reasoning_effort", reasoningEffort.trim())
        replyText(request(ep, "/chat/completions", body))
    }

    suspend fun test(ep: ModelEndpoint): String {
        val reply = chat(ep, listOf(ChatTurn("user", "ping")), maxTokens = 16)
        return "连接成功，${ep.model.trim()} 回复：${reply.trim().take(40)}"
    }

    suspend fun models(ep: ModelEndpoint): List<String> = withContext(Dispatchers.IO) {
        if (ep.baseUrl.isBlank() || ep.apiKey.isBlank()) throw AiException("请先填写服务地址和 API Key")
        val root = request(ep, "/models", null)
        val data = root.optJSONArray("data") ?: throw AiException("模型服务返回内容缺少模型列表")
        (0 until data.length()).mapNotNull { data.optJSONObject(it)?.optString("id")?.trim() }
            .filter { it.isNotEmpty() }.distinct().sorted()
    }

    suspend fun generateImages(
        ep: ModelEndpoint,
        prompt: String,
        size: String,
        count: Int,
        attachments: List<AiAttachment> = emptyList(),
    ): List<Bitmap> = withContext(Dispatchers.IO) {
        requireConfigured(ep)
        val body = JSONObject()
            .put("model", ep.model.trim())
            .put("prompt", prompt)
            .put("n", count.coerceAtLeast(1))
            .put("size", size)
        val references = attachments.filter { it.isImage }
        if (references.isNotEmpty()) {
            body.put("image", JSONArray().apply { references.forEach { put(dataUrl(it)) } })
        }
        val data = request(ep, "/images/generations", body, readTimeout = 180_000).optJSONArray("data")
        val bitmaps = (0 until (data?.length() ?: 0)).mapNotNull { i ->
            val item = data?.optJSONObject(i) ?: return@mapNotNull null
            val bytes = when {
                item.optString("b64_json").isNotBlank() -> Base64.decode(item.getString("b64_json"), Base64.DEFAULT)
                item.optString("url").isNotBlank() -> download(item.getString("url"))
                else -> null
            }
            bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        }
        if (bitmaps.isEmpty()) throw AiException("模型没有返回可用的图片")
        bitmaps
    }

    suspend fun suggestColorGrading(
        ep: ModelEndpoint,
        bitmap: Bitmap,
        systemPrompt: String,
        userPrompt: String,
    ): String = withContext(Dispatchers.IO) {
        requireConfigured(ep)
        val scale = 1024f / maxOf(bitmap.width, bitmap.height)
        val small = if (scale < 1f) Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1),
            (bitmap.height * scale).toInt().coerceAtLeast(1), true) else bitmap
        val jpeg = ByteArrayOutputStream().also { small.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
        if (small !== bitmap) small.recycle()
        val user = JSONArray()
            .put(JSONObject().put("type", "text").put("text", userPrompt))
            .put(JSONObject().put("type", "image_url").put("image_url",
                JSONObject().put("url", "data:image/jpeg;base64," + Base64.encodeToString(jpeg, Base64.NO_WRAP))))
        val body = JSONObject()
            .put("model", ep.model.trim())
            .put("messages", JSONArray()
                .put(JSONObject().put("role", "system").put("content", systemPrompt))
                .put(JSONObject().put("role", "user").put("content", user)))
            .put("max_tokens", 1200)
            .put("temperature", 0.4)
        replyText(request(ep, "/chat/completions", body))
    }

    private fun requireConfigured(ep: ModelEndpoint) {
        if (!ep.isConfigured) throw AiException("请先配置服务地址、API Key 与模型名")
    }

    /** Text-only turns send plain content; attachments become image_url / file / text parts. */
    private fun message(turn: ChatTurn): JSONObject {
        val out = JSONObject().put("role", turn.role)
        if (turn.attachments.isEmpty()) return out.put("content", turn.content)
        val parts = JSONArray()
        if (turn.content.isNotBlank()) parts.put(JSONObject().put("type", "text").put("text", turn.content))
        turn.attachments.forEach { a ->
            when {
                a.isImage -> parts.put(JSONObject().put("type", "image_url")
                    .put("image_url", JSONObject().put("url", dataUrl(a))))
                a.mime == "application/pdf" -> parts.put(JSONObject().put("type", "file")
                    .put("file", JSONObject().put("filename", a.name).put("file_data", dataUrl(a))))
                else -> parts.put(JSONObject().put("type", "text")
                    .put("text", "附件《${a.name}》：\n" + readAttachment(a).toString(Charsets.UTF_8)))
            }
        }
        return out.put("content", parts)
    }

    private fun readAttachment(a: AiAttachment): ByteArray = try {
        File(a.path).readBytes()
    } catch (e: Exception) {
        throw AiException("附件「${a.name}」已失效，请重新添加", e)
    }

    private fun dataUrl(a: AiAttachment): String =
        "data:${a.mime};base64," + Base64.encodeToString(readAttachment(a), Base64.NO_WRAP)

    private fun replyText(root: JSONObject): String {
        val message = root.optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("message")
            ?: throw AiException("模型服务返回了无法识别的内容")
        val content = message.opt("content")
        val text = if (content is JSONArray) {
            (0 until content.length()).joinToString("") { content.optJSONObject(it)?.optString("text").orEmpty() }
        } else message.optString("content")
        if (text.isBlank()) throw AiException("模型返回了空内容，请稍后重试")
        return text.trim()
    }

    private fun download(url: String): ByteArray? {
        if (url.startsWith("data:")) return Base64.decode(url.substringAfter(","), Base64.DEFAULT)
        val connection = URL(url).openConnection() as HttpURLConnection
        return try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 60_000
            if (connection.responseCode !in 200..299) null else connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }

    private fun request(ep: ModelEndpoint, path: String, body: JSONObject?, readTimeout: Int = 120_000): JSONObject {
        val connection = try {
            URL(ep.baseUrl.trim().trimEnd('/') + path).openConnection() as HttpURLConnection
        } catch (e: Exception) {
            throw AiException("服务地址格式不正确，请检查 Base URL", e)
        }
        try {
            connection.requestMethod = if (body == null) "GET" else "POST"
            connection.connectTimeout = 15_000
            connection.readTimeout = readTimeout
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Authorization", "Bearer ${ep.apiKey.trim()}")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (status !in 200..299) throw AiException(errorMessage(status, text))
            return try {
                JSONObject(text)
            } catch (e: Exception) {
                throw AiException("模型服务返回了无法识别的内容，请检查 Base URL", e)
            }
        } catch (e: AiException) {
            throw e
        } catch (e: Exception) {
            val chain = generateSequence<Throwable>(e) { it.cause }.take(8).toList()
            throw AiException(when {
                chain.any { it is UnknownHostException } -> "无法解析服务地址，请检查 Base URL 和网络"
                chain.any { it is ConnectException } -> "无法连接模型服务，请检查网络"
                chain.any { it is SocketTimeoutException } -> "模型服务响应超时，请稍后重试"
                else -> "模型请求失败，请稍后重试"
            }, e)
        } finally {
            connection.disconnect()
        }
    }

    private fun errorMessage(status: Int, body: String): String {
        val serverMessage = runCatching {
            val root = JSONObject(body)
            root.optJSONObject("error")?.optString("message") ?: root.optString("message")
        }.getOrNull().orEmpty()
        val statusMessage = when (status) {
            400 -> "请求参数不被模型服务接受"
            401, 403 -> "API Key 无效或没有权限"
            404 -> "接口或模型不存在，请检查 Base URL 与模型名"
            429 -> "请求过于频繁或额度不足，请稍后再试"
            in 500..599 -> "模型服务暂时不可用"
            else -> "模型请求失败（HTTP $status）"
        }
        return if (serverMessage.isBlank()) statusMessage else "$statusMessage：${serverMessage.take(160)}"
    }
}
