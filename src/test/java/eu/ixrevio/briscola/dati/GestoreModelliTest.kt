/*
 * Checks that GestoreModelli.installa refuses three models: one with a wrong SHA-256, one declared
 * as version 3 whose content says 2, and one holding 1e39, which does not fit in a float. After
 * each refusal, active version 1 stays and no version-2 file is written. Then a correct version 2
 * installs and becomes the active one.
 */
package eu.ixrevio.briscola.dati

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class GestoreModelliTest {
    @get:Rule
    val cartella = TemporaryFolder()

    @Test
    fun installa_rifiutaShaVersioneEValoriNonFiniti_eLasciaLaVersioneAttiva() {
        val base = File("src/main/assets/modello_base.json").readText()
        var attiva = 1
        // The active version lives in a local variable reached through the read and write lambdas,
        // so the test sees every change installa makes.
        val modelli = GestoreModelli(cartella.root, { base }, { attiva }, { attiva = it })
        val v2 = base.replace("\"versione\": 1", "\"versione\": 2")
        val infinito = v2.replace("-1", "1e39").toByteArray()

        for (rifiuto in listOf<() -> Unit>(
            { modelli.installa(v2.toByteArray(), 2, "0".repeat(64)) },
            { modelli.installa(v2.toByteArray(), 3, null) },
            { modelli.installa(infinito, 2, GestoreModelli.sha256(infinito)) },
        )) {
            assertThrows(IllegalArgumentException::class.java) { rifiuto() }
            assertEquals(1, attiva)
            assertFalse(modelli.fileVersione(2).exists())
        }
        assertEquals(2, modelli.installa(v2.toByteArray(), 2, GestoreModelli.sha256(v2.toByteArray())).versione)
        assertEquals(2, attiva)
    }
}
