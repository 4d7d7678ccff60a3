package com.oblano.color.vm

/** 持久化陪伴人格列表。 */
internal class UpdateProfileBlock(
    private val model: AiViewModel,
    private val nextList: List<com.oblano.color.data.CompanionProfile>
) {
    /**
     * Saves the whole nextList through CompanionStore. Model state is untouched here.
     */
    operator fun invoke() {
        com.oblano.color.data.CompanionStore.saveProfiles(model.getApplication(), nextList)
    }
}
