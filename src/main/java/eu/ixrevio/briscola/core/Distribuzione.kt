package eu.ixrevio.briscola.core

/** La distribuzione iniziale di una partita: briscola, le due mani, il mazzo e chi gioca prima. */
data class Distribuzione(
    val briscolaCarta: Carta,
    val manoIniziale: List<Carta>,
    val manoInizialeAvv: List<Carta>,
    val mazzo: List<Carta>,
    val giocaPrima: Int,
) {
    /**
     * A missing or null key makes the read throw. Nothing checks that the cards are distinct or
     * that they add up to 40.
     */
    companion object {
        /** Rilegge le chiavi scritte da [LogPartita.nuovo]. */
        fun daLog(dati: Map<String, Any?>): Distribuzione = Distribuzione(
            briscolaCarta = Carte.daJson(dati["briscola_carta"]),
            manoIniziale = Carte.listaDaJson(dati["mano_iniziale"]),
            manoInizialeAvv = Carte.listaDaJson(dati["mano_iniziale_avv"]),
            mazzo = Carte.listaDaJson(dati["mazzo"]),
            giocaPrima = Json.intero(dati["gioca_prima"]),
        )
    }
}
