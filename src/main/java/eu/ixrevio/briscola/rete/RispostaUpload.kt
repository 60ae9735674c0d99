package eu.ixrevio.briscola.rete

/** Esito di un upload: elementi salvati, già presenti (duplicati) e scartati. */
data class RispostaUpload(
    val stored: List<String>,
    val duplicates: List<String>,
    val rejected: List<Pair<String, String>>
)
