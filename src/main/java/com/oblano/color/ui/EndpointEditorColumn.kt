/*
 * Lays out one endpoint's editor and reports every field edit as a new ModelEndpoint through
 * onChange, so the caller keeps the stored value. The busy flag disables the three fields and
 * every action together. The two MutableState flags also belong to the caller: the fetch action
 * raises requested, and the model-choice action raises choose.
 */
package com.oblano.color.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblano.color.data.ModelEndpoint

// 端点编辑卡片的内容：标题行、三个输入框与操作按钮行。
@Composable
internal fun ColumnScope.EndpointEditorColumn(
    endpoint: ModelEndpoint,
    onChange: (ModelEndpoint) -> Unit,
    busy: Boolean,
    icon: String,
    tint: Color,
    title: String,
    subtitle: String,
    onFetch: () -> Unit,
    models: List<String>,
    onTest: () -> Unit,
    requested: MutableState<Boolean>,
    choose: MutableState<Boolean>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        MorandiBadge(icon, tint, size = 38)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = Palette.textPrimary, fontWeight = FontWeight.Bold, fontSize = 16.sp)
            Text(subtitle, color = Palette.textSecondary, fontSize = 11.5.sp)
        }
    }
    Spacer(Modifier.height(14.dp))
    // Each field replaces only its own property via copy, and the other values come from the
    // endpoint passed into this composition.
    ImeSafeEndpointField(endpoint.baseUrl, { onChange(endpoint.copy(baseUrl = it)) }, "服务地址 Base URL", enabled = !busy,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
    Spacer(Modifier.height(10.dp))
    // The key is masked only on screen, and onChange still receives the plain text.
    ImeSafeEndpointField(endpoint.apiKey, { onChange(endpoint.copy(apiKey = it)) }, "API Key", enabled = !busy,
        visualTransformation = PasswordVisualTransformation())
    Spacer(Modifier.height(10.dp))
    ImeSafeEndpointField(endpoint.model, { onChange(endpoint.copy(model = it)) }, "模型名", enabled = !busy)
    Spacer(Modifier.height(12.dp))
    // 次级文字操作「获取模型 / 选择模型 / 测试连接」。
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Fetching needs a non-blank address and key but no model name, and the label switches
        // while busy.
        TextAction(if (busy) "请求中…" else "获取模型",
            enabled = !busy && endpoint.baseUrl.isNotBlank() && endpoint.apiKey.isNotBlank(),
            emphasized = true, color = tint) { requested.value = true; onFetch() }
        // This action appears only when models has entries, and its label shows the count, so
        // three models give 选择模型 (3).
        if (models.isNotEmpty()) {
            TextAction("选择模型 (${models.size})", enabled = !busy) { choose.value = true }
        }
        // Testing depends on isConfigured rather than the blank checks used for fetching.
        TextAction("测试连接", enabled = !busy && endpoint.isConfigured) { onTest() }
    }
}
