/*
 * Checks LogPartita.valida against the serialized log of a played game. The untouched log must
 * replay to a finished game with the same totals, and each of two tampered copies must be rejected
 * with IllegalArgumentException.
 */
package eu.ixrevio.briscola.core

import eu.ixrevio.briscola.partitaGiocata
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class LogPartitaTest {
    @Suppress("UNCHECKED_CAST")
    private fun primaMano(dati: Map<String, Any>) = Json.lista(dati["mani"])[0] as MutableMap<String, Any?>

    @Test
    fun valida_accettaIlLogGiocato_rifiutaCartaCambiataEPunteggioSbagliato() {
        val (p, log) = partitaGiocata(5)
        val testo = log.serializza()
        val rigiocata = LogPartita.valida(Json.oggetto(Json.parse(testo)))
        assertTrue(rigiocata.finita())
        assertEquals(p.puntiTot1 to p.puntiTot2, rigiocata.puntiTot1 to rigiocata.puntiTot2)

        // Each tampered copy is parsed afresh from the text, so the copies share no maps with each
        // other.
        val cartaCambiata = Json.oggetto(Json.parse(testo))
        // Puts the first card of the logged deck in place of the card recorded for the first hand.
        primaMano(cartaCambiata)["carta"] = Json.lista(cartaCambiata["mazzo"])[0]
        assertThrows(IllegalArgumentException::class.java) { LogPartita.valida(cartaCambiata) }

        val puntiSbagliati = Json.oggetto(Json.parse(testo))
        // Raising the first hand's points by one must give the exact message that names hand 0.
        primaMano(puntiSbagliati)["punti_mano"] = Json.intero(primaMano(puntiSbagliati)["punti_mano"]) + 1
        val e = assertThrows(IllegalArgumentException::class.java) { LogPartita.valida(puntiSbagliati) }
        assertEquals("mano 0: punti_mano incoerente", e.message)
    }
}
