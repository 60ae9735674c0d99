/*
 * Runs the PIMC search on the device with the given model and returns the chosen card, tagged with
 * that model's version.
 */
package eu.ixrevio.briscola.gioco

import eu.ixrevio.briscola.core.Modello
import eu.ixrevio.briscola.core.Pimc
import eu.ixrevio.briscola.core.StatoGioco

/** Mossa calcolata sul telefono con il modello dato. */
class AgenteLocale(
    private val modello: Modello,
    private val nDet: Int,
) : AgenteIA {
    private val pimc = Pimc(modello, nDet)

    /**
     * Always marked non-remote; AgenteOnline falls back to this agent and adds only the avviso.
     */
    override fun scegli(stato: StatoGioco): SceltaIA =
        SceltaIA(pimc.scegliCarta(stato), remota = false, versioneModello = modello.versione, nDet = nDet)
}
