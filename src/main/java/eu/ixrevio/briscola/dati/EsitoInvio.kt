package eu.ixrevio.briscola.dati

/** Esito di un invio di log: quanti inviati, quanti rifiutati, quanti rimasti, e un eventuale errore. */
data class EsitoInvio(
    val inviati: Int,
    val rifiutati: Int,
    val rimasti: Int,
    val errore: String?,
)
