package com.oblano.color.ui

import com.oblano.color.data.Draft

private class HomeDraftKey(
    private val key: (Draft) -> Comparable<*>,
    private val items: List<Draft>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return key(items[p1])
    }
}
