package eu.ixrevio.briscola.dati

/** I conteggi complessivi e per ogni sottoclasse (livello, modalita, livello+modalita). */
data class Statistiche(
    val totale: Conteggio,
    val perLivello: Map<String, Conteggio>,
    val perModalita: Map<String, Conteggio>,
    val perLivelloModalita: Map<String, Conteggio>,
)
