/*
 * Delegates to the draft storage's clear call and returns nothing.
 */
package com.oblano.color.vm

suspend fun EditorViewModel.clearDrafts() { draftStorage.clear() }
