package eu.ixrevio.briscola.gioco

/** Modalità di gioco: [ONLINE] o [OFFLINE]. */
enum class Modalita(val chiave: String, val etichetta: String) {
    ONLINE("online", "Online"),
    OFFLINE("offline", "Offline");

    companion object {
        /**
         * A null or unknown key gives null, so callers pick the default mode.
         */
        fun daChiave(c: String?): Modalita? = entries.firstOrNull { it.chiave == c }
    }
}
