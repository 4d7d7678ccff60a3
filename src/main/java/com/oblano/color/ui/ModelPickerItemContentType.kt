package com.oblano.color.ui

/** Maps a list index to the content type of the model at that index. */
class ModelPickerItemContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    /**
     * index must be a valid index into items; a null result is passed through unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
