package eu.ixrevio.briscola.core

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/**
 * Costruzione e lettura del file log-partita: una partita come oggetto JSON, con la
 * distribuzione iniziale (`mano_iniziale`, `mano_iniziale_avv`, `mazzo`,
 * `briscola_carta`) e un'intestazione (`livello`, `n_det`, `pesi`).
 *
 * L'esito è riportato nel campo `esito`; `esito = null` quando il log è incompleto.
 *
 * L'intestazione è modificabile per chiave ([aggiornaIntestazione]).
 */
class LogPartita private constructor(val dati: LinkedHashMap<String, Any?>) {

    /** Accoda una mano: il [record] e i tempi d'attesa [tempoUmano], [tempoAvv]
     *  (possono essere `null`). */
    fun aggiungiMano(record: RecordMano, tempoUmano: Double?, tempoAvv: Double?) {
        // Hands are appended in the order of the calls, and `valida` replays them in that same
        // order.
        mani.add(
            linkedMapOf(
                "turno" to record.turno,
                "gioca_prima" to record.giocaPrima,
                "mano" to record.mano.map { it.comeLista() },
                "mano_avv" to record.manoAvv.map { it.comeLista() },
                "carta" to record.carta.comeLista(),
                "carta_avv" to record.cartaAvv.comeLista(),
                "vincitore" to record.vincitore,
                "punti_mano" to record.puntiMano,
                "punti" to record.punti,
                "punti_avv" to record.puntiAvv,
                "tempo_umano" to tempoUmano,
                "tempo_avv" to tempoAvv,
            )
        )
    }

    /**
     * The cast runs on every access and relies on `nuovo` and `daMappa` always storing a mutable
     * list under "mani".
     */
    @Suppress("UNCHECKED_CAST")
    val mani: MutableList<Any?> get() = dati["mani"] as MutableList<Any?>

    /** Vero se il log è stato chiuso con [chiudi]. */
    val completo: Boolean get() = dati.containsKey("completa")

    /** Imposta una voce dell'intestazione; sono ammesse solo le chiavi di [INTESTAZIONE]. */
    fun aggiornaIntestazione(chiave: String, valore: Any?) {
        // An unknown key throws IllegalArgumentException and leaves the map unchanged.
        require(chiave in INTESTAZIONE) { "chiave non modificabile: $chiave" }
        dati[chiave] = valore
    }

    /** Completa la radice con fine, durata, punti e l'esito della partita: "Hai vinto!"
     *  (almeno 61 punti), "Pareggio" (esattamente 60) o "Hai perso"; null se il log è incompleto. */
    fun chiudi(
        partita: Partita, completa: Boolean, durata: Double,
        fine: LocalDateTime = LocalDateTime.now(),
    ): Map<String, Any?> {
        // Writing this key at all makes `completo` true, even when `completa` is false, because
        // `completo` checks only whether the key is present.
        dati["completa"] = completa
        dati["fine"] = isoSecondi(fine)
        dati["durata"] = arrotonda1(durata)
        dati["punti"] = partita.puntiTot1
        dati["punti_avv"] = partita.puntiTot2
        // An unfinished game gets a null outcome rather than one computed from partial points.
        dati["esito"] = if (completa) esitoDaPunti(partita.puntiTot1) else null
        return dati
    }

    fun serializza(): String = Json.scrivi(dati, 1)

