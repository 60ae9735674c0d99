/*
 * Renders a scrollable settings panel from the state in vm.impostazioni: the active model version
 * with an update check, counts of sent, pending and rejected game logs, win/draw/loss statistics
 * by mode and by level, and static app info. Every button only forwards to a view-model method,
 * and the screen reads st.inCorso to disable the action buttons while an operation runs. When
 * st.aggiornamento is non-null, a confirmation dialog is drawn over the panel, and its two
 * outcomes call confermaAggiornamento or annullaAggiornamento. The private helpers Titolo,
 * Sottotitolo and RigaConteggio give section headings and count rows a uniform layout.
 */
package eu.ixrevio.briscola.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import eu.ixrevio.briscola.BriscolaApp
import eu.ixrevio.briscola.dati.Conteggio
import eu.ixrevio.briscola.gioco.Livello
import eu.ixrevio.briscola.gioco.Modalita

/**
 * La schermata impostazioni: modello, log delle partite, statistiche e informazioni.
 *
 * Mentre [vm.impostazioni.inCorso] è vero i pulsanti di controllo e di invio sono disabilitati.
 */
@Composable
fun SchermataImpostazioni(vm: GiocoViewModel) {
    val st = vm.impostazioni

    // Modifier order matters here: the first padding leaves a margin outside the rounded, tinted
    // panel. verticalScroll comes before the second padding, so the inner spacing scrolls together
    // with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(12.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(ColoriBriscola.pannello)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Row(modifier = Modifier.fillMaxWidth()) {
            // The weight(1f) title takes all the free width, which pushes the Chiudi button to the
            // right end of the row.
            Text(
                "Impostazioni e statistiche",
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = { vm.chiudiImpostazioni() }) { Text("Chiudi") }
        }

        // The banner exists only while messaggio is non-null, so a null value removes it entirely.
        st.messaggio?.let { msg ->
            Text(
                msg,
                color = Color.Black,
                fontSize = 14.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(ColoriBriscola.avviso)
                    .padding(10.dp),
            )
        }

        // --- Modello ---
        Titolo("Modello")
        Text("Versione attiva: v${vm.versioneModello}")
        // Disabled while inCorso, so the check cannot be started again while an operation is still
        // running.
        Button(
            onClick = { vm.controllaPesi() },
            enabled = !st.inCorso,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Controlla aggiornamenti del modello") }

        // --- Log partite ---
        Titolo("Log delle partite")
        Text("Inviati: ${st.inviati}")
        Text("In attesa di invio: ${st.inAttesa}")
        // The rejected count is shown only when it is positive, so a zero hides the line.
        if (st.rifiutati > 0) Text("Rifiutati dal server: ${st.rifiutati}")
        OutlinedButton(
            onClick = { vm.inviaOra() },
            enabled = !st.inCorso,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Invia le partite in attesa") }

        // --- Statistiche ---
        val stats = st.statistiche
        Titolo("Statistiche")
        // A null statistiche value is treated as not yet loaded, and a placeholder is shown
        // instead of the rows.
        if (stats == null) {
            Text("Caricamento...")
        } else {
            RigaConteggio("Totale", stats.totale, grassetto = true)
            // Interrupted games appear as a separate grey note, and only when there is at least
            // one.
            if (stats.totale.interrotte > 0)
                Text(
                    "Partite interrotte (non contate): ${stats.totale.interrotte}",
                    fontSize = 12.sp,
                    color = Color.Gray,
                )
            Sottotitolo("Per modalità")
            // Every mode gets a row even without data, because a missing map key falls back to a
            // fresh Conteggio().
            Modalita.values().forEach { m ->
                RigaConteggio(m.etichetta, stats.perModalita[m.chiave] ?: Conteggio())
            }
            Sottotitolo("Per livello")
            // perLivello is keyed by lv.nome, but perModalita is keyed by m.chiave. The combined
            // map uses "nome|chiave", joining both with a pipe. Unlike the level rows, the
            // indented sub-rows appear only for keys that exist in the map.
            Livello.values().forEach { lv ->
                RigaConteggio(lv.nome, stats.perLivello[lv.nome] ?: Conteggio())
                // dettaglio per modalità, solo dove ci sono dati
                Modalita.values().forEach { m ->
                    stats.perLivelloModalita["${lv.nome}|${m.chiave}"]?.let { c ->
                        RigaConteggio("   ${m.etichetta}", c, piccolo = true)
                    }
                }
            }
        }

        // --- Info ---
        Titolo("Informazioni")
        Text("Versione app: 1.0.0", fontSize = 13.sp)
        Text("Server: ${BriscolaApp.SERVER}", fontSize = 13.sp)
        Text(
            "Immagini delle carte: carte piacentine, Wikimedia Commons (pubblico dominio).",
            fontSize = 12.sp,
            color = Color.Gray,
        )
        Spacer(Modifier.height(12.dp))
    }

    // Copying the property into a local val lets the null check smart-cast it for use inside the
    // dialog lambdas.
    val aggiornamento = st.aggiornamento
    if (aggiornamento != null) {
        // The dialog sits outside the Column, so it appears over the whole panel. Tapping outside
        // and pressing Annulla both call annullaAggiornamento. The size and date fragments are
        // added only when non-null, and the size is divided by 1024 to show KB.
        AlertDialog(
            onDismissRequest = { vm.annullaAggiornamento() },
            title = { Text("Aggiornamento del modello") },
            text = {
                Text(
                    "È disponibile il modello v${aggiornamento.latestVersion} " +
                        "(attuale v${vm.versioneModello})" +
                        (aggiornamento.size?.let { ", ${it / 1024} KB" } ?: "") +
                        (aggiornamento.publishedAt?.let { ", pubblicato il $it" } ?: "") +
                        ". Scaricarlo e attivarlo?",
                )
            },
            confirmButton = { Button(onClick = { vm.confermaAggiornamento() }) { Text("Aggiorna") } },
            dismissButton = { TextButton(onClick = { vm.annullaAggiornamento() }) { Text("Annulla") } },
        )
    }
}

/**
 * The top spacer separates each section from the one before it, and the divider underlines the
 * heading.
 */
@Composable
private fun Titolo(testo: String) {
    Spacer(Modifier.height(14.dp))
    Text(testo, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
}

@Composable
private fun Sottotitolo(testo: String) {
    Spacer(Modifier.height(8.dp))
    Text(testo, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * Shows a title line and an indented summary line, using 12 sp text when piccolo and bold text
 * when grassetto.
 */
@Composable
private fun RigaConteggio(titolo: String, c: Conteggio, grassetto: Boolean = false, piccolo: Boolean = false) {
    val dim = if (piccolo) 12.sp else 14.sp
    val w = if (grassetto) FontWeight.Bold else FontWeight.Normal
    Column(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(titolo, fontSize = dim, fontWeight = w)
        // With zero games played, the row shows only the text and skips the percentages. Otherwise
        // format runs on each segment before they are joined, and %.0f rounds to a whole number: a
        // percentuale of 66.7 prints as 67%, with %% giving the literal sign.
        val riga = if (c.giocate == 0) "nessuna partita"
        else "${c.giocate} giocate · V ${c.vittorie} (%.0f%%)".format(c.percentuale(c.vittorie)) +
            " · P ${c.pareggi} (%.0f%%)".format(c.percentuale(c.pareggi)) +
            " · S ${c.sconfitte} (%.0f%%)".format(c.percentuale(c.sconfitte))
        Text(riga, fontSize = dim, color = Color.DarkGray, modifier = Modifier.padding(start = 12.dp))
    }
}
