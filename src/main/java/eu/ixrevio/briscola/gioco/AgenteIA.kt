package eu.ixrevio.briscola.gioco

import eu.ixrevio.briscola.core.StatoGioco

/** Sceglie la carta che gioca l'IA nello stato dato. */
interface AgenteIA {
    /**
     * Implementations may block, as the online agent waits on the network, so callers should not
     * invoke this on the main thread.
     */
    fun scegli(stato: StatoGioco): SceltaIA
}
