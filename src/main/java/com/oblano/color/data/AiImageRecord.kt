package com.oblano.color.data

import java.io.File

/**
 * Describes one saved image: its PNG file, prompt, creation time and pixel size.
 */
data class AiImageRecord(
    val file: File,
    val prompt: String,
    val createdAt: Long,
    val width: Int = 1,
    val height: Int = 1,
)
