package eu.ixrevio.briscola.ui

/** La schermata mostrata da [App]. */
enum class Schermata { CARICAMENTO, MENU, GIOCO, IMPOSTAZIONI }
