/*
 * Persists the given profile list, then the view model's current activePersonaId, to
 * CompanionStore through the application context.
 */
package com.oblano.color.vm

import android.app.Application
import com.oblano.color.data.CompanionProfile
import com.oblano.color.data.CompanionStore

internal fun AiViewModel.saveCustomPersonaState(nextList: List<CompanionProfile>) {
    CompanionStore.saveProfiles(getApplication<Application>(), nextList)
    CompanionStore.saveActivePersonaId(getApplication<Application>(), activePersonaId)
}
