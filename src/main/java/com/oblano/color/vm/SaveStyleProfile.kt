/*
 * Saves a pending style's profile and throws IllegalStateException if the store reports failure.
 */
package com.oblano.color.vm

internal fun saveStyleProfile(
    model: EditorViewModel,
    pending: PendingStyleCreation,
) {
    check(model.styleStore.save(pending.profile)) { "风格保存失败，请释放空间后重试" }
}
