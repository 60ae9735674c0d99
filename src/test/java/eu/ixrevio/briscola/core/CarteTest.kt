package eu.ixrevio.briscola.core

import org.junit.Assert.assertEquals
import org.junit.Test

class CarteTest {
    /**
     * The suit numbers follow the order in Carta: bastoni 0, denari 1, coppe 2, spade 3.
     */
    private val bastoni = 0
    private val coppe = 2
    private val spade = 3

    /** Punti della mano e chi prende (1 la prima carta, 2 la seconda), briscola spade. */
    private fun presa(prima: Carta, seconda: Carta) = Carte.cartaVincente(prima, seconda, spade)

    @Test
    fun presa_segnoDiUscitaBriscolaEPunti() {
        // Stesso segno: prende la più forte (asso, tre, re, cavallo, fante, 7 ... 2).
        assertEquals(14 to 1, presa(Carta(3, bastoni), Carta(10, bastoni)))
        // The fante beats the 7 on strength: 2 + 0 points.
        assertEquals(2 to 2, presa(Carta(7, bastoni), Carta(8, bastoni)))
        // The 4 beats the 2 on strength even though neither card is worth points.
        assertEquals(0 to 2, presa(Carta(2, coppe), Carta(4, coppe)))
        // Altro segno, non briscola: prende chi è uscito, anche contro un asso.
        assertEquals(11 to 1, presa(Carta(2, bastoni), Carta(1, coppe)))
        // Briscola su una carta d'altro segno, anche la più bassa sul carico più alto.
        assertEquals(11 to 2, presa(Carta(1, bastoni), Carta(2, spade)))
        // When briscola leads, a card of another suit never takes, even an ace.
        assertEquals(11 to 1, presa(Carta(2, spade), Carta(1, bastoni)))
        // Tra briscole prende la più alta.
        assertEquals(21 to 2, presa(Carta(3, spade), Carta(1, spade)))
        // The tre beats the re: 10 + 4 = 14.
        assertEquals(14 to 1, presa(Carta(3, spade), Carta(10, spade)))
    }
}
