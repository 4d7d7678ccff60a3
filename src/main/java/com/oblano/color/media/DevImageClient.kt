package com.oblano.color.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.oblano.color.BuildConfig
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's own developer image engine on the backend: credits are kept per installation id
 * (AiSettingsStore.deviceInstallationId) and only the server knows them.
 * GET /api/v1/dev-image/status?installId=… and POST /api/v1/dev-image/generations.
 */
object DevImageClient {

    /** Null when the backend can't be reached or answers with an error; never throws. */
    suspend fun fetchStatus(installId: String): DevImageStatus? = withContext(Dispatchers.IO) {
        runCatching {
            val o = request("/api/v1/dev-image/status?installId=" + URLEncoder.encode(installId, "UTF-8"), null)
            val defaults = DevImageStatus()
            DevImageStatus(
                enabled = o.optBoolean("enabled", defaults.enabled),
                available = o.optBoolean("available", defaults.available),
                displayName = o.optString("displayName").ifBlank { defaults.displayName },
                model = o.optString("model", defaults.model),
                defaultSize = o.optString("defaultSize").ifBlank { defaults.defaultSize },
                configuredKeyCount = o.optInt("configuredKeyCount", 0),
                remainingCredits = o.optInt("remainingCredits", 0),
                totalGranted = o.optInt("totalGranted", 0),
                totalUsed = o.optInt("totalUsed", 0),
            )
        }.getOrNull()
    }

    suspend fun generateImages(
        installId: String,
        prompt: String,
        size: String,
        count: Int,
        attachments: List<AiAttachment> = emptyList(),
    ): DevImageGenerationResult = withContext(Dispatchers.IO) {
        val images = JSONArray()
        attachments.filter { it.isImage }.forEach {
            images.put("data:${it.mime};base64," + Base64.encodeToString(File(it.path).readBytes(), Base64.NO_WRAP))
        }
        val body = JSONObject()
            .put("installId", installId)
            .put("prompt", prompt)
            .put("size", size)
            .put("n", count.coerceAtLeast(1))
            .put("images", images)
        val o = request("/api/v1/dev-image/generations", body)
        val data = o.optJSONArray("images") ?: JSONArray()
        val bitmaps = mutableListOf<Bitmap>()
        for (i in 0 until data.length()) {
            val bytes = Base64.decode(data.optString(i).substringAfter("base64,"), Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { bitmaps += it }
        }
        if (bitmaps.isEmpty()) throw AiException("开发者生图引擎没有返回图片")
        DevImageGenerationResult(bitmaps, o.optInt("remainingCredits", 0))
    }

    private fun request(path: String, body: JSONObject?): JSONObject {
        val base = BuildConfig.SUPPORT_BACKEND_URL.trim().trimEnd('/')
        if (base.isBlank()) throw AiException("当前版本尚未配置开发者生图服务")
        val connection = URL(base + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = if (body == null) "GET" else "POST"
            connection.connectTimeout = 10_000
            connection.readTimeout = if (body == null) 15_000 else 180_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "OblaNo/0.12.0")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (status !in 200..299) {
                val serverMessage = runCatching { JSONObject(text).optString("message") }.getOrDefault("")
                throw AiException(serverMessage.ifBlank {
                    when (status) {
                        402 -> "生图次数不足，请先兑换额度"
                        429 -> "请求过于频繁，请稍后再试"
                        in 500..599 -> "开发者生图服务暂时不可用"
                        else -> "生图失败（HTTP $status）"
                    }
                }.take(160))
            }
            return JSONObject(text)
        } catch (e: AiException) {
            throw e
        } catch (e: Exception) {
            throw AiException("无法连接开发者生图服务，请检查网络", e)
        } finally {
            connection.disconnect()
        }
    }
}
