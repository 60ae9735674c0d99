package eu.ixrevio.briscola.gioco

import eu.ixrevio.briscola.core.Carta

/** Carta scelta, dove è stata eseguita la ricerca e con che modello. */
data class SceltaIA(
    val carta: Carta,
    val remota: Boolean,
    val versioneModello: Int,
    val nDet: Int?,
    /** Valorizzato se si è chiesto al server ma la ricerca è partita sul telefono. */
    val avviso: String? = null,
)
