/*
 * Draws the end-of-game panel from a table state: the outcome in the colour ColoriBriscola.esito
 * gives it, the two scores, and two buttons that hand control back to the view model, one to start
 * another game and one to return to the menu.
 */
package eu.ixrevio.briscola.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Pannello di fine partita: esito, punteggi, "Gioca ancora" e ritorno al menu. */
@Composable
fun FineOverlay(t: StatoTavolo, vm: GiocoViewModel) {
    // Padding is applied both before and after clip and background: the outer 24 dp is a margin
    // outside the rounded panel, and the inner 24 dp spaces the content inside it.
    Column(
        Modifier
            .padding(24.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(ColoriBriscola.pannello)
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null outcome shows as empty text, and the colour function still receives that null.
        Text(
            t.esitoPartita ?: "",
            color = ColoriBriscola.esito(t.esitoPartita),
            fontSize = 30.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(8.dp))
        Text("Tu: ${t.punti} · Avversario: ${t.puntiAvv}", color = ColoriBriscola.testoPannello, fontSize = 18.sp)
        Spacer(Modifier.height(16.dp))
        Button(onClick = { vm.giocaAncora() }) { Text("Gioca ancora") }
        OutlinedButton(onClick = { vm.mostraMenu() }) { Text("Menu") }
    }
}
