package eu.ixrevio.briscola.ui

import android.app.Application
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import eu.ixrevio.briscola.BriscolaApp
import eu.ixrevio.briscola.core.Carta
import eu.ixrevio.briscola.core.Carte
import eu.ixrevio.briscola.core.LogPartita
import eu.ixrevio.briscola.core.Modello
import eu.ixrevio.briscola.core.Partita
import eu.ixrevio.briscola.dati.Statistiche
import eu.ixrevio.briscola.gioco.AgenteIA
import eu.ixrevio.briscola.gioco.AgenteLocale
import eu.ixrevio.briscola.gioco.AgenteOnline
import eu.ixrevio.briscola.gioco.Livello
import eu.ixrevio.briscola.gioco.Modalita
import eu.ixrevio.briscola.lavori.InvioLogWorker
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ViewModel della partita. Tiene lo stato tra i cambi di configurazione e all'avvio
 * riprende la partita salvata, se c'è. Estende `AndroidViewModel` perché ha bisogno del
 * `Context` per `BriscolaApp.da(...)`.
 *
 * La tavola non aggiorna il modello un campo alla volta: `aggiornaTavolo(...)` lo
 * sostituisce per intero, così un cambio di fase è uno stato solo.
 */
class GiocoViewModel(application: Application) : AndroidViewModel(application) {

    private val app = BriscolaApp.da(application)

    // ── Stato osservato dalla UI ───────────────────────────────────────────────────

    var schermata by mutableStateOf(Schermata.CARICAMENTO)
        private set
    var tavolo by mutableStateOf<StatoTavolo?>(null)
        private set
    var avviso by mutableStateOf<String?>(null)
        private set
    var online by mutableStateOf(true)
        private set
    var livello by mutableStateOf<Livello?>(null)
        private set
    var modalitaPartita by mutableStateOf(Modalita.OFFLINE)
        private set

    /** Versione dei pesi attivi. */
    var versioneModello by mutableStateOf(app.preferenze.versioneModello)
        private set

    /** Stato della schermata "Impostazioni". */
    var impostazioni by mutableStateOf(StatoImpostazioni())
        private set

    /** `true` mentre un livello solo online sta verificando che il server sia raggiungibile. */
    var verificaEstrema by mutableStateOf(false)
        private set

    /**
     * A finished game still held for the end screen does not count as in progress.
     */
    val partitaInCorso: Boolean get() = partita != null && tavolo?.fase != Fase.FINE

    /** Lavoro in corso del turno avversario o della risoluzione della mano. */
    private var lavoro: Job? = null

    // ── Stato non osservato ────────────────────────────────────────────────────────

    private lateinit var modello: Deferred<Modello>
    private var partita: Partita? = null
    private var agente: AgenteIA? = null
    private var log: LogPartita? = null
    private var inizioPartita = 0L
    private var durataPrecedente = 0.0
    private var inizioTurnoUmano: Long? = null
    private var tempoUmano: Double? = null
    private var tempoAvv: Double? = null
    private var cartaUmano: Carta? = null
    private var cartaAvv: Carta? = null
    private var schermataPrecedente = Schermata.MENU

