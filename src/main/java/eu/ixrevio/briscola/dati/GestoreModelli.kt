package eu.ixrevio.briscola.dati

import eu.ixrevio.briscola.core.Modello
import eu.ixrevio.briscola.rete.ClienteApi
import eu.ixrevio.briscola.rete.InfoVersione
import java.io.File
import java.security.MessageDigest

/**
 * Aggiornamento MLP della CPU: scarica i pesi nuovi dal server, verifica l'integrità
 * (sha256, se indicato), li attiva e li conserva per versione (model_vN.json).
 *
 * Se il file salvato risulta incompatibile/corrotto, si torna automaticamente al modello base
 * distribuito con l'app.
 */
class GestoreModelli(
    radice: File,
    private val leggiModelloBase: () -> String,
    private val leggiVersioneAttiva: () -> Int,
    private val scriviVersioneAttiva: (Int) -> Unit,
) {
    val cartella: File = File(radice, "models").apply { mkdirs() }

    fun fileVersione(v: Int): File = File(cartella, "model_v$v.json")

    /** Il modello da usare in gioco: l'ultimo scaricato, o il base se quello salvato non regge. */
    fun caricaAttivo(): Modello {
        val v = leggiVersioneAttiva()
        // Version 1 is the bundled model, so only higher versions are looked up on disk.
        if (v > VERSIONE_BASE) {
            val f = fileVersione(v)
            try {
                if (f.exists()) return Modello.daJson(f.readText(Charsets.UTF_8))
            } catch (_: Exception) {
                // file corrotto/incompatibile: si ripiega sul modello distribuito con l'app
            }
            // A missing or unreadable file resets the stored version to the base, so later checks
            // ask the server from version 1.
            scriviVersioneAttiva(VERSIONE_BASE)
        }
        return Modello.daJson(leggiModelloBase())
    }

    /** Chiede al server se c'è una versione più recente (solo metadati, nessun download). */
    fun controlla(api: ClienteApi): InfoVersione = api.controllaVersione(leggiVersioneAttiva())

    /** Scarica, verifica e attiva la versione indicata da [info]. */
    fun scaricaEAttiva(api: ClienteApi, info: InfoVersione): Modello {
        // Without a server-given URL, the download path is built from the announced version.
        val url = info.downloadUrl ?: "/telemetry/download_weights.php?version=${info.latestVersion}"
        return installa(api.scaricaPesi(url), info.latestVersion, info.sha256)
    }

    /**
     * Verifica checksum (se indicato) e formato, poi salva e attiva.
     */
    fun installa(dati: ByteArray, versioneAttesa: Int, sha256Atteso: String?): Modello {
        if (sha256Atteso != null) {
            val calcolato = sha256(dati)
            // The hex digest is compared case-insensitively, so an uppercase checksum from the
            // server still matches.
            require(calcolato.equals(sha256Atteso, ignoreCase = true)) {
                "checksum sha256 non corrispondente: il file scaricato è danneggiato"
            }
        }
        val modello = try {
            Modello.daJson(String(dati, Charsets.UTF_8))
        } catch (e: Exception) {
            // Parse failures are rethrown as IllegalArgumentException, like the other checks here.
            throw IllegalArgumentException("file pesi non valido: ${e.message}", e)
        }
        // Rejects a file whose declared version differs from the requested one, which would
        // otherwise be saved under the wrong name.
        require(modello.versione == versioneAttesa) {
            "il file contiene la versione ${modello.versione} invece della $versioneAttesa"
        }
        // Passata di prova: controllo che i valori prodotti siano finiti.
        val punteggi = FloatArray(3)
        // Only slot 0 is allowed, so a single trial score is enough to catch NaN or infinite
        // weights.
        val maschera = BooleanArray(40).also { it[0] = true }
        modello.scoreSlot(maschera, 0, 1, -1, 0f, 0,
            intArrayOf(4, 9, 22), 3, punteggi, modello.nuovoScratch())
        require(punteggi.all { it.isFinite() }) { "la rete scaricata produce valori non validi" }
        // The file is written before the version is switched, so the active version never points
        // to a missing file.
        ArchivioLog.scriviAtomico(fileVersione(versioneAttesa), dati)
        scriviVersioneAttiva(versioneAttesa)
        return modello
    }

    companion object {
        /** Versione del modello base distribuito con l'app. */
        const val VERSIONE_BASE = 1

        fun sha256(dati: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(dati)
                .joinToString("") { "%02x".format(it) }
    }
}
