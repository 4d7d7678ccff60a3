/*
 * Builds a new PortableStore from the application, takes a snapshot of it, and encodes only its
 * styles and retouch settings into bytes.
 */
package com.oblano.color.vm

import android.app.Application

import com.oblano.color.data.PortableData
import com.oblano.color.data.PortableStore

internal fun encodePortableData(model: EditorViewModel): ByteArray =
    PortableStore(model.getApplication<Application>()).snapshot().let { preferences ->
        PortableData.encode(preferences.styles, preferences.retouch)
    }
