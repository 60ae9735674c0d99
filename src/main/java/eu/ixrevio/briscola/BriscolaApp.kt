package eu.ixrevio.briscola

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import androidx.work.Configuration
import eu.ixrevio.briscola.dati.ArchivioLog
import eu.ixrevio.briscola.dati.GestoreModelli
import eu.ixrevio.briscola.dati.Preferenze
import eu.ixrevio.briscola.dati.SalvataggioPartita
import eu.ixrevio.briscola.rete.ClienteApi

/**
 * L'applicazione: tiene preferenze, archivio dei log, salvataggio, modelli e client del server,
 * tutti sotto la cartella dei file dell'app. Fornisce anche la configurazione di WorkManager,
 * che così si avvia da sé alla prima richiesta (nessun manifest di libreria la avvia).
 *
 * Indirizzo del server e chiave API si impostano con le proprietà di sistema
 * `briscola.server` e `briscola.chiave_api`.
 */
class BriscolaApp : Application(), Configuration.Provider {

    /**
     * Each member is built on first use, so startup itself neither reads nor writes files.
     */
    val preferenze: Preferenze by lazy { Preferenze(this) }
    val archivio: ArchivioLog by lazy { ArchivioLog(filesDir) }
    val salvataggio: SalvataggioPartita by lazy { SalvataggioPartita(filesDir) }
    /**
     * The active version lives in preferenze, so the first use of modelli also creates preferenze.
     */
    val modelli: GestoreModelli by lazy {
        GestoreModelli(
            filesDir,
            leggiModelloBase = { assets.open(MODELLO_BASE).use { String(it.readBytes(), Charsets.UTF_8) } },
            leggiVersioneAttiva = { preferenze.versioneModello },
            scriviVersioneAttiva = { preferenze.versioneModello = it },
        )
    }
    /**
     * Both system properties are read once, on first use; later changes to them are not seen.
     */
    val api: ClienteApi by lazy {
        ClienteApi(
            System.getProperty("briscola.server") ?: SERVER,
            System.getProperty("briscola.chiave_api") ?: "",
        )
    }

    /**
     * Each read builds a new default configuration; nothing here keeps it.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    /** Vero se c'è una rete connessa. */
    @Suppress("DEPRECATION")
    fun reteDisponibile(): Boolean =
        getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo?.isConnected == true

    companion object {
        /** Il server dell'app, come lo mostra la schermata Impostazioni. */
        const val SERVER = "https://briscola-app.example"

        /** Il modello base (versione 1) distribuito negli assets. */
        const val MODELLO_BASE = "modello_base.json"

        /**
         * Throws ClassCastException if the manifest names a different Application class.
         */
        fun da(context: Context): BriscolaApp = context.applicationContext as BriscolaApp
    }
}
