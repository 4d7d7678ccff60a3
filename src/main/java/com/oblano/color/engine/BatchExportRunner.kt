/*
 * Exports every stored draft except the one at currentPath, then the current in-memory draft last,
 * each after applying transform. For stored drafts, the transformed params are saved before
 * export. Progress text and fraction go to onStage. A fresh ExportControl is handed out through
 * onControlChange for each item and cleared afterwards.
 */
package com.oblano.color.engine

import android.content.Context
import android.util.Log
import com.oblano.color.data.Draft
import com.oblano.color.data.DraftStore
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object BatchExportRunner {
  private const val TAG = "OblaNoBatch"

  data class BatchOutcome(
    val succeeded: Int,
    val failed: Int,
    val empty: Boolean = false,
  )

  suspend fun run(
    context: Context,
    drafts: DraftStore,
    currentPath: String,
    currentDraft: Draft?,
    nameSuffix: String,
    transform: (Draft) -> Draft,
    onStage: (String, Float) -> Unit,
    onControlChange: (ExportControl?) -> Unit,
  ): BatchOutcome {
    val allDrafts = withContext(Dispatchers.IO) { drafts.list() }
    val targets = buildList {
      allDrafts.forEach { draft ->
        if (draft.imagePath != currentPath) add(draft)
      }
      if (currentDraft != null) add(currentDraft)
    }
    /**
     * Empty only when the store has no other drafts and currentDraft is null.
     */
    if (targets.isEmpty()) return BatchOutcome(0, 0, empty = true)

    var succeeded = 0
    var failed = 0
    targets.forEachIndexed { index, draft ->
      val target = transform(draft)
      if (draft.imagePath != currentPath) {
        withContext(Dispatchers.IO) {
          val saved = drafts.save(draft.imagePath, target.params, target.assisted)
          // This runs outside the try, so a failed save ends the whole batch with an exception
          // instead of counting as failed.
          check(saved) { "草稿保存失败：${File(draft.imagePath).name}" }
        }
      }
      onStage("正在导出 ${index + 1}/${targets.size} · ${File(draft.imagePath).name}", index.toFloat() / targets.size)
      val control = ExportControl()
      onControlChange(control)
      try {
        ExportPipeline.run(
          context = context,
          path = draft.imagePath,
          params = target.params,
          control = control,
          nameSuffix = nameSuffix.take(28),
        )
        succeeded += 1
      } catch (cancel: ExportCancelledException) {
        // Turns a user stop into coroutine cancellation, so the remaining drafts are skipped.
        throw CancellationException("批量导出已取消")
      } catch (error: Exception) {
        // Rethrows coroutine cancellation so it is not counted as a per-draft failure.
        if (error is CancellationException) throw error
        failed += 1
        Log.w(TAG, "batch export failed for ${draft.imagePath}", error)
      } finally {
        onControlChange(null)
      }
      onStage("正在导出 ${index + 1}/${targets.size} · ${File(draft.imagePath).name}", (index + 1f) / targets.size)
    }
    return BatchOutcome(succeeded, failed)
  }
}
