/*
 * Turns a per-item contentType function into an index-based lookup over a fixed list, so an index
 * outside items throws.
 */
package com.oblano.color.ui

private class ItemsContentTypeLookup<T>(
    private val contentType: (item: T) -> Any?,
    private val items: List<T>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
