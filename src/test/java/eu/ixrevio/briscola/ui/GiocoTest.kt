/*
 * Drives the real app through its screens as a player would, using the ProvaApp helpers. Startup
 * shows the levels and the model version, and an offline game runs to the end panel and archives a
 * valid log. A saved game resumes both at startup and from the menu. Leaving a game for a new one
 * records it as interrupted. The settings screen shows counters and statistics and closes back to
 * where it was opened. The saved-game file in the app's files folder is checked directly.
 */
package eu.ixrevio.briscola.ui

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import eu.ixrevio.briscola.ProvaApp
import eu.ixrevio.briscola.core.Json
import eu.ixrevio.briscola.core.LogPartita
import eu.ixrevio.briscola.gioco.Livello
import eu.ixrevio.briscola.gioco.Modalita
import eu.ixrevio.briscola.partitaGiocata
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Avvio, partita offline, ripresa, abbandono e impostazioni, usati dallo schermo. */
class GiocoTest : ProvaApp() {
    /**
     * Read through a getter, so it always uses the current test's application.
     */
    private val salvataggio get() = File(app.filesDir, "partita_in_corso.json")

    @Test
    fun avvio_mostraILivelliEIlModello() {
        avvia()
        listOf("Molto facile", "Facile", "Medio", "Difficile", "Estrema (solo online)", "Modello v1")
            .forEach { regola.onNodeWithText(it).assertExists() }
    }

    @Test
    fun partitaOffline_finoAlPannelloFinale() {
        avvia()
        scegliOnline(false)
        tocca("Molto facile")
        giocaFinoAllaFine()
        val t = vm().tavolo!!
        // By the end of the game, all 120 points of the deck have been taken.
        assertEquals(120, t.punti + t.puntiAvv)
        assertEquals(LogPartita.esitoDaPunti(t.punti), t.esitoPartita)
        assertTrue(presente(t.esitoPartita!!))
        assertTrue(presente("Tu: ${t.punti} · Avversario: ${t.puntiAvv}"))
        // Log archiviato e valido, riga nell'indice, salvataggio rimosso, invio accodato.
        attendi { app.archivio.inAttesa().size == 1 && !salvataggio.exists() }
        val log = Json.oggetto(Json.parse(app.archivio.inAttesa()[0].readText()))
        assertEquals(t.punti, LogPartita.valida(log).puntiTot1)
        assertEquals(1, app.archivio.statistiche().perModalita["offline"]!!.giocate)
        // Exactly one upload job is queued under the unique name invio_log.
        assertEquals(1, lavoriDiInvio().size)

        tocca("Gioca ancora")
        attendi { vm().tavolo?.fase != Fase.FINE }
        assertEquals(Livello.MOLTO_FACILE, vm().livello)
    }

    @Test
    fun ripresa_allAvvioEDalMenu() {
        // A file that does not parse as JSON must be removed at startup, and the menu must still
        // appear.
        salvataggio.writeText("{rotto")
        avvia()
        assertEquals(Schermata.MENU, vm().schermata)
        assertFalse(salvataggio.exists())

        scegliOnline(false)
        tocca("Molto facile")
        giocaMano()
        giocaMano()
        // The restart comes only once the save holds both hands, so the resumed table can be
        // compared with this one.
        attendi { app.salvataggio.carica()?.log?.mani?.size == 2 }
        val prima = vm().tavolo!!
        avvia()
        assertTrue(presente("Partita ripresa"))
        val dopo = vm().tavolo!!
        // Only the cards and the scores are compared, not the order of the hand.
        assertEquals(prima.mano.toSet(), dopo.mano.toSet())
        assertEquals(prima.punti to prima.puntiAvv, dopo.punti to dopo.puntiAvv)

        tocca("Menu")
        attendiTesto("Riprendi partita")
        tocca("Riprendi partita")
        attendi { vm().schermata == Schermata.GIOCO }
    }

    @Test
    fun abbandono_laPartitaVaTraLeInterrotte() {
        avvia()
        scegliOnline(false)
        tocca("Molto facile")
        giocaMano()
        // Starting another level from the menu while a game is open makes that game count as
        // interrupted, not as played.
        tocca("Menu")
        tocca("Facile")
        attendi { app.archivio.statistiche().totale.interrotte == 1 }
        assertEquals(0, app.archivio.statistiche().totale.giocate)
        tocca("⚙")
        attendiTesto("Partite interrotte (non contate): 1")
    }

    @Test
    fun impostazioni_statisticheEContatori_ChiudiTornaDaDoveSiEra() {
        app.archivio.salva(partitaGiocata(1).second, Modalita.ONLINE)
        app.archivio.salva(partitaGiocata(2).second, Modalita.OFFLINE)
        val c = app.archivio.statistiche().totale
        avvia()
        tocca("Impostazioni audio")
        attendiTesto("Impostazioni e statistiche")
        assertTrue(presente("In attesa di invio: 2"))
        // Totale e livello Medio: 2 partite, ognuna vale il 50%.
        val riga = "2 giocate · V ${c.vittorie} (${c.vittorie * 50}%) · P ${c.pareggi} (${c.pareggi * 50}%)"
        assertEquals(2, regola.onAllNodesWithText(riga, substring = true).fetchSemanticsNodes().size)
        // Online, Offline, e le stesse sotto il livello Medio.
        assertEquals(4, regola.onAllNodesWithText("1 giocate", substring = true).fetchSemanticsNodes().size)
        tocca("Chiudi")
        attendi { vm().schermata == Schermata.MENU }

        // Second half: settings opened during a game must close back to the game screen, not to
        // the menu.
        scegliOnline(false)
        tocca("Molto facile")
        attendiTesto("Mazzo")
        tocca("⚙")
        attendiTesto("Impostazioni e statistiche")
        tocca("Chiudi")
        attendi { vm().schermata == Schermata.GIOCO }
    }
}
