package com.oblano.color.ui

/** Maps a list index to the key of the model at that index. */
class ModelPickerItemKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    /**
     * index must be a valid index into items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
