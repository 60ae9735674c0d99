/*
 * Runs ClienteApi against a MockWebServer and checks that each failure reaches the caller as
 * ErroreRete with its own message. The four cases are a returned card that is not in the hand, a
 * 401, a 503, and a refused connection once the server has been shut down.
 */
package eu.ixrevio.briscola.rete

import eu.ixrevio.briscola.core.Carta
import eu.ixrevio.briscola.core.Partita
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ClienteApiTest {
    private fun messaggio(chiamata: () -> Unit) = assertThrows(ErroreRete::class.java) { chiamata() }.message

    @Test
    fun errori_cartaNonInMano_chiaveRifiutata_erroreServer_connessioneRifiutata() {
        val server = MockWebServer()
        val api = ClienteApi(server.url("/").toString().trimEnd('/'), "k")
        val stato = Partita(1).also { it.reset() }.stato(2)
        // Takes the lowest-id card missing from the hand in the state built by stato(2), so the
        // queued reply names a card the client must refuse.
        val fuori = (0 until 40).map { Carta.daId(it) }.first { it !in stato.mano }

        server.enqueue(MockResponse().setBody("""{"carta": [${fuori.valore}, ${fuori.segno}]}"""))
        assertEquals("il server ha restituito una carta non in mano: $fuori", messaggio { api.mossa(stato, 10) })
        server.enqueue(MockResponse().setResponseCode(401))
        assertEquals("chiave API rifiutata dal server (401)", messaggio { api.mossa(stato, 10) })
        server.enqueue(MockResponse().setResponseCode(503))
        assertEquals("errore del server (503)", messaggio { api.controllaVersione(1) })
        server.shutdown()
        assertEquals("connessione al server rifiutata", messaggio { api.caricaLog(emptyList(), "android", "d", "1.0.0") })
    }
}
