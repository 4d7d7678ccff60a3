package com.oblano.color

import android.os.Environment
import android.provider.MediaStore
import com.oblano.color.stubs.AndroidKeyStoreStandIn
import com.oblano.color.stubs.MediaStoreProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowStatFs

/** The device parts the Robolectric host lacks: the gallery's MediaStore, free storage space and the key store. */
object TestHost {
    fun install() {
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        // 1 GiB free on shared storage and in the app's files.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144)
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().filesDir, 262144, 262144, 262144)
        AndroidKeyStoreStandIn.install()
    }
}
