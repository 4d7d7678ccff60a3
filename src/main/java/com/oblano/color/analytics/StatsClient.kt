/*
 * Sends a batch of analytics events as one JSON POST and turns the HTTP result into an outcome
 * that tells the caller whether to keep the batch for retry. A blank base URL means uploading is
 * disabled, and an empty list counts as delivered without any network call. Network failures, 429
 * and 5xx responses ask for a retry. Every other status, including rejected batches, counts as
 * delivered, so the caller can drop those events.
 */
package com.oblano.color.analytics

import android.os.Build
import com.oblano.color.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

object StatsClient {
    fun upload(
        baseUrl: String,
        settings: StatsSettings,
        sessionId: String,
        events: List<JSONObject>
    ): UploadResult {
        val base = baseUrl.trim().trimEnd('/')
        if (base.isEmpty()) return UploadResult(UploadOutcome.DISABLED)
        if (events.isEmpty()) return UploadResult(UploadOutcome.DELIVERED)
        // The OS and device strings pass through sanitize and are capped at 64 characters.
        val payload = JSONObject()
            .put("installId", settings.installId)
            .put("sessionId", sessionId)
            .put("appVersion", BuildConfig.VERSION_NAME)
            .put("platform", "android")
            .put("os", sanitize("Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})", 64))
            .put("device", sanitize("${Build.MANUFACTURER} ${Build.MODEL}", 64))
            .put("events", JSONArray(events))
        // URL parsing and openConnection run before the try, so their exceptions reach the caller
        // instead of becoming RETRY.
        val connection = (URL("$base/api/v1/stats/events").openConnection() as HttpURLConnection)
        return try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "OblaNo/${BuildConfig.VERSION_NAME}")
            val bytes = payload.toString().toByteArray(Charsets.UTF_8)
            // The length is the UTF-8 byte count, not the character count, so multibyte text still
            // matches Content-Length.
            connection.setFixedLengthStreamingMode(bytes.size)
            connection.outputStream.use { it.write(bytes) }
            val code = connection.responseCode
            // A failed read, or a null errorStream, leaves the body null; the body is only an
            // optional detail, capped at 300 characters.
            val body = runCatching {
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText().take(300) }
            }.getOrNull()
            // Rejected batches (bad request, too large, invalid) are not retried.
            when {
                code in 200..299 -> UploadResult(UploadOutcome.DELIVERED)
                code == 400 || code == 413 || code == 422 -> UploadResult(UploadOutcome.DELIVERED, body)
                code == 429 -> UploadResult(UploadOutcome.RETRY, "服务限流")
                code in 500..599 -> UploadResult(UploadOutcome.RETRY, "服务暂不可用")
                else -> UploadResult(UploadOutcome.DELIVERED, "HTTP $code")
            }
        } catch (_: Throwable) {
            UploadResult(UploadOutcome.RETRY, "网络不可用")
        } finally {
            // Runs on every path, including after a caught failure.
            connection.disconnect()
        }
    }

    /**
     * Other characters become spaces, runs of whitespace collapse, and the result is trimmed and
     * then cut, so "Acme##Phone  X" becomes "Acme Phone X".
     */
    private fun sanitize(value: String, limit: Int): String =
        value.replace(Regex("""[^\p{L}\p{N} .:/()\[\]-]"""), " ")
            .replace(Regex("""\s+"""), " ")
            .trim()
            .take(limit)
}
