/*
 * Saves the persona list, then makes the newly created persona active.
 */
package com.oblano.color.vm

import com.oblano.color.data.CompanionProfile
import com.oblano.color.data.CompanionStore

/** 保存新的女仆列表，并把新建的女仆设为当前。 */
internal suspend fun saveClonedPersona(model: AiViewModel, nextList: List<CompanionProfile>, created: CompanionProfile) {
    CompanionStore.saveProfiles(model.getApplication(), nextList)
    // Saved after the list so the active id names a stored profile.
    CompanionStore.saveActivePersonaId(model.getApplication(), created.id)
}
