// The README's start: runs the app as a person would see it, on this machine. It starts the
// stubs/ stand-in API server on 127.0.0.1 with its seed data, points ApiClient at it, launches
// MainActivity under Robolectric (the Android host here), waits until the screen is idle, prints
// the texts on the screen, saves a screenshot and ends.
//   mvn -q -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
package uz.viloyat.muammolar.inspector

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import stubs.StubApiServer
import uz.viloyat.muammolar.inspector.network.ApiClient
import java.io.File
import java.nio.file.Paths

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val server = StubApiServer(Paths.get(System.getProperty("start.seed", "stubs/seed.json"))).start()
        ApiClient.baseUrl = server.baseUrl
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                compose.waitForIdle()
                val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                    .fetchSemanticsNodes()
                    .flatMap { it.config[SemanticsProperties.Text] }
                println("Screen texts (API at ${server.baseUrl}):")
                texts.forEach { println("  $it") }
                val shot = File("target/start-screen.png")
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                println("Screenshot: ${shot.absolutePath}")
            }
        } finally {
            server.stop()
        }
    }
}
