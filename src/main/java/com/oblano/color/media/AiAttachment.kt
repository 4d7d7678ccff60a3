/*
 * An attachment saved on disk, with isImage checking its MIME prefix.
 */
package com.oblano.color.media

data class AiAttachment(val path: String, val name: String, val mime: String) {
    val isImage: Boolean get() = mime.startsWith("image/")
}
