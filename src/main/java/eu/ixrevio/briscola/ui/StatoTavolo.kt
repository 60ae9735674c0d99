package eu.ixrevio.briscola.ui

import eu.ixrevio.briscola.core.Carta

/**
 * Immutable table snapshot. The opponent's hand is exposed only as a count, and esitoPartita
 * defaults to null, so states built without it carry no outcome.
 */
data class StatoTavolo(
    val fase: Fase,
    val mano: List<Carta>,          // carte in mano all'umano
    val carteAvv: Int,              // carte in mano all'avversario (solo conteggio)
    val cartaUmano: Carta?,         // carta umana sul tavolo
    val cartaAvv: Carta?,           // carta dell'avversario sul tavolo
    val briscola: Carta,
    val briscolaNelMazzo: Boolean,
    val carteNelMazzo: Int,         // carte ancora nel mazzo
    val punti: Int,                 // punti dell'umano
    val puntiAvv: Int,              // punti dell'avversario
    val messaggio: String,
    val esitoPartita: String? = null,
)
