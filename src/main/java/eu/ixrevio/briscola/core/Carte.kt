package eu.ixrevio.briscola.core

/** Regole di presa e punti della briscola, e lettura delle carte scritte da [Carta.comeLista]. */
object Carte {
    /** Punti per valore (indice `valore - 1`). */
    private val PUNTI_VALORE = intArrayOf(11, 0, 10, 0, 0, 0, 0, 2, 3, 4)

    /** Forza di presa per valore: asso, tre, re, cavallo, fante, 7, 6, 5, 4, 2. */
    private val FORZA_VALORE = intArrayOf(10, 1, 9, 2, 3, 4, 5, 6, 7, 8)

    /** Punti di ogni carta per id. */
    val ID_PUNTI: IntArray = IntArray(40) { PUNTI_VALORE[it / 4] }

    /**
     * Vero se la carta giocata per seconda prende: più forte nello stesso segno, oppure
     * briscola su una carta d'altro segno.
     */
    fun vinceSecondo(primoId: Int, secondoId: Int, segnoBriscola: Int): Boolean =
        if (primoId % 4 == secondoId % 4) FORZA_VALORE[secondoId / 4] > FORZA_VALORE[primoId / 4]
        else secondoId % 4 == segnoBriscola

    /** Punti della mano e chi la prende: 1 la carta giocata per prima, 2 la seconda. */
    fun cartaVincente(prima: Carta, seconda: Carta, briscola: Int): Pair<Int, Int> =
        Pair(prima.punti + seconda.punti, if (vinceSecondo(prima.id, seconda.id, briscola)) 2 else 1)

    /** Una carta da `[valore, segno]`; i numeri possono essere Int, Long o Double. */
    fun daJson(v: Any?): Carta {
        // A non-list value, or one with fewer than two elements, throws. Extra elements are
        // ignored. Value and suit are not checked against 1..10 and 0..3.
        val l = Json.lista(v)
        return Carta(Json.intero(l[0]), Json.intero(l[1]))
    }

    /**
     * An empty list gives no cards. One bad element makes the whole read throw.
     */
    fun listaDaJson(v: Any?): List<Carta> = Json.lista(v).map { daJson(it) }
}
