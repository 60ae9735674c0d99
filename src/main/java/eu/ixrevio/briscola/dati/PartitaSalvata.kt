package eu.ixrevio.briscola.dati

import eu.ixrevio.briscola.core.LogPartita
import eu.ixrevio.briscola.core.Partita
import eu.ixrevio.briscola.gioco.Livello
import eu.ixrevio.briscola.gioco.Modalita

/** Una partita salvata: il diario, lo stato della partita e il contesto di gioco. */
class PartitaSalvata(
    val log: LogPartita,
    val partita: Partita,
    val livello: Livello,
    val modalita: Modalita,
    val durataPrecedente: Double,
)
