/*
 * Talks to a support-message backend over HTTP. send posts the user's trimmed text with the app
 * version, a device description and up to three images, while fetch reads a thread by token; both
 * run on the IO dispatcher. Both go through request, which builds the connection from the
 * configured base URL. request turns non-2xx statuses and network failures into SupportException
 * with user-facing text, and hands successful bodies to parse, which builds a SupportThread.
 * extractRedemptionCodes is separate: it pulls normalized codes out of free text.
 */
package com.oblano.color.media

import android.os.Build
import com.oblano.color.BuildConfig
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object SupportClient {
    // 24 hex digits, either contiguous or as six dash-separated groups of four
    private val REDEMPTION_CODE_REGEX = Regex("""(?<![0-9A-Fa-f-])(?:[0-9A-Fa-f]{24}|(?:[0-9A-Fa-f]{4}-){5}[0-9A-Fa-f]{4})(?![0-9A-Fa-f-])""")

    /**
     * Each match loses its dashes and is uppercased, so the dashed and contiguous forms of the
     * same code collapse to one entry after distinct, in order of first appearance.
     */
    fun extractRedemptionCodes(text: String): List<String> {
        if (text.isBlank()) return emptyList()
        return REDEMPTION_CODE_REGEX.findAll(text)
            .map { it.value.replace("-", "").uppercase() }
            .distinct()
            .toList()
    }

    suspend fun send(
        text: String,
        token: String?,
        images: List<String> = emptyList(),
        installTag: String = ""
    ): SupportThread = withContext(Dispatchers.IO) {
        // The install tag travels inside the device string, not as its own field, e.g. tag "x1"
        // ends the string with " [x1]".
        val tagSuffix = if (installTag.isNotBlank()) " [$installTag]" else ""
        val body = JSONObject()
            .put("text", text.trim())
            .put("appVersion", BuildConfig.VERSION_NAME)
            .put("device", "${Build.MANUFACTURER} ${Build.MODEL} / Android ${Build.VERSION.RELEASE}$tagSuffix")
        if (!token.isNullOrBlank()) body.put("token", token)
        if (images.isNotEmpty()) {
            val imgArray = JSONArray()
            // Only the first three images are sent; any extra ones are dropped without error.
            images.take(3).forEach { imgArray.put(it) }
            body.put("images", imgArray)
        }
        request("/api/v1/support/messages", "POST", body.toString())
    }

    suspend fun fetch(token: String): SupportThread = withContext(Dispatchers.IO) {
        request("/api/v1/support/messages", "GET", null, token)
    }

    private fun request(
        path: String,
        method: String,
        body: String?,
        tokenHeader: String? = null
    ): SupportThread {
        // Trailing slashes are trimmed so joining with a path starting with "/" gives a single
        // slash. A blank URL fails before any connection opens.
        val baseUrl = BuildConfig.SUPPORT_BACKEND_URL.trim().trimEnd('/')
        if (baseUrl.isBlank()) throw SupportException("未配置反馈服务")
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 10_000
        connection.readTimeout = 30_000
        connection.setRequestProperty("Accept", "application/json")
        if (!tokenHeader.isNullOrBlank()) {
            connection.setRequestProperty("X-OblaNo-Support-Token", tokenHeader)
        }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        try {
            // Writing the body inside try lets write failures go through friendly. The finally
            // block disconnects on success and on every failure.
            body?.let { connection.outputStream.use { output -> output.write(it.toByteArray(Charsets.UTF_8)) } }
            val status = connection.responseCode
            // errorStream may be null; the null-safe chain then yields empty text, which
            // errorMessage accepts.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (status !in 200..299) throw SupportException(errorMessage(status, text))
            return parse(text)
        } catch (error: SupportException) {
            throw error
        } catch (error: Throwable) {
            throw SupportException(friendly(error), error)
        } finally {
            connection.disconnect()
        }
    }

    private fun parse(text: String): SupportThread {
        val root = try {
            JSONObject(text)
        } catch (error: Throwable) {
            throw SupportException("反馈服务返回了无法识别的内容")
        }
        // A missing messages array fails the whole response, but entries that are not JSON objects
        // are skipped one by one.
        val array = root.optJSONArray("messages") ?: throw SupportException("反馈服务返回内容缺少 messages")
        val messages = mutableListOf<SupportMessage>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val imagesArray = item.optJSONArray("images")
            val images = mutableListOf<String>()
            if (imagesArray != null) {
                for (i in 0 until imagesArray.length()) {
                    val url = imagesArray.optString(i)
                    // Only data:image/ URIs are kept; entries that are missing, non-string or
                    // plain URLs are dropped.
                    if (url.startsWith("data:image/")) images.add(url)
                }
            }
            messages.add(
                SupportMessage(
                    id = item.optLong("id"),
                    role = item.optString("role"),
                    text = item.optString("text"),
                    createdAt = item.optLong("createdAt"),
                    images = images
                )
            )
        }
        // Missing token or threadId fields come through as empty strings from optString rather
        // than failing.
        return SupportThread(
            token = root.optString("token"),
            threadId = root.optString("threadId"),
            messages = messages
        )
    }

    private fun errorMessage(status: Int, body: String): String {
        // A body that is not JSON, or has no message, yields an empty server message.
        val serverMessage = runCatching { JSONObject(body).optString("message") }.getOrDefault("")
        val statusMessage = when (status) {
            400 -> "消息格式不正确"
            404 -> "会话不存在或已过期"
            429 -> "发送过于频繁，请稍后再试"
            in 500..599 -> "反馈服务暂时不可用"
            else -> "发送失败（HTTP $status）"
        }
        // The server text is appended after the status text, cut to 120 characters.
        return if (serverMessage.isBlank()) statusMessage else "$statusMessage：${serverMessage.take(120)}"
    }

    private fun friendly(error: Throwable): String {
        // Walks the error and up to seven causes so wrapped network exceptions are still
        // recognized. The checks run in order, so an unknown host wins over a connect failure,
        // which wins over a timeout.
        val chain = generateSequence(error) { it.cause }.take(8).toList()
        return when {
            chain.any { it is UnknownHostException } -> "无法连接反馈服务：域名解析失败"
            chain.any { it is ConnectException } -> "无法连接反馈服务，请检查网络"
            chain.any { it is SocketTimeoutException } -> "反馈服务响应超时"
            else -> "消息发送失败，请稍后重试"
        }
    }
}
