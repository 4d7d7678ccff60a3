package com.oblano.color.ui

import com.oblano.color.data.Draft

private class HomeDraftContentType(
    private val contentType: (Draft) -> Comparable<*>,
    private val items: List<Draft>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
