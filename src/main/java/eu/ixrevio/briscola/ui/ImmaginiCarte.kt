/*
 * Maps a card to an asset file name and decodes that PNG the first time it is asked for, keeping
 * the bitmap in a map so later lookups skip the asset read.
 */
package eu.ixrevio.briscola.ui

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import eu.ixrevio.briscola.core.Carta

/**
 * Carica le immagini delle carte da assets/carte/ e le tiene in cache.
 * Le carte mancanti o illeggibili restituiscono null.
 */
class ImmaginiCarte(private val context: Context) {

    private val cache = HashMap<String, ImageBitmap?>()

    /**
     * Synchronized because getOrPut on a HashMap is not thread-safe; a failed load is cached as
     * null too, so the file is not tried again.
     */
    @Synchronized private fun carica(nome: String): ImageBitmap? =
        cache.getOrPut(nome) {
            try {
                context.assets.open("carte/$nome").use { input ->
                    BitmapFactory.decodeStream(input)?.asImageBitmap()
                }
            } catch (e: Exception) {
                null
            }
        }

    fun fronte(c: Carta): ImageBitmap? = carica(nomeFile(c))

    fun retro(): ImageBitmap? = carica("retro.png")

    companion object {
        private val VALORI = mapOf(1 to "asso", 3 to "tre", 8 to "fante",
                                   9 to "cavallo", 10 to "re")
        private val SEGNI = arrayOf("bastoni", "denari", "coppe", "spade")

        // Example: valore 3 with segno 1 gives tre_denari.png; a value with no name, such as 5,
        // uses its digits, giving 5_denari.png.
        fun nomeFile(c: Carta): String {
            val base = VALORI[c.valore] ?: c.valore.toString()
            return "${base}_${SEGNI[c.segno]}.png"
        }
    }
}
