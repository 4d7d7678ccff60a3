package com.oblano.color

import android.content.ComponentName
import android.os.Environment
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import com.oblano.color.stubs.AndroidKeyStoreStandIn
import com.oblano.color.stubs.MediaStoreProvider
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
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

    /** [compose] with its host ComponentActivity known to the package manager (no manifest declares it). */
    fun hostingCompose(compose: ComposeContentTestRule): RuleChain = RuleChain.outerRule(object : TestWatcher() {
        override fun starting(description: Description) {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)
}
