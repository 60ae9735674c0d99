package eu.ixrevio.briscola.core

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test

class PimcTest {
    @Test
    fun scegliCarta_nelFinalePrendeLAssoConLaBriscola() {
        val modello = Modello.daJson(File("src/main/assets/modello_base.json").readText())
        // Briscola spade, mazzo vuoto: l'avversario apre con l'asso di bastoni e gli resta una
        // carta. Il tre di spade prende 21 punti; il due di coppe li lascerebbe all'avversario.
        val treSpade = Carta(3, 3)
        val mano = listOf(Carta(2, 2), treSpade)
        val asso = Carta(1, 0)
        val ignota = Carta(4, 1)
        // All other cards count as already out, so the only unknown card is ignota.
        val uscite = (0 until 40).map { Carta.daId(it) } - mano.toSet() - asso - ignota
        val stato = StatoGioco(mano, Carta(10, 3), 0, asso, uscite, 18, 40, 40)
        // The tre di spade is briscola, so it takes the asso: 11 + 10 = 21.
        assertEquals(treSpade, Pimc(modello, 10).scegliCarta(stato))
    }
}
