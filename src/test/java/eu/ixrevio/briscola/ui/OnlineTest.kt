package eu.ixrevio.briscola.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import eu.ixrevio.briscola.ProvaApp
import eu.ixrevio.briscola.core.Json
import eu.ixrevio.briscola.dati.GestoreModelli
import eu.ixrevio.briscola.gioco.Livello
import eu.ixrevio.briscola.gioco.Modalita
import eu.ixrevio.briscola.lavori.InvioLogWorker
import eu.ixrevio.briscola.partitaGiocata
import java.io.File
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test

/** Mosse online, Estrema, invio dei log, invio in background e aggiornamento del modello. */
class OnlineTest : ProvaApp() {
    @get:Rule
    val server = MockWebServer()

    private var rispostaUpload = """{"stored": [], "duplicates": [], "rejected": []}"""
    private val modelloV2 = File("src/main/assets/modello_base.json").readText()
        .replace("\"versione\": 1", "\"versione\": 2").toByteArray()
    private val percorsi = mutableListOf<String>()

    @Before
    fun puntaAlServer() {
        System.setProperty("briscola.server", server.url("/").toString().trimEnd('/'))
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val percorso = request.path!!.substringBefore('?').replace(Regex("/+"), "/")
                synchronized(percorsi) { percorsi.add(percorso) }
                return when (percorso) {
                    "/inference/health" -> MockResponse()
                    "/inference/v1/move" -> {
                        val mano = Json.lista(Json.oggetto(Json.parse(request.body.readUtf8()))["mano"])
                        MockResponse().setBody(Json.scrivi(mapOf("carta" to mano.last(), "model_version" to 7)))
                    }
                    "/telemetry/upload_logs.php" -> MockResponse().setBody(rispostaUpload)
                    "/telemetry/check_version.php" -> {
                        val corrente = request.requestUrl!!.queryParameter("current")!!.toInt()
                        MockResponse().setBody(Json.scrivi(mapOf(
                            "latest_version" to 2, "current_version" to corrente, "update_available" to (corrente < 2),
                            "sha256" to GestoreModelli.sha256(modelloV2), "size" to modelloV2.size,
                        )))
                    }
                    "/telemetry/download_weights.php" -> MockResponse().setBody(String(modelloV2))
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
    }

    @After
    fun dimenticaIlServer() {
        System.clearProperty("briscola.server")
    }

    @Test
    fun partitaOnline_mosseDalServer_sulTelefonoSeIlServerCade() {
        avvia()
        scegliOnline(true)
        tocca("Molto facile")
        giocaMano()
        giocaMano()
        attendi { app.salvataggio.carica()?.log?.dati?.get("pesi") == "v7" }
        assertTrue("/inference/v1/move" in percorsi)

        // Nessuna mossa in corso quando il server cade.
        attendi { vm().tavolo?.fase == Fase.TURNO_UMANO }
        server.shutdown()
        // L'avversario muove ancora in questa mano se apre l'umano, altrimenti nella prossima.
        val avviso = "Server non disponibile (connessione al server rifiutata)"
        giocaMano()
        if (!presente(avviso)) giocaMano()
        attendiTesto(avviso)
    }

    @Test
    fun estrema_soloOnline_eSoloConIlServerRaggiungibile() {
        avvia()
        scegliOnline(false)
        regola.onNodeWithText("Estrema (solo online)").assertIsNotEnabled()
        scegliOnline(true)
        tocca("Estrema (solo online)")
        attendi { vm().schermata == Schermata.GIOCO }
        assertEquals(Livello.ESTREMA, vm().livello)
        assertEquals("/inference/health", percorsi.first())

        tocca("Menu")
        server.shutdown()
        tocca("Estrema (solo online)")
        attendiTesto("Server di calcolo non raggiungibile")
        assertEquals(Schermata.MENU, vm().schermata)
    }

    @Test
    fun inviaOra_spostaIFileSecondoLaRisposta_eSeFallisceAccodaIlLavoro() {
        repeat(4) { app.archivio.salva(partitaGiocata(it.toLong()).second, Modalita.OFFLINE) }
        val (a, b, c, d) = app.archivio.inAttesa().map { it.name }
        rispostaUpload = """{"stored": ["$a"], "duplicates": ["$b"], "rejected": [{"name": "$c", "error": "no"}]}"""
        avvia()
        tocca("Impostazioni audio")
        tocca("Invia le partite in attesa")
        attendiTesto("Inviati 2 log (1 rifiutati dal server)")
        listOf("Inviati: 2", "In attesa di invio: 1", "Rifiutati dal server: 1").forEach { assertTrue(it, presente(it)) }
        assertEquals(setOf(a, b), app.archivio.sent.list()!!.toSet())
        assertEquals(listOf(c), app.archivio.rejected.list()!!.toList())
        assertEquals(listOf(d), app.archivio.inAttesa().map { it.name })

        server.shutdown()
        tocca("Invia le partite in attesa")
        attendiTesto("Invio non riuscito: connessione al server rifiutata")
        assertEquals(1, lavoriDiInvio().size)
    }

    @Test
    fun invioInBackground_ilLavoroAccodatoInviaIPendenti() {
        app.archivio.salva(partitaGiocata(1).second, Modalita.OFFLINE)
        rispostaUpload = """{"stored": ["${app.archivio.inAttesa()[0].name}"]}"""
        InvioLogWorker.accoda(app)
        val lavoro = lavoriDiInvio().single().id
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(lavoro)
        attendi { WorkManager.getInstance(app).getWorkInfoById(lavoro).get()!!.state == WorkInfo.State.SUCCEEDED }
        assertEquals(1, app.archivio.numeroInviati())
        assertEquals(0, app.archivio.inAttesa().size)
    }

    @Test
    fun aggiornamentoModello_scaricaVerificaEAttiva_eSeSiRompeTornaAlBase() {
        avvia()
        tocca("Impostazioni audio")
        tocca("Controlla aggiornamenti del modello")
        attendiTesto("È disponibile il modello v2")
        tocca("Aggiorna")
        attendiTesto("Modello v2 installato e attivo")
        assertArrayEquals(modelloV2, File(app.filesDir, "models/model_v2.json").readBytes())
        tocca("Controlla aggiornamenti del modello")
        attendiTesto("Il modello v2 è già il più recente")
        tocca("Chiudi")
        attendiTesto("Modello v2")

        scegliOnline(false)
        tocca("Molto facile")
        attendi { app.salvataggio.carica()?.log?.dati?.get("pesi") == "v2" }

        File(app.filesDir, "models/model_v2.json").writeText("{}")
        avvia()
        assertEquals(1, vm().versioneModello)
        assertEquals(1, app.preferenze.versioneModello)
    }
}
