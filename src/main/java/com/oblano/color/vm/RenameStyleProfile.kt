/*
 * Renames a stored style. It checks the name, reloads the style by id, and saves a renamed copy on
 * the IO dispatcher. Then it refreshes the style list and reports the outcome through message.
 */
package com.oblano.color.vm

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun EditorViewModel.renameStyleProfile(cleaned: String, id: String) {
    try {
        require(cleaned.isNotEmpty() && cleaned.length <= 24 && cleaned.none(Char::isISOControl)) { "名称需为 1～24 个字符，且不能包含控制字符" }
        // A style deleted in the meantime loads as null and ends as the message 风格已不存在.
        val current = withContext(Dispatchers.IO) { styleStore.load(id) } ?: error("风格已不存在")
        val ok = withContext(Dispatchers.IO) { styleStore.save(current.copy(name = cleaned)) }
        check(ok) { "风格重命名失败" }
        refreshStyles()
        message = "风格已重命名为「$cleaned」"
    } catch (error: Exception) {
        // Cancellation is rethrown instead of being shown as a rename error.
        if (error is CancellationException) throw error
        message = error.message ?: "风格重命名失败"
    } finally { stylesBusy = false }
}
