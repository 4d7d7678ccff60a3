package com.oblano.color

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.oblano.color.stubs.BackendStub
import java.io.File
import java.net.URL
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): plays the device's part. It installs the host, starts the backend
 * stub, starts MainActivity under Robolectric, lets it settle, prints the texts on screen (also
 * kept in target/screen.txt, since surefire files test output away) and writes a screenshot to
 * target/screenshot.png. Not a test of its own: surefire runs it only when named (-Dtest=Launcher).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class Launcher {
    private val compose = createAndroidComposeRule<MainActivity>()
    private lateinit var backend: BackendStub

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            TestHost.install()
            backend = BackendStub(URL(BuildConfig.SUPPORT_BACKEND_URL).port, File("stubs/server/backend-data.json")).start()
        }
        override fun after() = backend.stop()
    }).around(compose)

    @Test
    fun run() {
        compose.mainClock.advanceTimeBy(3_000)
        Thread.sleep(1_500)
        compose.waitForIdle()
        val texts = mutableListOf<String>()
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root ->
            fun walk(node: SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
                node.children.forEach(::walk)
            }
            walk(root)
        }
        val view = compose.activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        val png = File("target/screenshot.png")
        png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val report = "---- OblaNo on screen ----\n" + texts.joinToString("\n") + "\n---- screenshot: ${png.absolutePath} ----\n"
        File("target/screen.txt").writeText(report)
        print(report)
    }
}
