package eu.ixrevio.briscola.lavori

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import eu.ixrevio.briscola.BriscolaApp
import eu.ixrevio.briscola.dati.ArchivioLog
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Svuota la coda dei log in attesa quando è disponibile la rete. La chiamata
 * sincrona a [ArchivioLog.inviaTutti] gira su [Dispatchers.IO]; se l'invio fallisce
 * e restano log, il lavoro viene ritentato.
 */
class InvioLogWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val app = BriscolaApp.da(applicationContext)
        // An empty queue ends with success and makes no network call.
        if (app.archivio.inAttesa().isEmpty()) return@withContext Result.success()
        // The version string is fixed here and is not read from the app.
        val invio = app.archivio.inviaTutti(app.api, app.preferenze.deviceId, "1.0.0")
        // Retrying only helps if logs are still left; an error with nothing left counts as
        // success, so it is not retried.
        if (invio.errore != null && invio.rimasti > 0) Result.retry() else Result.success()
    }

    companion object {
        private const val NOME = "invio_log"

        fun accoda(context: Context) {
            // Parte con la rete connessa; un nuovo tentativo attende con backoff esponenziale,
            // a partire da 30 secondi.
            val lavoro = OneTimeWorkRequest.Builder(InvioLogWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30L, TimeUnit.SECONDS)
                .build()
            // KEEP: se è già in coda (o in corso) non ne accoda un duplicato.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(NOME, ExistingWorkPolicy.KEEP, lavoro)
        }
    }
}
