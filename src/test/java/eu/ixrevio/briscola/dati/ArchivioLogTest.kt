/*
 * Tests ArchivioLog in a temporary folder, with a local MockWebServer as the server. One test
 * checks that statistics count an outcome only for complete games. It also checks that a game
 * closed as interrupted counts as interrupted, even if its log claims a win. The other test checks
 * that sending goes in batches of 20 and that a failed batch stays pending.
 */
package eu.ixrevio.briscola.dati

import eu.ixrevio.briscola.gioco.Modalita
import eu.ixrevio.briscola.partitaGiocata
import eu.ixrevio.briscola.rete.ClienteApi
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ArchivioLogTest {
    @get:Rule
    val cartella = TemporaryFolder()

    @get:Rule
    val server = MockWebServer()

    @Test
    fun statistiche_lEsitoContaSoloPerLePartiteComplete() {
        val archivio = ArchivioLog(cartella.root)
        val completa = partitaGiocata(1).second
        archivio.salva(completa, Modalita.OFFLINE)
        val (p, interrotta) = partitaGiocata(2, mani = 5)
        interrotta.chiudi(p, false, 30.0)
        // The win is written after chiudi, so the expected total below adds null for this game:
        // its outcome must not be counted.
        interrotta.dati["esito"] = "Hai vinto!"
        archivio.salva(interrotta, Modalita.OFFLINE)

        val s = archivio.statistiche()
        assertEquals(Conteggio().piu(completa.dati["esito"] as String).piu(null), s.totale)
        assertEquals(1, s.perLivelloModalita["Medio|offline"]!!.interrotte)
    }

    @Test
    fun inviaTutti_aLottiDi20_unErroreLasciaInAttesaIlResto() {
        val archivio = ArchivioLog(cartella.root)
        repeat(21) { archivio.salva(partitaGiocata(it.toLong()).second, Modalita.ONLINE) }
        val primi = archivio.inAttesa().take(20).joinToString(",") { "\"${it.name}\"" }
        server.enqueue(MockResponse().setBody("""{"stored": [$primi], "duplicates": [], "rejected": []}"""))
        // The 21 pending logs need two batches. The first reply lists the first 20 file names as
        // stored; the second reply is a 500. So 20 logs end up sent, one stays pending, and the
        // result carries the server error message.
        server.enqueue(MockResponse().setResponseCode(500))

        val esito = archivio.inviaTutti(ClienteApi(server.url("/").toString().trimEnd('/'), "k"), "d", "1.0.0")
        assertEquals(EsitoInvio(20, 0, 1, "errore del server (500)"), esito)
        assertEquals(20, archivio.numeroInviati())
        assertEquals(1, archivio.inAttesa().size)
    }
}
