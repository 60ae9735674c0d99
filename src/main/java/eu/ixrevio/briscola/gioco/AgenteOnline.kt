package eu.ixrevio.briscola.gioco

import eu.ixrevio.briscola.core.StatoGioco
import eu.ixrevio.briscola.rete.ClienteApi

/**
 * Mossa dal server. Se la rete o il server non rispondono, la ricerca parte sul
 * telefono con [locale]: stesso livello, oppure livello "Difficile" per i livelli
 * solo online. La scelta restituita porta un avviso.
 */
class AgenteOnline(
    private val api: ClienteApi,
    private val livello: Livello,
    private val locale: AgenteLocale,
) : AgenteIA {

    /**
     * Any exception from the request, not just network errors, switches the move to the local
     * search.
     */
    override fun scegli(stato: StatoGioco): SceltaIA = try {
        val r = api.mossa(stato, livello.nDet)
        // When the server omits these fields, version 0 is reported and the simulation count asked
        // for is assumed.
        SceltaIA(r.carta, remota = true, versioneModello = r.modelVersion ?: 0, nDet = r.nDet ?: livello.nDet)
    } catch (e: Exception) {
        // This only picks the warning text; the local agent's own simulation count decides the
        // actual search.
        val quale = if (livello.soloOnline) "livello ${Livello.DIFFICILE.nome}" else "stesso livello"
        locale.scegli(stato).copy(
            avviso = "Server non disponibile (${e.message}): mossa calcolata sul telefono ($quale)",
        )
    }
}
