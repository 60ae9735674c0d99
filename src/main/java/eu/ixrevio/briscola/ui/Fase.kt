/*
 * Enumerates four game phases, from TURNO_UMANO through to FINE.
 */
package eu.ixrevio.briscola.ui

enum class Fase { TURNO_UMANO, TURNO_AVV, RISOLVI, FINE }
