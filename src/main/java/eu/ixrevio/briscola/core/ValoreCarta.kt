/*
 * Pairs one card with a Double score as an immutable value.
 */
package eu.ixrevio.briscola.core

data class ValoreCarta(val carta: Carta, val valore: Double)
