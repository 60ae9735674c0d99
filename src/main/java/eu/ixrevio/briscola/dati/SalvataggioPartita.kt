package eu.ixrevio.briscola.dati

import eu.ixrevio.briscola.core.Json
import eu.ixrevio.briscola.core.LogPartita
import eu.ixrevio.briscola.core.Partita
import eu.ixrevio.briscola.gioco.Livello
import eu.ixrevio.briscola.gioco.Modalita
import java.io.File

/**
 * La partita in corso, salvata su file insieme a livello, modalità e durata trascorsa, per poterla
 * riprendere col cronometro rilanciato da lì.
 */
class SalvataggioPartita(radice: File) {
    private val file = File(radice, "partita_in_corso.json")

    /** Salva lo stato corrente di [log] con livello, modalità e durata trascorsa. */
    fun salva(log: LogPartita, livello: Livello, modalita: Modalita, durata: Double) {
        // A linked map keeps keys in insertion order in the written JSON.
        val dati = linkedMapOf<String, Any?>(
            "versione" to 1,
            "livello" to livello.name,
            "modalita" to modalita.chiave,
            "durata" to durata,
            "log" to log.dati,
        )
        // Atomic write, so a crash while saving does not leave a half-written file.
        ArchivioLog.scriviAtomico(file, Json.scrivi(dati))
    }

    /** La partita salvata da riprendere, o null se non c'è, è già finita o non è valida (in quel caso si scarta). */
    fun carica(): PartitaSalvata? {
        if (!file.exists()) return null
        return try {
            val dati = Json.oggetto(Json.parse(file.readText(Charsets.UTF_8)))
            val mappa = Json.oggetto(dati["log"])
            // The log is checked by replaying it before it is used; an invalid log throws and ends
            // in the catch below.
            val partita: Partita = LogPartita.valida(mappa)
            // A finished game returns null but the file is kept; only invalid files are deleted.
            if (partita.finita()) return null // partita già conclusa: niente da riprendere
            val log = LogPartita.daMappa(mappa)
            PartitaSalvata(
                log = log,
                partita = partita,
                livello = Livello.valueOf(dati["livello"] as String),
                modalita = Modalita.daChiave(dati["modalita"] as? String) ?: Modalita.OFFLINE,
                durataPrecedente = Json.reale(dati["durata"] ?: 0.0),
            )
        } catch (_: Exception) {
            // Any read or parse error deletes the file, so the same broken save is not tried
            // again.
            cancella()
            null
        }
    }

    /** Elimina il salvataggio. */
    fun cancella() {
        file.delete()
    }
}
