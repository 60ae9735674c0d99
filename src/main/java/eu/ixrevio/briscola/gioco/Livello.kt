package eu.ixrevio.briscola.gioco

/**
 * Livello di difficoltà: il numero di simulazioni (determinizzazioni) usate da
 * PIMC.
 *
 * ESTREMA è solo online: se il server non risponde, la ricerca parte sul telefono
 * al livello [DIFFICILE].
 */
enum class Livello(val nome: String, val nDet: Int?, val soloOnline: Boolean = false) {
    MOLTO_FACILE("Molto facile", 1),
    FACILE("Facile", 10),
    MEDIO("Medio", 50),
    DIFFICILE("Difficile", 500),
    /**
     * With no simulation count of its own, the count sent to the server is null here.
     */
    ESTREMA("Estrema", null, soloOnline = true);

    /** Simulazioni da usare *sul telefono* (senza valore proprio si usa quello di DIFFICILE). */
    val nDetLocale: Int get() = nDet ?: DIFFICILE.nDet!!

    companion object {
        /**
         * A null or unknown name gives null rather than a default level.
         */
        fun daNome(nome: String?): Livello? = entries.firstOrNull { it.nome == nome }
    }
}
