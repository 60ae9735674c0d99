package eu.ixrevio.briscola.ui

import eu.ixrevio.briscola.dati.Statistiche
import eu.ixrevio.briscola.rete.InfoVersione

/**
 * Stato della schermata "Impostazioni": contatori dei log, statistiche, messaggio, un'operazione
 * in corso e l'aggiornamento del modello da proporre.
 */
data class StatoImpostazioni(
    val inAttesa: Int = 0,
    val inviati: Int = 0,
    val rifiutati: Int = 0,
    val statistiche: Statistiche? = null,
    val messaggio: String? = null,
    val inCorso: Boolean = false,
    val aggiornamento: InfoVersione? = null,
)
