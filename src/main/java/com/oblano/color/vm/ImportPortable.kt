package com.oblano.color.vm

import android.app.Application

import com.oblano.color.data.PortableMergeResult
import com.oblano.color.data.PortablePreferences
import com.oblano.color.data.PortableStore

/**
 * Import portable data and return the merge result plus the store's snapshot afterwards.
 */
suspend fun EditorViewModel.importPortable(incoming: PortablePreferences, replacePreference: Boolean): Pair<PortableMergeResult, PortablePreferences> {
    // A new store for each call; the snapshot is taken after import, so it includes the merged
    // data.
    val store = PortableStore(getApplication<Application>())
    return store.import(incoming, replacePreference) to store.snapshot()
}
