/*
 * A single shared callback that ignores its argument and always returns null.
 */
package com.oblano.color.ui

private object ItemsNullContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Nothing? = null
}
