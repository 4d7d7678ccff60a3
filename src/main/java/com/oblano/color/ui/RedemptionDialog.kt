/*
 * Shows a dialog where the user enters a redemption code, posts it with a per-install identifier
 * as JSON to the configured backend, and shows the result. The dialog and
 * loadClaimedRedemptionTitle share one private preferences file. A successful claim stores its
 * title and receipt there, so a reopened dialog and other callers see the last claimed title. The
 * request runs on the IO dispatcher in a coroutine tied to the composition, and the busy flag
 * locks input and buttons until it ends.
 */
package com.oblano.color.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.oblano.color.BuildConfig
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Reads the title the dialog stores after a successful claim, and returns null until one has
 * succeeded.
 */
fun loadClaimedRedemptionTitle(context: android.content.Context): String? {
    return context.getSharedPreferences("oblano_redemption", android.content.Context.MODE_PRIVATE)
        .getString("last_title", null)
}

@Composable
fun RedemptionDialog(
    initialCode: String = "",
    onClaimed: (String) -> Unit = {},
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on initialCode, so it survives recreation but resets when the caller passes a
    // different initial code.
    var code by rememberSaveable(initialCode) { mutableStateOf(initialCode) }
    // Plain remember, so after recreation the flag starts as false again.
    var busy by remember { mutableStateOf(false) }
    val prefs = remember { context.getSharedPreferences("oblano_redemption", android.content.Context.MODE_PRIVATE) }
    // Seeds the result line with the last claimed title, so reopening shows the earlier claim. A
    // null value hides the line.
    var result by remember { mutableStateOf<String?>(prefs.getString("last_title", null)?.let { "已领取：$it" }) }

    // Back presses and outside taps are ignored while a request runs, matching the disabled cancel
    // button.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text("兑换码", color = Palette.textPrimary) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("输入或粘贴开发者发放的 24 位专属兑换码，激活对应内测或活动权益。", color = Palette.textSecondary)
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.trim().take(32) },
                    singleLine = true,
                    enabled = !busy,
                    label = { Text("例如 202605131701120001") },
                    modifier = Modifier.fillMaxWidth(),
                )
                // With no backend URL the confirm button stays disabled, and this note is shown
                // instead.
                if (BuildConfig.SUPPORT_BACKEND_URL.isBlank()) {
                    Text("当前版本尚未配置兑换服务。", color = Palette.textSecondary)
                }
                result?.let { Text(it, color = Palette.textPrimary) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    busy = true
                    scope.launch {
                        // Set only on the success path and read after withContext returns, so
                        // onClaimed runs in the dialog's scope, not on the IO thread.
                        var claimedTitle: String? = null
                        result = try {
                            withContext(Dispatchers.IO) {
                                // The installation identifier is generated once and persisted, so
                                // later requests send the same value.
                                val installation = prefs.getString("installation", null) ?: UUID.randomUUID().toString()
                                    .also { prefs.edit().putString("installation", it).apply() }
                                // trimEnd('/') keeps a base URL that ends in a slash from
                                // producing a double slash before the path.
                                val connection = URL("${BuildConfig.SUPPORT_BACKEND_URL.trimEnd('/')}/api/v1/redemption")
                                    .openConnection() as HttpURLConnection
                                try {
                                    connection.apply {
                                        requestMethod = "POST"
                                        connectTimeout = 10_000
                                        readTimeout = 15_000
                                        doOutput = true
                                        setRequestProperty("Content-Type", "application/json")
                                    }
                                    connection.outputStream.use { stream ->
                                        stream.write(JSONObject().put("code", code).put("installation", installation).toString().toByteArray())
                                    }
                                    // The status decides which stream is read. A null error stream
                                    // falls through to the empty-response error.
                                    val ok = connection.responseCode in 200..299
                                    val body = (if (ok) connection.inputStream else connection.errorStream)
                                        ?.use { stream ->
                                            val output = ByteArrayOutputStream()
                                            val buffer = ByteArray(4_096)
                                            while (true) {
                                                val read = stream.read(buffer)
                                                if (read < 0) break
                                                // The size is checked before each write, so a body
                                                // of exactly 16,384 bytes passes (four full
                                                // 4,096-byte reads), and any further byte throws.
                                                if (output.size() + read > 16_384) error("兑换服务响应过大，请稍后重试")
                                                output.write(buffer, 0, read)
                                            }
                                            // Text that is not a JSON object throws JSONException,
                                            // which is not an IllegalStateException, so the user
                                            // sees the generic connection message.
                                            JSONObject(output.toString("UTF-8"))
                                        }
                                        ?: error("服务响应为空")
                                    // error() wraps the server's message, or a fallback, in an
                                    // IllegalStateException, so the catch below shows it verbatim.
                                    if (!ok) error(body.optString("message", "兑换失败，请稍后重试"))
                                    // title and receipt are required, and a missing one throws
                                    // JSONException. The credit counts default to 0.
                                    val imageTitle = body.getString("title")
                                    val imageCredits = body.optInt("imageCredits", 0)
                                    val remainingCredits = body.optInt("remainingCredits", 0)
                                    prefs.edit()
                                        .putString("last_title", imageTitle)
                                        .putString("last_receipt", body.getString("receipt"))
                                        .apply()
                                    claimedTitle = imageTitle
                                    // For example, imageCredits 5 and remainingCredits 12 add "+5"
                                    // and "12" to the message. With 0 credits, only the title is
                                    // shown.
                                    if (imageCredits > 0) {
                                        "兑换成功：$imageTitle（+$imageCredits 次生图额度，当前剩余 $remainingCredits 次）"
                                    } else {
                                        "兑换成功：$imageTitle"
                                    }
                                } finally {
                                    // This runs on both success and thrown errors, so the
                                    // connection is always released.
                                    connection.disconnect()
                                }
                            }
                        } catch (error: Exception) {
                            // Only messages raised through error() reach the user. IOException,
                            // timeouts and JSON errors get the generic network text.
                            if (error is IllegalStateException) error.message else "无法连接兑换服务，请检查网络后重试"
                        }
                        // Called only after a successful claim, once the result text has been set.
                        claimedTitle?.let { onClaimed(it) }
                        // Reset whatever the outcome, which re-enables the field and the buttons.
                        busy = false
                    }
                },
                enabled = !busy && code.isNotBlank() && BuildConfig.SUPPORT_BACKEND_URL.isNotBlank(),
            ) { Text(if (busy) "兑换中…" else "确认兑换") }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy) { Text("取消") } },
    )
}
