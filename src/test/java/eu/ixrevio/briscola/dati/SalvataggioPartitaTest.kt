/*
 * Checks two cases of SalvataggioPartita.carica. A saved game that is already finished loads as
 * null, but its file stays. A file that parses but does not hold a usable game also loads as null,
 * and the file is deleted.
 */
package eu.ixrevio.briscola.dati

import eu.ixrevio.briscola.gioco.Livello
import eu.ixrevio.briscola.gioco.Modalita
import eu.ixrevio.briscola.partitaGiocata
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class SalvataggioPartitaTest {
    @get:Rule
    val cartella = TemporaryFolder()

    @Test
    fun carica_partitaFinitaTieneIlFile_fileRottoSiCancella() {
        val salvataggio = SalvataggioPartita(cartella.root)
        val file = File(cartella.root, "partita_in_corso.json")
        salvataggio.salva(partitaGiocata(3).second, Livello.MEDIO, Modalita.OFFLINE, 10.0)
        assertNull(salvataggio.carica())
        assertTrue(file.exists())

        // The log here holds only a version key, with no deal and no hands.
        file.writeText("""{"versione": 1, "livello": "MEDIO", "log": {"versione_log": 1}}""")
        assertNull(salvataggio.carica())
        assertFalse(file.exists())
    }
}
