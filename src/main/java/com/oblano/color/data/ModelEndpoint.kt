/*
 * Model endpoint settings, counted as configured only when all three fields are non-blank.
 */
package com.oblano.color.data

data class ModelEndpoint(
    val baseUrl: String = "",
    val apiKey: String = "",
    val model: String = "",
) {
    val isConfigured: Boolean
        get() = baseUrl.isNotBlank() && apiKey.isNotBlank() && model.isNotBlank()
}
