package eu.ixrevio.briscola

import eu.ixrevio.briscola.core.LogPartita
import eu.ixrevio.briscola.core.Partita

/** Una partita giocata con la prima carta di ogni mano, e il suo log; chiusa se finisce. */
fun partitaGiocata(seme: Long, mani: Int = 20): Pair<Partita, LogPartita> {
    // reset comes before LogPartita.nuovo, so the log sees the dealt cards.
    val p = Partita(seme).also { it.reset() }
    val log = LogPartita.nuovo(p, "Medio", 50, "v1")
    // Twenty hands of two cards use all 40 cards.
    repeat(mani) { log.aggiungiMano(p.giocaCarte(p.carte1.first(), p.carte2.first()), 1.0, 0.5) }
    // With fewer hands the game is not finished, and the log stays open.
    if (p.finita()) log.chiudi(p, true, 300.0)
    return p to log
}
