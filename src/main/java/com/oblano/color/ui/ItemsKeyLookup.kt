/*
 * Turns a per-item key function into an index-based key lookup over items.
 */
package com.oblano.color.ui

private class ItemsKeyLookup<T>(
    private val key: (item: T) -> Any,
    private val items: List<T>,
) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any = key(items[index])
}
