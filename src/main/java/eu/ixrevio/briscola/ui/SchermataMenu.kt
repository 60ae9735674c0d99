/*
 * Draws the start menu as one composable that reads menu state from the shared view model and
 * sends each user action back to it as a call. The online switch, the network check and the
 * server-check flag together decide which level buttons can be pressed. The progress indicator,
 * the resume button and the notice appear only while their matching view-model state is set. The
 * notice removes itself after a delay by calling back into the view model.
 */
package eu.ixrevio.briscola.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import eu.ixrevio.briscola.gioco.Livello
import kotlinx.coroutines.delay

/**
 * Menu iniziale: nome del gioco, interruttore online/offline e scelta del
 * livello (i livelli "solo online" sono attivi solo online e con rete).
 *
 * @param vm stato della partita condiviso, da cui si leggono la modalità,
 *        la versione del modello in uso e l'avviso.
 */
@Composable
fun SchermataMenu(vm: GiocoViewModel) {
    // Read once per composition and used both by the online subtitle and by every level's enabled
    // test, so the two agree within one frame.
    val reteDisponibile = vm.reteDisponibile()
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // The outer padding comes before the clip, so the rounded panel sits inset from the screen
        // edge. The inner padding comes after verticalScroll, so that spacing scrolls along with
        // the content.
        Column(
            modifier = Modifier
                .widthIn(max = 420.dp)
                .fillMaxWidth()
                .padding(16.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(ColoriBriscola.pannello)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                "Briscola",
                color = ColoriBriscola.testoPannello,
                fontSize = 36.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(4.dp))
            Text("Scegli il livello", color = ColoriBriscola.testoPannello, fontSize = 20.sp)
            Spacer(Modifier.height(16.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight makes this column take all the width the Switch leaves free, which
                // pushes the Switch to the right edge.
                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                    Text(
                        if (vm.online) "Online" else "Offline",
                        color = ColoriBriscola.testoPannello,
                        fontWeight = FontWeight.Bold
                    )
                    // When online but with no network, a note is added saying the move is computed
                    // on the phone instead. The text only reports this state and does not change
                    // the mode.
                    Text(
                        if (vm.online) {
                            "La mossa dell'IA è calcolata dal server" +
                                if (reteDisponibile) "" else " (nessuna rete ora: calcolo sul telefono)"
                        } else {
                            "La mossa dell'IA è calcolata sul telefono"
                        },
                        color = Color.DarkGray,
                        fontSize = 12.sp
                    )
                }
                // The switch always shows vm.online, so it moves only if impostaOnline actually
                // changes that value.
                Switch(checked = vm.online, onCheckedChange = { vm.impostaOnline(it) })
            }
            Spacer(Modifier.height(12.dp))
            // One button is drawn for each Livello entry, in declaration order.
            for (livello in Livello.entries) {
                // A level is enabled only when no server check is running, and a soloOnline level
                // also needs both online mode and network. Example: online=true, network=false
                // gives false for a soloOnline level but true for the others. During a check every
                // button is disabled.
                val attivo = (!livello.soloOnline || (vm.online && reteDisponibile)) &&
                    !vm.verificaEstrema
                Button(
                    onClick = { vm.scegliLivello(livello) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 3.dp),
                    enabled = attivo
                ) {
                    // Labels the soloOnline levels, so a disabled button still shows why it cannot
                    // be chosen.
                    Text(if (livello.soloOnline) "${livello.nome} (solo online)" else livello.nome)
                }
            }
            // This is the same flag that disables all the level buttons above, so the spinner
            // explains why they are greyed out.
            if (vm.verificaEstrema) {
                Spacer(Modifier.height(8.dp))
                CircularProgressIndicator(modifier = Modifier.height(24.dp))
                Text("Verifica del server...", fontSize = 12.sp)
            }
            Spacer(Modifier.height(12.dp))
            // The resume button appears only while a game is in progress.
            if (vm.partitaInCorso) {
                OutlinedButton(
                    onClick = { vm.riprendi() },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Riprendi partita") }
            }
            OutlinedButton(
                onClick = { vm.apriImpostazioni() },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Impostazioni audio") }
            Spacer(Modifier.height(8.dp))
            // Versione del modello in uso.
            Text(
                "Modello v${vm.versioneModello}",
                color = Color.Gray,
                fontSize = 12.sp
            )
            // When there is no notice, nothing is drawn and the effect leaves composition. Its
            // pending delay is cancelled, so chiudiAvviso is not called for a notice that was
            // already cleared some other way.
            vm.avviso?.let { avviso ->
                // L'avviso resta visibile per 5 secondi e poi sparisce da solo;
                // cambiando testo il timer riparte.
                LaunchedEffect(avviso) {
                    delay(5000)
                    vm.chiudiAvviso()
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    avviso,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(ColoriBriscola.avviso)
                        .padding(10.dp),
                    color = Color.Black,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
