/*
 * Holds fixed RGB colours for the table, text and panels, and maps a game outcome string to its
 * colour.
 */
package eu.ixrevio.briscola.ui

import androidx.compose.ui.graphics.Color
import eu.ixrevio.briscola.core.LogPartita

/** Palette: tavolo verde; colore dell'esito per vittoria, sconfitta e pareggio. */
object ColoriBriscola {
    val tavolo = Color(0, 100, 40)
    val tavoloScuro = Color(0, 74, 30)
    val testo = Color(240, 240, 240)
    val pannello = Color(250, 250, 245)
    val testoPannello = Color(40, 40, 40)
    val vittoria = Color(30, 130, 50)
    val pareggio = Color(60, 60, 60)
    val sconfitta = Color(180, 40, 40)
    val avviso = Color(255, 214, 102)

    /**
     * Only the two outcome constants get their own colour; null or any other string falls back to
     * pareggio.
     */
    fun esito(e: String?) = when (e) {
        LogPartita.ESITO_VITTORIA -> vittoria
        LogPartita.ESITO_SCONFITTA -> sconfitta
        else -> pareggio
    }
}
