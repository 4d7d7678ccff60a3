/*
 * Content-type function that returns null for every item it receives.
 */
package com.oblano.color.ui

private object PresetShelfNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
