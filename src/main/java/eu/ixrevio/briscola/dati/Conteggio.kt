/*
 * Tallies outcomes immutably: win, loss or draw adds one to that count and to giocate, and any
 * other value, null included, adds only to interrotte.
 */
package eu.ixrevio.briscola.dati

import eu.ixrevio.briscola.core.LogPartita

/** Conteggio vittorie/pareggi/sconfitte sul totale, per livello o per modalità (o la loro combinazione). */
data class Conteggio(
    val giocate: Int = 0,
    val vittorie: Int = 0,
    val pareggi: Int = 0,
    val sconfitte: Int = 0,
    val interrotte: Int = 0,
) {
    fun piu(esito: String?): Conteggio = when (esito) {
        LogPartita.ESITO_VITTORIA -> copy(giocate = giocate + 1, vittorie = vittorie + 1)
        LogPartita.ESITO_SCONFITTA -> copy(giocate = giocate + 1, sconfitte = sconfitte + 1)
        LogPartita.ESITO_PAREGGIO -> copy(giocate = giocate + 1, pareggi = pareggi + 1)
        else -> copy(interrotte = interrotte + 1)
    }

    /**
     * Interrupted games stay out of giocate, so 3 wins of 4 played gives 75.0, and zero played
     * gives 0.0 rather than dividing by zero.
     */
    fun percentuale(n: Int): Double = if (giocate == 0) 0.0 else n * 100.0 / giocate
}