    companion object {
        const val VERSIONE_LOG: Int = 1
        const val ESITO_VITTORIA: String = "Hai vinto!"
        const val ESITO_SCONFITTA: String = "Hai perso"
        const val ESITO_PAREGGIO: String = "Pareggio"

        /** Chiavi d'intestazione modificabili dopo la creazione. */
        private val INTESTAZIONE = setOf("livello", "n_det", "pesi")

        private val FORMATO_ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
        private val FORMATO_NOME = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")

        /** Crea il log di una nuova partita a partire dalla sua distribuzione iniziale. */
        fun nuovo(
            partita: Partita,
            livello: String,
            nDet: Int?,
            pesi: String,
            inizio: LocalDateTime = LocalDateTime.now(),
        ): LogPartita {
            // The insertion order of this LinkedHashMap is kept, so it is the order of the keys in
            // the serialized file.
            val dati = linkedMapOf<String, Any?>(
                "versione_log" to VERSIONE_LOG,
                "inizio" to isoSecondi(inizio),
                "livello" to livello,
                "n_det" to nDet,
                "pesi" to pesi,
                // la distribuzione iniziale completa, campo per campo come `Distribuzione`
                "briscola_carta" to partita.briscolaCarta.comeLista(),
                "mano_iniziale" to partita.carte1.map { it.comeLista() },
                "mano_iniziale_avv" to partita.carte2.map { it.comeLista() },
                "mazzo" to partita.mazzo.map { it.comeLista() },
                "gioca_prima" to partita.giocaPrima,
                "mani" to mutableListOf<Any?>(),
            )
            return LogPartita(dati)
        }

        fun daMappa(dati: Map<String, Any?>): LogPartita {
            val copia = LinkedHashMap<String, Any?>(dati)
            // The list of hands is copied into a new mutable list so that `aggiungiMano` can
            // append without changing the caller's map; the copy of the root map is shallow.
            copia["mani"] = Json.lista(dati["mani"]).toMutableList()
            return LogPartita(copia)
        }

        // Fractions of a second are dropped, not rounded, so 10:00:00.9 becomes "10:00:00".
        fun isoSecondi(t: LocalDateTime): String =
            t.truncatedTo(ChronoUnit.SECONDS).format(FORMATO_ISO)

        fun nomeFile(t: LocalDateTime = LocalDateTime.now()): String =
            "partita_${t.format(FORMATO_NOME)}.json"

        /** Arrotonda alla prima cifra decimale con mezzi al pari. */
        fun arrotonda1(x: Double): Double =
            BigDecimal(x).setScale(1, RoundingMode.HALF_EVEN).toDouble()

        // At least 61 points wins, exactly 60 is a draw, and anything lower, including negatives,
        // loses.
        fun esitoDaPunti(punti: Int): String = when {
            punti >= 61 -> ESITO_VITTORIA
            punti == 60 -> ESITO_PAREGGIO
            else -> ESITO_SCONFITTA
        }

        /**
         * Verifica che la partita registrata sia riproducibile deterministicamente:
         * versione, distribuzione completa, ri-giocando mano per mano coincidono
         * turno, mani in mano, vincitore e punti. Lancia [IllegalArgumentException] se
         * incoerente; restituisce la partita ricostruita.
         */
        fun valida(dati: Map<String, Any>): Partita {
            try {
                val versione = dati["versione_log"]
                // Any `Number` is accepted because a JSON parser may yield the version as an
                // integer, a long or a double; 1.0 passes.
                require(versione is Number && versione.toInt() == VERSIONE_LOG) {
                    "versione_log non supportata: ${dati["versione_log"]}"
                }
                val d = Distribuzione.daLog(dati)
                val ids = (listOf(d.briscolaCarta) + d.manoIniziale + d.manoInizialeAvv + d.mazzo)
                    .map { it.id }.sorted()
                // Sorted ids must equal 0..39 exactly, so a duplicated card, a missing card or an
                // id out of range all fail here.
                require(ids == (0 until 40).toList()) {
                    "la distribuzione iniziale non contiene le 40 carte"
                }

                val partita = Partita()
                partita.reset(d)
                for ((i, manoMap) in Json.lista(dati["mani"]).withIndex()) {
                    val m = Json.oggetto(manoMap)
                    require(
                        Json.intero(m["turno"]) == partita.turno &&
                            Json.intero(m["gioca_prima"]) == partita.giocaPrima
                    ) { "mano $i: turno o primo giocatore incoerenti" }
                    // Hands are compared after sorting by id, so the order in which cards are
                    // stored in hand does not matter, only which cards are held.
                    require(
                        Carte.listaDaJson(m["mano"]).sortedBy { it.id } ==
                            partita.carte1.sortedBy { it.id } &&
                            Carte.listaDaJson(m["mano_avv"]).sortedBy { it.id } ==
                            partita.carte2.sortedBy { it.id }
                    ) { "mano $i: carte in mano incoerenti" }
                    // Replaying the two cards advances `partita`, so the next iteration checks the
                    // next recorded hand against the state this one leaves.
                    val risultato =
                        partita.giocaCarte(Carte.daJson(m["carta"]), Carte.daJson(m["carta_avv"]))
                    require(risultato.vincitore == Json.intero(m["vincitore"])) {
                        "mano $i: vincitore incoerente"
                    }
                    require(risultato.puntiMano == Json.intero(m["punti_mano"])) {
                        "mano $i: punti_mano incoerente"
                    }
                    require(risultato.punti == Json.intero(m["punti"])) {
                        "mano $i: punti incoerente"
                    }
                    require(risultato.puntiAvv == Json.intero(m["punti_avv"])) {
                        "mano $i: punti_avv incoerente"
                    }
                }
                // Only a literal `true` asks for a finished game; a log marked false, or with no
                // `completa` key, may stop midway.
                if (dati["completa"] == true) {
                    require(partita.finita()) { "log segnato come completo ma la partita non è finita" }
                }
                return partita
            } catch (e: IllegalArgumentException) {
                // A failed `require` is rethrown as is, so its specific message survives; any
                // other failure while reading fields (a wrong type or a missing value) is wrapped
                // below as "log malformato".
                throw e
            } catch (e: Exception) {
                throw IllegalArgumentException("log malformato: $e", e)
            }
        }
    }
}
