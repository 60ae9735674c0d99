package eu.ixrevio.briscola.dati

import eu.ixrevio.briscola.core.Json
import eu.ixrevio.briscola.core.LogPartita
import eu.ixrevio.briscola.gioco.Modalita
import eu.ixrevio.briscola.rete.ClienteApi
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.time.LocalDateTime

/**
 * Archivio dei log sul telefono:
 *   pending/   in attesa di invio
 *   sent/      inviati e accettati
 *   rejected/  rifiutati dal server in modo definitivo
 * Salvataggio atomico (.tmp + rename). Una partita è un file.
 */
class ArchivioLog(radice: File) {
    val pending = File(radice, "logs/pending")
    val sent = File(radice, "logs/sent")
    val rejected = File(radice, "logs/rejected")
    private val indice = File(radice, "stats/partite.json")

    init {
        listOf(pending, sent, rejected, indice.parentFile!!).forEach { it.mkdirs() }
    }

    /** Serializza e salva un log in pending/ e lo aggiunge all'indice. */
    @Synchronized
    fun salva(log: LogPartita, modalita: Modalita, quando: LocalDateTime = LocalDateTime.now()): File {
        // A parità di secondo (partite ravvicinate) aumenta di un secondo
        // finché il nome non risulta libero in tutte e tre le cartelle.
        var istante = quando
        var nome = LogPartita.nomeFile(istante)
        // The name must be free in all three folders, or a moved file with the same name would
        // later be overwritten.
        while (File(pending, nome).exists() || File(sent, nome).exists() || File(rejected, nome).exists()) {
            istante = istante.plusSeconds(1)
            nome = LogPartita.nomeFile(istante)
        }
        val file = File(pending, nome)
        scriviAtomico(file, log.serializza())

        val d = log.dati
        val indiceCorrente = leggiIndice().toMutableList()
        indiceCorrente.add(
            linkedMapOf(
                "file" to nome,
                "livello" to d["livello"],
                "modalita" to modalita.chiave,
                "completa" to d["completa"],
                "esito" to d["esito"],
                "punti" to d["punti"],
                "punti_avv" to d["punti_avv"]
            )
        )
        // The game file is written before the index, so a failure here leaves the log in pending/
        // without an index entry.
        scriviAtomico(indice, Json.scrivi(indiceCorrente, 1))
        return file
    }

    @Synchronized
    fun inAttesa(): List<File> =
        pending.listFiles { f -> f.name.endsWith(".json") }
            ?.sortedBy { it.name }
            ?: emptyList()

    @Synchronized
    fun numeroInviati(): Int =
        sent.listFiles { f -> f.name.endsWith(".json") }?.size ?: 0

    @Synchronized
    fun numeroRifiutati(): Int =
        rejected.listFiles { f -> f.name.endsWith(".json") }?.size ?: 0

    /** Sposta i file elencati per nome da pending a una cartella di destinazione. */
    @Synchronized
    @Throws(IOException::class)
    fun sposta(nomi: Collection<String>, destinazione: File) {
        for (nome in nomi) {
            // Only the last path element of each name is kept, so a name returned by the server
            // cannot point outside pending/.
            val fonte = File(pending, File(nome).name) // niente path traversal
            if (fonte.exists()) {
                val dest = File(destinazione, fonte.name)
                // Rename can fail across filesystems; the fallback copies over any existing file
                // and then removes the source.
                if (!fonte.renameTo(dest)) {
                    fonte.copyTo(dest, overwrite = true)
                    fonte.delete()
                }
            }
        }
    }

    /** Statistiche sommate su tutte le partite dell'indice; l'esito conta solo per quelle concluse. */
    @Synchronized
    fun statistiche(): Statistiche {
        var totale = Conteggio()
        val perLivello = mutableMapOf<String, Conteggio>()
        val perModalita = mutableMapOf<String, Conteggio>()
        val perLivelloModalita = mutableMapOf<String, Conteggio>()
        for (partita in leggiIndice()) {
            // A result counts only when the game is marked complete; unfinished games still add to
            // the totals with a null result.
            val esito = if (partita["completa"] == true) partita["esito"] as? String else null
            val livello = partita["livello"]?.toString() ?: "?"
            val modalita = partita["modalita"]?.toString() ?: "?"
            totale = totale.piu(esito)
            perLivello[livello] = perLivello.getOrDefault(livello, Conteggio()).piu(esito)
            perModalita[modalita] = perModalita.getOrDefault(modalita, Conteggio()).piu(esito)
            // Combined key, e.g. level "Medio" and mode "online" gives "Medio|online".
            val k = "$livello|$modalita"
            perLivelloModalita[k] = perLivelloModalita.getOrDefault(k, Conteggio()).piu(esito)
        }
        return Statistiche(
            totale,
            perLivello,
            perModalita,
            perLivelloModalita
        )
    }

    /**
     * A missing, unreadable or malformed index yields an empty list, so statistics drop to zero
     * and the next save rewrites the index with only the new game.
     */
    private fun leggiIndice(): List<Map<String, Any?>> = try {
        if (indice.exists())
            Json.lista(Json.parse(indice.readText())).map { Json.oggetto(it) }
        else emptyList()
    } catch (e: Exception) {
        emptyList()
    }

    /**
     * Invia a lotti di 20 i log in attesa al server.
     * Accordo di consumo: copia accettata = spostata in sent/, anche quando è
     * un duplicato riconosciuto (il server le ha già). Rifiuto permanente =
     * spostata in rejected/. Errore = i file restano in pending/ per il
     * prossimo giro.
     */
    fun inviaTutti(
        api: ClienteApi,
        deviceId: String,
        appVersion: String,
        source: String = "android"
    ): EsitoInvio = synchronized(lockInvio) {
        var accettati = 0
        var rifiutati = 0
        for (lotto in inAttesa().chunked(20)) {
            try {
                val upload = api.caricaLog(lotto, source, deviceId, appVersion)
                // Duplicates count as delivered: the server already holds them, so they go to
                // sent/ like stored ones.
                val consegnati = upload.stored + upload.duplicates
                sposta(consegnati, sent)
                sposta(upload.rejected.map { it.first }, rejected)
                accettati += consegnati.size
                rifiutati += upload.rejected.size
            } catch (e: Exception) {
                // The first failing batch stops the loop; files already moved stay moved,
                // everything left remains in pending/ for a later call.
                return EsitoInvio(accettati, rifiutati, inAttesa().size, e.message ?: e.javaClass.simpleName)
            }
        }
        EsitoInvio(accettati, rifiutati, inAttesa().size, null)
    }

    companion object {
        /**
         * Shared by every instance, so two archives on the same root cannot upload the same
         * pending files at once.
         */
        private val lockInvio = Any()

        /** Scrittura via file temporaneo + sync + rename (atomicità). */
        fun scriviAtomico(file: File, testo: String) =
            scriviAtomico(file, testo.toByteArray(Charsets.UTF_8))

        fun scriviAtomico(file: File, dati: ByteArray) {
            file.parentFile?.mkdirs()
            val tmp = File(file.parentFile, file.name + ".tmp")
            FileOutputStream(tmp).use { out ->
                out.write(dati)
                // Forces the bytes to disk before the rename, so the target never holds a
                // partially written file.
                out.fd.sync()
            }
            // If rename will not replace an existing target, the old file is deleted and the
            // rename retried; between the two steps the target is briefly absent.
            if (!tmp.renameTo(file)) {
                file.delete()
                if (!tmp.renameTo(file)) throw IOException("impossibile scrivere ${file.name}")
            }
        }
    }
}
