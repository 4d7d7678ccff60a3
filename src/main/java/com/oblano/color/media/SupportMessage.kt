/*
 * One entry of a support thread, built by SupportClient.parse from JSON.
 */
package com.oblano.color.media

data class SupportMessage(
    val id: Long,
    val role: String,
    val text: String,
    val createdAt: Long,
    val images: List<String> = emptyList()
)
