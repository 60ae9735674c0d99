/*
 * Picks what to draw from the view model's current screen, over a full-size box painted in the
 * table colour. Each of the four Schermata values has its own branch. Only the game screen
 * receives the card-image cache, which is built once from the application context and kept across
 * recompositions by remember.
 */
package eu.ixrevio.briscola.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

/** La schermata corrente di [vm] sul colore del tavolo. */
@Composable
fun App(vm: GiocoViewModel) {
    val context = LocalContext.current
    // Una sola cache di immagini per tutta l'app.
    val immagini = remember { ImmaginiCarte(context.applicationContext) }
    Box(Modifier.fillMaxSize().background(ColoriBriscola.tavolo)) {
        when (vm.schermata) {
            // While loading, the only thing drawn is a spinner centred in the box.
            Schermata.CARICAMENTO -> CircularProgressIndicator(Modifier.align(Alignment.Center))
            Schermata.MENU -> SchermataMenu(vm)
            Schermata.GIOCO -> SchermataGioco(vm, immagini)
            Schermata.IMPOSTAZIONI -> SchermataImpostazioni(vm)
        }
    }
}
