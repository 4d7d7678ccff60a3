/*
 * Writes the full profile list to CompanionStore using the view model's application context.
 * Callers run it on the IO dispatcher.
 */
package com.oblano.color.vm

import com.oblano.color.data.CompanionProfile
import com.oblano.color.data.CompanionStore

/** 持久化陪伴人格列表。 */
internal class ProfileListSaver(
    private val model: AiViewModel,
    private val nextList: List<CompanionProfile>
) {
    operator fun invoke() {
        CompanionStore.saveProfiles(model.getApplication(), nextList)
    }
}
