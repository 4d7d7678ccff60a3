/*
 * Builds a pending style from reference photos. Each URI is decoded to a small sample, and the
 * readable samples are analyzed together and grouped by scene. An inspector then reviews the
 * samples for duplicates and mixed scenes. Both results feed a StyleProfile with adjusted
 * confidence, which is returned together with the review.
 */
package com.oblano.color.vm

import android.graphics.Bitmap
import android.net.Uri
import com.oblano.color.engine.ReferenceInspector
import com.oblano.color.engine.StyleAnalyzer
import com.oblano.color.model.StyleAnalysis
import com.oblano.color.model.StyleProfile
import java.util.concurrent.CancellationException

internal class PendingStyleBuilder(
    private val uris: List<Uri>,
    private val model: EditorViewModel,
    private val styleName: String
) {
    suspend operator fun invoke(): PendingStyleCreation {
        val references = mutableListOf<Bitmap>()
        val usedSourceNumbers = mutableListOf<Int>()
        val unreadableSourceNumbers = mutableListOf<Int>()
        try {
            // Source numbers are 1-based positions in uris, and each goes into either the used
            // list or the unreadable list.
            uris.forEachIndexed { index, uri ->
                val sourceNumber = index + 1
                try {
                    references += model.images.decodePreview(uri, EditorViewModel.STYLE_SAMPLE_DIMENSION)
                    usedSourceNumbers += sourceNumber
                } catch (e: Exception) {
                    // Cancellation is rethrown rather than counted as an unreadable photo, so
                    // cancelling stops the loop.
                    if (e is CancellationException) throw e
                    unreadableSourceNumbers += sourceNumber
                }
            }
            // Fails only when every photo was unreadable; partial failures carry on with the
            // readable samples.
            if (references.isEmpty()) error("无法读取所选照片")
            val groupedAnalysis = StyleAnalyzer.analyzeGrouped(references)
            val analysis = groupedAnalysis.combined
            val review = ReferenceInspector.inspect(
                references,
                usedSourceNumbers,
                unreadableSourceNumbers,
                analysis.sceneCounts.mapKeys { it.key.name }
            )
            // Duplicates and mixed scenes lower the confidence of the analysis.
            val confidence = (
                analysis.confidence *
                    (1f - (review.duplicates.size * 0.5f / references.size)) -
                    if (review.mixedScenes) 0.15f else 0f
                ).coerceIn(0f, 1f)
            // The stored confidence is the clamped value above: a 0.8 base with 2 duplicates among
            // 4 samples gives 0.8 × (1 − 2·0.5/4) = 0.6, and mixed scenes lower it to 0.45.
            return PendingStyleCreation(
                StyleProfile(
                    id = model.styleStore.newId(),
                    name = styleName,
                    createdAt = System.currentTimeMillis(),
                    sampleCount = references.size,
                    swatch = analysis.swatch,
                    description = analysis.description,
                    params = analysis.params,
                    analysis = StyleAnalysis(
                        confidence = confidence,
                        sceneCounts = review.scenes,
                        suggestedStrength = review.suggestedStrength(confidence),
                        warnings = review.warnings,
                        groups = groupedAnalysis.groups.map {
                            StyleAnalysis.SceneGroupInfo(it.scene.name, it.count, it.description)
                        },
                        dominantScene = groupedAnalysis.dominant?.name
                    )
                ),
                review
            )
        } finally {
            // Runs on success and failure alike, so every decoded sample is recycled before the
            // call ends.
            references.forEach { it.recycle() }
        }
    }
}
