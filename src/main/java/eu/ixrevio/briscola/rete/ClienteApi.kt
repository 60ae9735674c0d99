/*
 * Wraps blocking HTTP calls to the app server for move inference, an availability probe, log
 * upload, version checks and the weights download. Every call except the probe goes through
 * esegui, which runs the request and turns non-2xx responses, body-parsing failures and I/O
 * exceptions into ErroreRete with a short message. The probe makes one call and reduces any
 * IOException or non-2xx status to false. Three OkHttpClient instances share the base settings:
 * clientMossa adds a tighter connect timeout and a total call limit, and clientBreve adds a
 * 4-second total limit.
 */
package eu.ixrevio.briscola.rete

import eu.ixrevio.briscola.core.Carte
import eu.ixrevio.briscola.core.Json
import eu.ixrevio.briscola.core.StatoGioco
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Client HTTP (OkHttp) verso il server dell'app.
 *
 * Metodi BLOCCANTI: vanno chiamati da un thread di background;
 * gli errori sono segnalati come [ErroreRete] con messaggi brevi.
 *
 * La API key viene usata solo come header della richiesta.
 */
class ClienteApi(
    baseUrl: String,
    private val apiKey: String,
    timeoutMossaMs: Long = 6000,
) {
    private val base = baseUrl.trimEnd(*charArrayOf())

    /**
     * Base client used for upload, version check and weights download: 10 s to connect and 30 s
     * per read or write, with no overall call limit, so a slow but steady transfer is not cut off.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    // Inferenza mossa: l'intera chiamata è limitata a timeoutMossaMs.
    // Dopo un errore della mossa non si ritenta.
    private val clientMossa = client.newBuilder()
        .connectTimeout(minOf(3000, timeoutMossaMs), TimeUnit.MILLISECONDS)
        .callTimeout(timeoutMossaMs, TimeUnit.MILLISECONDS)
        .build()

    // Probe di disponibilità: timeout complessivo breve.
    private val clientBreve = client.newBuilder()
        .callTimeout(4, TimeUnit.SECONDS)
        .build()

    @Throws(ErroreRete::class)
    fun mossa(stato: StatoGioco, nDet: Int?): RispostaMossa {
        val payload = stato.comeMappa()
        // When nDet is null the key is omitted entirely.
        if (nDet != null) payload[""] = nDet
        val json = Json.scrivi(payload, null)
        val req = Request.Builder()
            .url("$base/inference/v1/move")
            .header("X-API-Key", apiKey)
            .post(json.toRequestBody(JSON))
            .build()
        // Parsing runs inside esegui, so a missing or malformed body surfaces as "risposta del
        // server non valida".
        val obj = esegui(clientMossa, req) {
            Json.oggetto(Json.parse(it.body!!.string()))
        }
        val carta = Carte.daJson(obj["carta"])
        if (carta !in stato.mano) {
            throw ErroreRete("il server ha restituito una carta non in mano: $carta")
        }
        // Optional numeric fields tolerate any JSON number: 3.0 gives model_version 3, while a
        // missing field or a string such as "3" gives null.
        return RispostaMossa(
            carta,
            (obj["model_version"] as? Number)?.toInt(),
            (obj[""] as? Number)?.toInt(),
            (obj["elapsed_ms"] as? Number)?.toDouble(),
        )
    }

    /**
     * Probe di disponibilità verso `/inference/health`. Bloccante: va
     * chiamato da un thread di background. NON ritenta: una sola chiamata,
     * qualunque errore (rete, timeout, HTTP) = false.
     */
    fun inferenzaDisponibile(): Boolean {
        val req = Request.Builder()
            .url("$base/inference/health")
            .header("X-API-Key", apiKey)
            .build()
        return try {
            clientBreve.newCall(req).execute().use { it.isSuccessful }
        } catch (_: IOException) {
            false
        }
    }

    /**
     * Builds one multipart form with three text fields and one "logs[]" part per file, each
     * declared application/json whatever its content; an empty list sends only the text fields.
     */
    fun caricaLog(file: List<File>, source: String, deviceId: String, appVersion: String): RispostaUpload {
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("source", source)
            .addFormDataPart("device_id", deviceId)
            .addFormDataPart("app_version", appVersion)
        file.forEach {
            multipart.addFormDataPart("logs[]", it.name, it.asRequestBody(JSON))
        }
        val req = Request.Builder()
            .url("$base/telemetry/upload_logs.php")
            .header("X-API-Key", apiKey)
            .post(multipart.build())
            .build()
        return esegui(client, req) {
            val obj = Json.oggetto(Json.parse(it.body!!.string()))
            // Each rejected entry becomes a (name, error) pair; a non-object entry uses its text
            // as the name and an empty error, and a missing list yields an empty result.
            val respinti = (obj["rejected"] as? List<*>)?.map { r ->
                val m = r as? Map<*, *>
                (m?.get("name")?.toString() ?: r.toString()) to (m?.get("error")?.toString() ?: "")
            } ?: emptyList()
            RispostaUpload(
                stored = (obj["stored"] as? List<*>)?.map { s -> s.toString() } ?: emptyList(),
                duplicates = (obj["duplicates"] as? List<*>)?.map { s -> s.toString() } ?: emptyList(),
                rejected = respinti,
            )
        }
    }

    /**
     * Sends no API key header. latest_version goes through Json.intero, and any exception from it
     * becomes an invalid-response error. currentVersion falls back to the argument.
     * updateAvailable is true only for a JSON boolean true, not for "true" or 1.
     */
    fun controllaVersione(corrente: Int): InfoVersione {
        val req = Request.Builder()
            .url("$base/telemetry/check_version.php?current=$corrente")
            .build()
        return esegui(client, req) {
            val obj = Json.oggetto(Json.parse(it.body!!.string()))
            InfoVersione(
                latestVersion = Json.intero(obj["latest_version"]),
                currentVersion = (obj["current_version"] as? Number)?.toInt() ?: corrente,
                updateAvailable = obj["update_available"] == true,
                sha256 = obj["sha256"] as? String,
                size = (obj["size"] as? Number)?.toLong(),
                publishedAt = obj["published_at"] as? String,
                downloadUrl = obj["download_url"] as? String,
            )
        }
    }

    /** Tetto difensivo di [MAX_PESI] byte sul file dei pesi scaricato. */
    fun scaricaPesi(url: String): ByteArray {
        // http(s) URLs pass through unchanged, and anything else is appended to base after a
        // slash; the request carries no API key.
        val assoluto = if (url.startsWith("http://") || url.startsWith("https://")) {
            url
        } else {
            "$base/${url.trimStart(*charArrayOf())}"
        }
        val req = Request.Builder().url(assoluto).build()
        return esegui(client, req) {
            val body = it.body!!
            // A declared Content-Length over the cap fails before reading. An unknown length is -1
            // and passes, so the body is read and its real size is checked afterwards.
            if (body.contentLength() > MAX_PESI) {
                throw ErroreRete("file pesi troppo grande")
            }
            val bytes = body.bytes()
            if (bytes.size.toLong() > MAX_PESI) throw ErroreRete("file pesi troppo grande")
            bytes
        }
    }

    /**
     * Reads the body once, keeps at most 200 characters and appends them only for 422; if reading
     * fails, the snippet is null and only the code text remains.
     */
    private fun messaggioErrore(resp: Response): String {
        val snippet = try {
            resp.body?.string()?.take(200)
        } catch (_: IOException) {
            null
        }
        return when (resp.code) {
            401 -> "chiave API rifiutata dal server (401)"
            404 -> "risorsa non trovata sul server (404)"
            422 -> "richiesta non valida (422)" + (snippet?.let { ": $it" } ?: "")
            in 500..599 -> "errore del server (${resp.code})"
            else -> "risposta inattesa del server (${resp.code})"
        }
    }

    /**
     * Runs the call synchronously and always closes the response via use. Any non-ErroreRete
     * exception from leggi is wrapped as an invalid response.
     */
    private fun <T> esegui(c: OkHttpClient, req: Request, leggi: (Response) -> T): T {
        try {
            c.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) throw ErroreRete(messaggioErrore(resp))
                return try {
                    leggi(resp)
                } catch (e: ErroreRete) {
                    throw e
                } catch (e: Exception) {
                    throw ErroreRete("risposta del server non valida", e)
                }
            }
        } catch (e: ErroreRete) {
            // Required because ErroreRete extends IOException; without this branch, the
            // IOException branch below would rewrap it as "errore di rete".
            throw e
        } catch (e: UnknownHostException) {
            throw ErroreRete("server non raggiungibile (nessuna connessione o DNS)", e)
        } catch (e: ConnectException) {
            throw ErroreRete("connessione al server rifiutata", e)
        } catch (e: SocketTimeoutException) {
            throw ErroreRete("il server non ha risposto in tempo", e)
        } catch (e: IOException) {
            // When OkHttp's callTimeout expires, the error arrives as an IOException whose message
            // mentions "timeout" rather than as SocketTimeoutException, so the message text is
            // checked too.
            val msg = e.message
            val testo = if (msg != null && msg.contains("timeout", ignoreCase = true)) {
                "il server non ha risposto in tempo"
            } else {
                "errore di rete: " + (msg ?: e.javaClass.simpleName)
            }
            throw ErroreRete(testo, e)
        }
    }

    companion object {
        private val JSON = "application/json".toMediaType()
        /**
         * 20 × 1024 × 1024 = 20,971,520 bytes.
         */
        private const val MAX_PESI = 20 * 1024 * 1024L
    }
}
