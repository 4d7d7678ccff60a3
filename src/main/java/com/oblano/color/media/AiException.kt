/*
 * An IOException subtype that carries a user-facing message and an optional cause.
 */
package com.oblano.color.media

import java.io.IOException

class AiException(message: String, cause: Throwable? = null) :
    IOException(message, cause)
