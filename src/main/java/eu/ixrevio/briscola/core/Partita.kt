/*
 * Holds the state of a two-player briscola game. reset deals the cards, either shuffled with the
 * optionally seeded Random or copied from a Distribuzione, and must run before any other call
 * because briscolaCarta is lateinit. Each giocaCarte call then settles one trick, credits its
 * points to the winner, lets the winner lead next, and refills both hands. The face-up briscola is
 * drawn as the final card, and ultimaMano and carteFinite record when that happens. stato builds a
 * snapshot from one player's side.
 */
package eu.ixrevio.briscola.core

import java.util.Random

/** Partita di briscola tra due giocatori: mazzo, mani, prese e punteggi. */
class Partita(seed: Long? = null) {
    private val random: Random = if (seed != null) Random(seed) else Random()

    lateinit var briscolaCarta: Carta
        private set
    val briscola: Int get() = briscolaCarta.segno

    var carte1 = mutableListOf<Carta>()
        private set
    var carte2 = mutableListOf<Carta>()
        private set
    var mazzo = mutableListOf<Carta>()
        private set

    /** 1 = la prima carta la gioca il giocatore 1, 2 = il giocatore 2. */
    var giocaPrima = 1
        private set
    var carteUscite = mutableListOf<Carta>()
        private set
    var turno = 0
        private set

    var puntiTot1 = 0
        private set
    var puntiTot2 = 0
        private set

    /** 0 = prima dell'ultima pesca, 1 = e' stata pescata l'ultima carta (briscola). */
    var ultimaMano = 0
        private set

    /** 0 = si pesca ancora, 1 = pescata anche la briscola: niente piu' pesche. */
    var carteFinite = 0
        private set

    fun reset(distribuzione: Distribuzione? = null) {
        if (distribuzione == null) {
            val mescolato = (0 until 40).toMutableList()
            // Fisher-Yates con il Random iniettato.
            for (i in mescolato.size - 1 downTo 1) {
                val j = random.nextInt(i + 1)
                val tmp = mescolato[i]; mescolato[i] = mescolato[j]; mescolato[j] = tmp
            }
            // Shuffled position 0 becomes the face-up briscola, positions 1-3 go to player 1, 4-6
            // to player 2, and the remaining 33 form the draw pile.
            val mazzoId = mescolato.map { Carta.daId(it) }
            briscolaCarta = mazzoId[0]
            carte1 = mazzoId.subList(1, 4).toMutableList()
            carte2 = mazzoId.subList(4, 7).toMutableList()
            mazzo = mazzoId.subList(7, 40).toMutableList()
            // Player 1 leads only when the draw is strictly above 0.5.
            giocaPrima = if (random.nextDouble() > 0.5) 1 else 2
        } else {
            briscolaCarta = distribuzione.briscolaCarta
            carte1 = distribuzione.manoIniziale.toMutableList()
            carte2 = distribuzione.manoInizialeAvv.toMutableList()
            mazzo = distribuzione.mazzo.toMutableList()
            giocaPrima = distribuzione.giocaPrima
        }
        turno = 0
        puntiTot1 = 0
        puntiTot2 = 0
        // The briscola is counted as already seen from the start, because it lies face up.
        carteUscite = mutableListOf(briscolaCarta)
        ultimaMano = 0
        carteFinite = 0
    }

    fun distribuzione(): Distribuzione = Distribuzione(
        briscolaCarta = briscolaCarta,
        manoIniziale = carte1.toList(),
        manoInizialeAvv = carte2.toList(),
        mazzo = mazzo.toList(),
        giocaPrima = giocaPrima
    )

    fun finita(): Boolean = carte1.isEmpty() && carte2.isEmpty()

    /**
     * Adds 1 for the briscola while it is still undrawn. For example, an empty pile with
     * ultimaMano 0 still gives 1.
     */
    val carteNelMazzo: Int get() = mazzo.size + if (ultimaMano == 0) 1 else 0

    private fun pesca(): Carta {
        if (mazzo.isNotEmpty()) return mazzo.removeAt(0)
        ultimaMano = 1
        return briscolaCarta
    }

    fun stato(idGiocatore: Int, cartaGiocataAvv: Carta? = null): StatoGioco {
        // True when the player asked for is the one who leads this trick.
        val avvPrima = idGiocatore == giocaPrima
        return StatoGioco(
            mano = if (idGiocatore == 1) carte1.toList() else carte2.toList(),
            briscolaCarta = briscolaCarta,
            giocaPerPrimo = if (avvPrima) 1 else 0,
            cartaGiocataAvv = cartaGiocataAvv,
            carteUscite = carteUscite.toList(),
            turno = turno,
            punti = if (idGiocatore == 1) puntiTot1 else puntiTot2,
            puntiAvv = if (idGiocatore == 1) puntiTot2 else puntiTot1
        )
    }

    fun giocaCarte(carta1: Carta, carta2: Carta): RecordMano {
        // carta1 is always player 1's card, whoever leads. Hands are copied before removal so that
        // the record holds them as they were before the trick.
        require(carte1.contains(carta1) && carte2.contains(carta2)) { "carta non presente in mano" }
        val manoIn1 = carte1.toList()
        val manoIn2 = carte2.toList()
        val giocaPrimaIn = giocaPrima
        val turnoIn = turno

        carteUscite.add(carta1); carteUscite.add(carta2)
        carte1.remove(carta1); carte2.remove(carta2)

        val puntiChiVince: Int
        val vincitore: Int
        // The leader's card is passed first. The second value of the result is then mapped back to
        // player numbers, with the mapping reversed when player 2 leads.
        if (giocaPrima == 1) {
            val esito = Carte.cartaVincente(carta1, carta2, briscola)
            puntiChiVince = esito.first
            vincitore = if (esito.second == 1) 1 else 2
        } else {
            val esito = Carte.cartaVincente(carta2, carta1, briscola)
            puntiChiVince = esito.first
            vincitore = if (esito.second == 2) 1 else 2
        }

        // The trick's winner leads the next one.
        if (vincitore == 1) {
            giocaPrima = 1
            puntiTot1 += puntiChiVince
        } else {
            giocaPrima = 2
            puntiTot2 += puntiChiVince
        }

        // The winner draws first. With one pile card left, the winner takes it and the other
        // player gets the briscola through pesca, which sets ultimaMano.
        if (carteFinite == 0) {
            if (giocaPrima == 1) {
                carte1.add(pesca())
                carte2.add(pesca())
            } else {
                carte2.add(pesca())
                carte1.add(pesca())
            }
        }
        // After the briscola has been drawn, later tricks draw nothing and the hands shrink to
        // empty, which is when finita becomes true.
        if (carteFinite == 0 && ultimaMano == 1) carteFinite = 1

        // The record pairs the turn, leader and hands from before the trick with the totals from
        // after it. vincitore is the player who won.
        turno++
        return RecordMano(
            turno = turnoIn,
            giocaPrima = giocaPrimaIn,
            mano = manoIn1,
            manoAvv = manoIn2,
            carta = carta1,
            cartaAvv = carta2,
            vincitore = giocaPrima,
            puntiMano = puntiChiVince,
            punti = puntiTot1,
            puntiAvv = puntiTot2
        )
    }
}
