package eu.ixrevio.briscola.rete

import java.io.IOException

/** Errore di rete con un messaggio leggibile. */
class ErroreRete(messaggio: String, causa: Throwable? = null) : IOException(messaggio, causa)