    /** Un solo thread di I/O: le scritture su disco avvengono in ordine. */
    private val disco: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1)

    companion object {
        const val ATTESA_AVV_MS = 600L
        const val ATTESA_RISOLVI_MS = 1200L
    }

    init {
        // A saved choice wins; with none, the current network state decides.
        online = app.preferenze.online ?: app.reteDisponibile()
        modello = viewModelScope.async(Dispatchers.IO) { app.modelli.caricaAttivo() }
        viewModelScope.launch {
            val m = modello.await()
            versioneModello = m.versione
            val salvata = withContext(Dispatchers.IO) { app.salvataggio.carica() }
            if (salvata != null) {
                partita = salvata.partita
                log = salvata.log
                livello = salvata.livello
                modalitaPartita = salvata.modalita
                durataPrecedente = salvata.durataPrecedente
                // Time restarts from the moment of resuming; earlier sessions are carried in
                // durataPrecedente.
                inizioPartita = SystemClock.elapsedRealtime()
                // The agent is rebuilt from the saved level and mode, not from the current Online
                // choice.
                agente = creaAgente(salvata.livello, salvata.modalita, m)
                schermata = Schermata.GIOCO
                avviso = "Partita ripresa"
                // A save is written after every full hand, so the game always resumes at the start
                // of a hand with no cards on the table.
                iniziaMano()
            } else {
                schermata = Schermata.MENU
            }
        }
    }

    // ── Avvio e ripresa ────────────────────────────────────────────────────────────

    /** Imposta la modalità Online e la ricorda nelle preferenze. */
    fun impostaOnline(valore: Boolean) {
        online = valore
        app.preferenze.online = valore
    }

    fun reteDisponibile(): Boolean = app.reteDisponibile()

    fun scegliLivello(l: Livello) {
        when {
            // Livello giocabile anche offline: si usa la modalità scelta.
            !l.soloOnline -> nuovaPartita(l, if (online) Modalita.ONLINE else Modalita.OFFLINE)
            // Livello solo online: prima si verifica che il server di calcolo risponda.
            online && app.reteDisponibile() -> {
                verificaEstrema = true
                viewModelScope.launch {
                    val ok = withContext(Dispatchers.IO) {
                        app.api.inferenzaDisponibile()
                    }
                    verificaEstrema = false
                    if (ok) {
                        nuovaPartita(l, Modalita.ONLINE)
                    } else {
                        avviso = "Server di calcolo non raggiungibile: il livello ${l.nome} " +
                            "non è disponibile ora"
                    }
                }
            }
            else -> avviso = "Il livello ${l.nome} è disponibile solo online: " +
                "attiva la modalità Online e la connessione"
        }
    }

    fun riprendi() {
        if (partita != null) schermata = Schermata.GIOCO
    }

    fun mostraMenu() { schermata = Schermata.MENU }

    fun chiudiAvviso() { avviso = null }

    // ── Partita ────────────────────────────────────────────────────────────────────

    private fun nuovaPartita(l: Livello, modalita: Modalita) {
        // The pending turn or resolve job is cancelled before the old game is closed, so it cannot
        // play on a game that is being archived.
        lavoro?.cancel()
        // Runs before the launch, while log and partita still point to the old game.
        salvaSeInCorso()
        viewModelScope.launch {
            val m = modello.await()
            val p = Partita().also { it.reset() }
            partita = p
            livello = l
            modalitaPartita = modalita
            // Senza n_det del livello, offline si registra quello dell'agente locale.
            val nDet = l.nDet ?: if (modalita == Modalita.OFFLINE) l.nDetLocale else null
            log = LogPartita.nuovo(p, l.nome, nDet, "v${m.versione}")

            agente = creaAgente(l, modalita, m)
            inizioPartita = SystemClock.elapsedRealtime()
            durataPrecedente = 0.0
            inizioTurnoUmano = null
            avviso = null
            schermata = Schermata.GIOCO
            salvaStato()
            iniziaMano()
        }
    }

    /** Online l'agente remoto avvolge quello locale. */
    private fun creaAgente(l: Livello, modalita: Modalita, m: Modello): AgenteIA {
        val locale = AgenteLocale(m, l.nDetLocale)
        return if (modalita == Modalita.ONLINE) AgenteOnline(app.api, l, locale) else locale
    }

    /** Ricostruisce la tavola da `partita` + `cartaUmano` + `cartaAvv`. */
    private fun aggiornaTavolo(fase: Fase, messaggio: String, esito: String? = null) {
        val p = partita ?: return
        tavolo = StatoTavolo(
            fase,
            // La carta già giocata dall'umano non è più in mano.
            p.carte1.filterNot { it == cartaUmano },
            p.carte2.count { it != cartaAvv },
            cartaUmano,
            cartaAvv,
            p.briscolaCarta,
            p.ultimaMano == 0,
            p.carteNelMazzo,
            p.puntiTot1,
            p.puntiTot2,
            messaggio,
            esito,
        )
    }

    private fun iniziaMano() {
        val p = partita ?: return
        tempoUmano = null
        tempoAvv = null
        cartaUmano = null
        cartaAvv = null
        if (p.giocaPrima == 1) turnoUmano() else turnoAvv()
    }

    private fun turnoUmano() {
        inizioTurnoUmano = SystemClock.elapsedRealtime()
        aggiornaTavolo(Fase.TURNO_UMANO, "Tocca a te")
    }

    /** Gioca la carta scelta dall'umano, solo nel suo turno e se è nella sua mano. */
    fun giocaCarta(carta: Carta) {
        val s = tavolo ?: return
        if (s.fase != Fase.TURNO_UMANO || carta !in s.mano) return
        cartaUmano = carta
        inizioTurnoUmano?.let {
            // Seconds with a fractional part, e.g. 2350 ms becomes 2.35.
            tempoUmano = (SystemClock.elapsedRealtime() - it) / 1000.0
        }
        inizioTurnoUmano = null
        // If the opponent led, its card is already on the table and the hand can be resolved;
        // otherwise the opponent now answers the human card.
        if (cartaAvv == null) turnoAvv() else risolvi()
    }

    private fun turnoAvv() {
        val p = partita ?: return
        val agente = this.agente ?: return
        val gioco = p.stato(2, cartaUmano)
        aggiornaTavolo(Fase.TURNO_AVV, "L'avversario sta pensando...")
        lavoro = viewModelScope.launch {
            val t0 = SystemClock.elapsedRealtime()
            val scelta = withContext(Dispatchers.Default) { agente.scegli(gioco) }
            // Tempo reale di calcolo, registrato nel log.
            val secondi = (SystemClock.elapsedRealtime() - t0) / 1000.0
            // Offline si attende almeno ATTESA_AVV_MS dall'inizio del turno; l'attesa
            // non entra nel tempo registrato.
            if (modalitaPartita == Modalita.OFFLINE) {
                // Example: if the agent took 150 ms, the wait is 450 ms more; if it took 700 ms,
                // resto is negative and there is no delay.
                val resto = ATTESA_AVV_MS - (SystemClock.elapsedRealtime() - t0)
                if (resto > 0) delay(resto)
            }
            // Partita abbandonata (o ripartita) mentre si pensava: non si tocca più nulla.
            if (partita !== p) return@launch
            tempoAvv = secondi
            if (scelta.avviso != null) avviso = scelta.avviso
            if (scelta.remota) {
                // Scelta fatta dal server: nel log vanno i pesi effettivamente usati.
                log?.aggiornaIntestazione("pesi", "v${scelta.versioneModello}")
                if (livello == Livello.ESTREMA) {
                    log?.aggiornaIntestazione("n_det", scelta.nDet)
                }
            } else if (livello == Livello.ESTREMA && log?.dati?.get("n_det") == null) {
                // Scelta locale: n_det si scrive solo se non è ancora registrato.
                log?.aggiornaIntestazione("n_det", scelta.nDet)
            }
            cartaAvv = scelta.carta
            // Mirror of giocaCarta: if the opponent led, the human still has to play; otherwise
            // both cards are down.
            if (cartaUmano == null) turnoUmano() else risolvi()
        }
    }

    /** Mostra chi prende, poi dopo una pausa registra la mano e passa alla successiva. */
    private fun risolvi() {
        val p = partita ?: return
        val u = cartaUmano ?: return
        val a = cartaAvv ?: return
        // cartaVincente takes the leading card first; its second element tells which of the two
        // won, so the test is flipped when the opponent led.
        val avanti = if (p.giocaPrima == 1) Carte.cartaVincente(u, a, p.briscola).second == 1
            else Carte.cartaVincente(a, u, p.briscola).second == 2
        val punti = u.punti + a.punti
        aggiornaTavolo(Fase.RISOLVI,
            if (avanti) "Hai preso (+$punti)" else "Prende l'avversario")
        lavoro = viewModelScope.launch {
            delay(ATTESA_RISOLVI_MS)
            // The pause runs after the table was drawn; if the game was replaced meanwhile, the
            // cards are not played on the old Partita and nothing is logged.
            if (partita !== p) return@launch
            val mano = p.giocaCarte(u, a)
            log?.aggiungiMano(mano, tempoUmano, tempoAvv)
            cartaUmano = null
            cartaAvv = null
            if (p.finita()) {
                val esito = LogPartita.esitoDaPunti(p.puntiTot1)
                salvaLog(completa = true)
                aggiornaTavolo(Fase.FINE, "", esito)
            } else {
                salvaStato()
                iniziaMano()
            }
        }
    }

    // ── Salvataggio ────────────────────────────────────────────────────────────────

    /** Secondi giocati contando le sessioni precedenti della stessa partita. */
    private fun durata(): Double =
        durataPrecedente + (SystemClock.elapsedRealtime() - inizioPartita) / 1000.0

    /** Copia il log e lo salva su disco, fuori dal main thread, con livello, modalità e durata. */
    private fun salvaStato() {
        val l = log ?: return
        val lv = livello ?: return
        // The copy is built on the main thread before switching to the disk dispatcher, so later
        // hands added to log cannot change what is being written.
        val copia = LogPartita.daMappa(LinkedHashMap(l.dati))
        val m = modalitaPartita
        val durata = durata()
        // Every disk write goes through the single-thread dispatcher, so a save never overtakes a
        // later cancella or a save of the archive.
        viewModelScope.launch(disco) {
            try {
                app.salvataggio.salva(copia, lv, m, durata)
            } catch (e: Exception) {
                // best-effort
            }
        }
    }

    /** Chiude il log e lo archivia; se riesce, cancella il salvataggio della partita. */
    private fun salvaLog(completa: Boolean) {
        val p = partita ?: return
        val l = log ?: return
        l.chiudi(p, completa, durata())
        log = null
        val modalita = modalitaPartita
        // Keeps the finished game in place so the FINE table can still be rebuilt from it;
        // aggiornaTavolo returns early when partita is null.
        if (completa) partita = p
        viewModelScope.launch(disco) {
            try {
                app.archivio.salva(l, modalita)
                // The save is deleted only after the archive write succeeds; if it throws, the
                // game can still be resumed from the save.
                app.salvataggio.cancella()
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { avviso = "Impossibile salvare il log: ${e.message}" }
            }
            // L'invio si accoda anche se il salvataggio non è riuscito.
            InvioLogWorker.accoda(app)
        }
    }

    /** Chiude come incompleta la partita in corso con almeno una mano; altrimenti cancella il salvataggio. */
    private fun salvaSeInCorso() {
        val l = log ?: return
        val p = partita
        if (l.mani.isNotEmpty() && p != null && !p.finita()) {
            salvaLog(completa = false)
        } else {
            // With no hands played, or a game already over, there is nothing worth archiving, so
            // only the resume save is dropped.
            viewModelScope.launch(disco) { app.salvataggio.cancella() }
        }
        // Cleared on both branches so a later salvaStato cannot write the old log under the new
        // game.
        log = null
    }

    fun giocaAncora() { livello?.let { scegliLivello(it) } }

    fun apriImpostazioni() {
        // Reopening from within Settings would otherwise make Settings the screen to return to.
        if (schermata != Schermata.IMPOSTAZIONI) schermataPrecedente = schermata
        schermata = Schermata.IMPOSTAZIONI
        aggiornaImpostazioni()
    }

    fun chiudiImpostazioni() {
        // The game is shown again only if it still exists; otherwise Settings goes back to the
        // menu.
        schermata = if (schermataPrecedente == Schermata.GIOCO && partita != null)
            Schermata.GIOCO else Schermata.MENU
    }

    /** Legge statistiche e contatori di invio per la schermata "Impostazioni". */
    fun aggiornaImpostazioni(messaggio: String? = impostazioni.messaggio) {
        viewModelScope.launch {
            // The four results share one list, so they are cast back to their types below.
            val (inAttesa, inviati, rifiutati, stats) = withContext(Dispatchers.IO) {
                val a = app.archivio
                listOf(a.inAttesa().size, a.numeroInviati(), a.numeroRifiutati(), a.statistiche())
            }
            impostazioni = impostazioni.copy(
                inAttesa as Int, inviati as Int, rifiutati as Int,
                stats as Statistiche, messaggio,
            )
        }
    }

    /** Invio manuale dei log fermi: l'esito confluisce nel messaggio della schermata. */
    fun inviaOra() {
        // Shared flag with controllaPesi and the model download: only one of these runs at a time.
        if (impostazioni.inCorso) return
        impostazioni = impostazioni.copy(inCorso = true,
            messaggio = "Invio dei log in corso...")
        viewModelScope.launch {
            val esito = withContext(Dispatchers.IO) {
                app.archivio.inviaTutti(app.api, app.preferenze.deviceId, "1.0.0")
            }
            val messaggio = when {
                esito.errore != null -> "Invio non riuscito: ${esito.errore}. " +
                    "Verrà ritentato automaticamente."
                esito.inviati == 0 && esito.rifiutati == 0 -> "Nessun log da inviare"
                else -> "Inviati ${esito.inviati} log" +
                    if (esito.rifiutati > 0) " (${esito.rifiutati} rifiutati dal server)" else ""
            }
            // After a failed send, the background worker is queued to try again.
            if (esito.errore != null) InvioLogWorker.accoda(app)
            impostazioni = impostazioni.copy(inCorso = false)
            aggiornaImpostazioni(messaggio)
        }
    }

    /** Controllo aggiornamenti: se il server annuncia pesi nuovi, propone il download. */
    fun controllaPesi() {
        if (impostazioni.inCorso) return
        impostazioni = impostazioni.copy(inCorso = true, messaggio = "Controllo nuovi pesi...")
        viewModelScope.launch {
            try {
                val a = withContext(Dispatchers.IO) { app.modelli.controlla(app.api) }
                // Offered only if the server's version is strictly newer than the active one.
                impostazioni = if (a.updateAvailable && a.latestVersion > versioneModello) {
                    impostazioni.copy(inCorso = false, messaggio = null, aggiornamento = a)
                } else {
                    impostazioni.copy(inCorso = false,
                        messaggio = "Il modello v$versioneModello è già il più recente")
                }
            } catch (e: Exception) {
                impostazioni = impostazioni.copy(inCorso = false,
                    messaggio = "Controllo non riuscito: ${e.message}")
            }
        }
    }

    fun annullaAggiornamento() { impostazioni = impostazioni.copy(aggiornamento = null) }

    fun confermaAggiornamento() {
        val a = impostazioni.aggiornamento ?: return
        impostazioni = impostazioni.copy(aggiornamento = null, inCorso = true,
            messaggio = "Download del modello v${a.latestVersion}...")
        viewModelScope.launch {
            try {
                val nuovo = withContext(Dispatchers.IO) { app.modelli.scaricaEAttiva(app.api, a) }
                // Replaces the deferred awaited by nuovaPartita, so only the next game uses the
                // new weights; the agent of the game in progress keeps the old model.
                modello = viewModelScope.async { nuovo }
                versioneModello = nuovo.versione
                impostazioni = impostazioni.copy(inCorso = false,
                    messaggio = "Modello v${nuovo.versione} installato e attivo " +
                        "(verrà usato dalla prossima partita)")
            } catch (e: Exception) {
                impostazioni = impostazioni.copy(inCorso = false,
                    messaggio = "Aggiornamento non riuscito: ${e.message}")
            }
        }
    }
}
