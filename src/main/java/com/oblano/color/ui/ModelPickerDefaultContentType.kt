package com.oblano.color.ui

/** Default contentType: every item reports null, so all items share one
 *  content type. */
object ModelPickerDefaultContentType : (Any?) -> Any? {
    /**
     * Overriding with a Nothing? return is allowed, and the result is always null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
