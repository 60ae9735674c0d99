/*
 * Launches MainActivity under Robolectric with native graphics at 400x800 dp xhdpi and waits up to
 * 20 seconds for the menu's level heading. It then prints every text in the semantics tree and
 * writes a PNG of the window to target/avvio.png. Nothing is asserted beyond the wait, so the test
 * fails only if the menu never appears or the capture throws.
 */
package eu.ixrevio.briscola

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import eu.ixrevio.briscola.ui.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Avvio dell'app nell'host Robolectric (`mvn test -Dtest=Avvio`): MainActivity parte dal
 * manifest con BriscolaApp, si attende il menu, si stampano i testi a schermo e si salva la
 * schermata in target/avvio.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class Avvio {
    @get:Rule
    val regola = createAndroidComposeRule<MainActivity>()

    @Test
    fun avvia() {
        regola.waitUntil(20_000) {
            regola.onAllNodesWithText("Scegli il livello").fetchSemanticsNodes().isNotEmpty()
        }
        val radice = regola.onNode(androidx.compose.ui.test.isRoot()).fetchSemanticsNode()
        println("Testi a schermo:")
        testi(radice).forEach { println("  $it") }

        val vista = regola.activity.window.decorView
        // The bitmap takes the decor view's size, so drawing that view onto it captures the whole
        // window; the NATIVE graphics mode set on the class lets the drawing produce real pixels.
        val immagine = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
        vista.draw(Canvas(immagine))
        val file = File("target/avvio.png")
        file.outputStream().use { immagine.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Schermata: ${file.absolutePath}")
    }

    /**
     * Collects texts depth-first: the node's own text entries come first, then each child's texts
     * in order.
     */
    private fun testi(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            n.children.flatMap { testi(it) }
}
