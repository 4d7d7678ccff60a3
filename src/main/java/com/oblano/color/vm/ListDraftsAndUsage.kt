/*
 * Pairs the drafts list with draft storage usage, listing the drafts first.
 */
package com.oblano.color.vm

import com.oblano.color.data.Draft
import com.oblano.color.data.DraftStorageUsage

suspend fun EditorViewModel.listDraftsAndUsage(): Pair<List<Draft>, DraftStorageUsage> =
    drafts.list() to draftStorage.usage()
