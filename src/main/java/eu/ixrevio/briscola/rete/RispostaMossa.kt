package eu.ixrevio.briscola.rete

import eu.ixrevio.briscola.core.Carta

/** La carta proposta + metadati del modello. */
data class RispostaMossa(
    val carta: Carta,
    val modelVersion: Int?,
    val nDet: Int?,
    val elapsedMs: Double?
)
