/*
 * Holds one snapshot of a game's state and converts it to and from a string-keyed map. Each card
 * goes out through comeLista and comes back through Carte.daJson, so the two methods mirror each
 * other.
 */
package eu.ixrevio.briscola.core

data class StatoGioco(
    val mano: List<Carta>,
    val briscolaCarta: Carta,
    val giocaPerPrimo: Int,
    val cartaGiocataAvv: Carta?,
    val carteUscite: List<Carta>,
    val turno: Int,
    val punti: Int,
    val puntiAvv: Int
) {
    /**
     * A LinkedHashMap keeps the keys in this written order. A missing opponent card stays a null
     * entry rather than being dropped.
     */
    fun comeMappa(): LinkedHashMap<String, Any?> = linkedMapOf(
        "mano" to mano.map { it.comeLista() },
        "briscola_carta" to briscolaCarta.comeLista(),
        "gioca_per_primo" to giocaPerPrimo,
        "carta_giocata_avv" to cartaGiocataAvv?.comeLista(),
        "carte_uscite" to carteUscite.map { it.comeLista() },
        "turno" to turno,
        "punti" to punti,
        "punti_avv" to puntiAvv
    )

    companion object {
        // If turno, punti or punti_avv are absent, 0L is used, so they default to 0. An absent
        // carta_giocata_avv becomes null. The other keys are passed to the helpers unchecked.
        fun daMappa(m: Map<String, Any?>) = StatoGioco(
            mano = Carte.listaDaJson(m["mano"]),
            briscolaCarta = Carte.daJson(m["briscola_carta"]),
            giocaPerPrimo = Json.intero(m["gioca_per_primo"]),
            cartaGiocataAvv = m["carta_giocata_avv"]?.let { Carte.daJson(it) },
            carteUscite = Carte.listaDaJson(m["carte_uscite"]),
            turno = Json.intero(m["turno"] ?: 0L),
            punti = Json.intero(m["punti"] ?: 0L),
            puntiAvv = Json.intero(m["punti_avv"] ?: 0L)
        )
    }
}
