package com.oblano.color.ui

import com.oblano.color.data.Draft

private class HomeDraftKey(
    private val key: (Draft) -> Comparable<*>,
    private val items: List<Draft>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
