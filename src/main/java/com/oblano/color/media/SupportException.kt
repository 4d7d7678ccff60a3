/*
 * IOException subtype holding user-facing support errors, with an optional cause.
 */
package com.oblano.color.media

import java.io.IOException

class SupportException(message: String, cause: Throwable? = null) : IOException(message, cause)
