/*
 * Fetches global announcements and app version information from a support backend over HTTP GET
 * and turns the JSON replies into GlobalAnnouncement and AppVersionInfo values. Both fetch
 * functions switch to the IO dispatcher and read the trimmed base URL from build config. They then
 * share getJson for the request. Any blank base URL, failed request or unparsable body yields an
 * empty list or null rather than an exception. The version check combines server flags with its
 * own comparisons of version codes and dotted version names.
 */
package com.oblano.color.media

import com.oblano.color.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object OperationsClient {
    private const val DEFAULT_BASE_URL = BuildConfig.SUPPORT_BACKEND_URL

    private fun baseUrl(): String = DEFAULT_BASE_URL.trim()

    // Splits a version string into exactly four numeric parts, padding missing ones with 0.
    private fun parse(version: String): List<Int> {
        val parts = version.trim().split(".")
        // Each part keeps only its digits, so "1.2rc3" becomes 1 and 23; parts past the fourth are
        // dropped.
        val nums = parts.map { it.filter(Char::isDigit).toIntOrNull() ?: 0 }
        return List(4) { idx -> nums.getOrElse(idx) { 0 } }
    }

    fun semverCompare(a: String, b: String): Int {
        val pa = parse(a)
        val pb = parse(b)
        for (i in pa.indices) {
            if (pa[i] != pb[i]) return pa[i].compareTo(pb[i])
        }
        return 0
    }

    suspend fun fetchAnnouncements(): List<GlobalAnnouncement> = withContext(Dispatchers.IO) {
        val base = baseUrl()
        // With a blank base URL no request is made.
        if (base.isBlank()) return@withContext emptyList()
        val text = getJson("$base/api/v1/announcements") ?: return@withContext emptyList()
        val payload = runCatching { JSONObject(text) }.getOrNull() ?: return@withContext emptyList()
        val arr = payload.optJSONArray("items") ?: JSONArray()
        buildList {
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                val id = item.optString("id").trim()
                val title = item.optString("title").trim()
                // Items without an id or title are skipped, while the other fields fall back to
                // defaults.
                if (id.isBlank() || title.isBlank()) continue
                add(
                    GlobalAnnouncement(
                        id = id,
                        title = title,
                        content = item.optString("content").trim(),
                        level = item.optString("level", "info").lowercase(),
                        active = item.optBoolean("active", true),
                        pinned = item.optBoolean("pinned", false),
                        expiresAt = item.optLong("expiresAt", 0L),
                        createdAt = item.optLong("createdAt", 0L),
                        updatedAt = item.optLong("updatedAt", 0L)
                    )
                )
            }
        }
    }

    suspend fun fetchAppVersion(
        currentVersionCode: Int = BuildConfig.VERSION_CODE,
        currentVersionName: String = BuildConfig.VERSION_NAME
    ): AppVersionInfo? = withContext(Dispatchers.IO) {
        val base = baseUrl()
        if (base.isBlank()) return@withContext null
        // The name is URL-encoded so it survives as a query value.
        val enc = URLEncoder.encode(currentVersionName, "UTF-8")
        val text = getJson("$base/api/v1/app-version?versionCode=$currentVersionCode&versionName=$enc")
            ?: return@withContext null
        val o = runCatching { JSONObject(text) }.getOrNull() ?: return@withContext null
        val latestVersionName = o.optString("latestVersionName", currentVersionName)
        val latestVersionCode = o.optInt("latestVersionCode", currentVersionCode)
        val minSupported = o.optInt("minSupportedVersionCode", 1)
        val forceUpdate = o.optBoolean("forceUpdate", false)
        val codeHigher = latestVersionCode > currentVersionCode
        val semverHigher = semverCompare(latestVersionName, currentVersionName) > 0
        // An update is reported if the server says so or if either the code or the name is higher,
        // e.g. code 8 vs current 5.
        val hasUpdate = (o.optBoolean("hasUpdate", false) || codeHigher || semverHigher)
        // Forcing requires an update to exist: at current code 5, minimum 7 and latest 8 this is
        // true, but with no newer version it stays false even below the minimum.
        val mustUpdate = hasUpdate && (
            o.optBoolean("mustUpdate", false) ||
                forceUpdate ||
                currentVersionCode < minSupported
            )
        AppVersionInfo(
            latestVersionName = latestVersionName,
            latestVersionCode = latestVersionCode,
            minSupportedVersionCode = minSupported,
            downloadUrl = o.optString("downloadUrl", ""),
            releaseNotes = o.optString("releaseNotes", ""),
            forceUpdate = forceUpdate,
            hasUpdate = hasUpdate,
            mustUpdate = mustUpdate,
            updatedAt = o.optLong("updatedAt", 0L)
        )
    }

    /**
     * Returns the body text only for a 2xx status and null for any other status or thrown error.
     * The finally block closes the connection on every path after it opens.
     */
    private fun getJson(urlString: String): String? {
        val conn = runCatching { URL(urlString).openConnection() as HttpURLConnection }.getOrNull()
            ?: return null
        return try {
            conn.requestMethod = "GET"
            conn.connectTimeout = 6000
            conn.readTimeout = 8000
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "OblaNo/${BuildConfig.VERSION_NAME}")
            // Reading responseCode sends the request and waits within the timeouts above.
            val code = conn.responseCode
            if (code !in 200..299) return null
            conn.inputStream?.bufferedReader()?.use { it.readText() }
        } catch (_: Throwable) {
            null
        } finally {
            conn.disconnect()
        }
    }
}
