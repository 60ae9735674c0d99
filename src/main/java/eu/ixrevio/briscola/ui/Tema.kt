/*
 * Wraps composable content in a Material 3 light theme: green primary with white text on it, gold
 * secondary, and ColoriBriscola.pannello as both background and surface.
 */
package eu.ixrevio.briscola.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun TemaBriscola(content: @Composable () -> Unit) {
    // Color roles not set here keep the lightColorScheme defaults.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Color(0, 110, 50),
            onPrimary = Color.White,
            secondary = Color(190, 140, 0),
            background = ColoriBriscola.pannello,
            surface = ColoriBriscola.pannello,
        ),
        content = content,
    )
}
