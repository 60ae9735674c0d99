package eu.ixrevio.briscola.core

/**
 * Una carta del mazzo da 40: [valore] da 1 a 10 (1 asso, 8 fante, 9 cavallo, 10 re),
 * [segno] da 0 a 3 (bastoni, denari, coppe, spade).
 */
data class Carta(val valore: Int, val segno: Int) {
    /** Identificativo 0..39: `(valore - 1) * 4 + segno`. */
    val id: Int get() = (valore - 1) * 4 + segno

    /** Nome leggibile, per esempio "Asso di denari". */
    val nome: String get() = "${NOMI_VALORE[valore - 1]} di ${NOMI_SEGNO[segno]}"

    /** Punti della carta: asso 11, tre 10, re 4, cavallo 3, fante 2, le altre 0. */
    val punti: Int get() = Carte.ID_PUNTI[id]

    /** La carta come si scrive nei log e si invia al server: `[valore, segno]`. */
    fun comeLista(): List<Int> = listOf(valore, segno)

    companion object {
        private val NOMI_VALORE = arrayOf(
            "Asso", "Due", "Tre", "Quattro", "Cinque", "Sei", "Sette", "Fante", "Cavallo", "Re",
        )
        private val NOMI_SEGNO = arrayOf("bastoni", "denari", "coppe", "spade")

        // Inverse of id: id 5 gives Carta(2, 1), and (2 - 1) * 4 + 1 = 5. No range check; a bad id
        // only fails later, in nome or punti.
        fun daId(id: Int): Carta = Carta(id / 4 + 1, id % 4)
    }
}
