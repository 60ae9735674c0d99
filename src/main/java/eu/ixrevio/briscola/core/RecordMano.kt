/*
 * Immutable value holding one turn's two hands, both cards played, winner, turn points and both
 * scores.
 */
package eu.ixrevio.briscola.core

data class RecordMano(val turno: Int, val giocaPrima: Int,
                      val mano: List<Carta>, val manoAvv: List<Carta>,
                      val carta: Carta, val cartaAvv: Carta,
                      val vincitore: Int, val puntiMano: Int,
                      val punti: Int, val puntiAvv: Int)
