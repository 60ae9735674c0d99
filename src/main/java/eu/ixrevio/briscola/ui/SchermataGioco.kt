/*
 * Draws the Briscola table with Compose from the snapshot in vm.tavolo, sizing every card from the
 * space available on screen. SchermataGioco reads that snapshot once per composition and passes
 * each card to VistaCarta, directly or through CartaSulTavolo for played cards and CartaInMano for
 * the player's hand. User actions flow back to the view model through giocaCarta, mostraMenu,
 * apriImpostazioni and chiudiAvviso. VistaCarta shows a bitmap from ImmaginiCarte when one is
 * returned, and otherwise falls back to a coloured rounded box.
 */
package eu.ixrevio.briscola.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

import eu.ixrevio.briscola.core.Carta

/** Rapporto altezza/larghezza delle carte. */
private const val RAPPORTO = 1.7f

/**
 * Renders one card at the given width with height width × RAPPORTO, e.g. 60dp wide gives 102dp
 * tall.
 */
@Composable
fun VistaCarta(
    carta: Carta?, immagini: ImmaginiCarte, larghezza: Dp,
    modifier: Modifier = Modifier, coperta: Boolean = false,
) {
    // The front is requested only for a known, face-up card, so a null carta is drawn as the back
    // even when coperta is false.
    val bitmap: ImageBitmap? = if (!coperta && carta != null) immagini.fronte(carta) else immagini.retro()
    // The corner radius is 6% of the width, e.g. 3.6dp for a 60dp card, and is used only by the
    // fallback box.
    val forma = RoundedCornerShape(larghezza * 0.06f)
    Box(modifier.size(larghezza, larghezza * RAPPORTO)) {
        if (bitmap != null) {
            // FillBounds stretches the bitmap to exactly fill the card box, whatever the bitmap's
            // own proportions.
            Image(
                bitmap = bitmap,
                contentDescription = if (!coperta && carta != null) carta.nome else "carta coperta",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds,
            )
        } else {
            // Senza immagini: riquadro colorato con il nome della carta
            Box(
                Modifier
                    .fillMaxSize()
                    .clip(forma)
                    .background(if (coperta) Color(30, 50, 130) else ColoriBriscola.pannello)
                    .border(2.dp, Color.DarkGray, forma),
                contentAlignment = Alignment.Center,
            ) {
                // Face-down or unknown cards in the fallback stay blank and show only the
                // background colour.
                if (!coperta && carta != null) {
                    Text(carta.nome, color = Color.Black, fontSize = 11.sp, textAlign = TextAlign.Center)
                }
            }
        }
    }
}

/** Tavolo da gioco completo. */
@Composable
fun SchermataGioco(vm: GiocoViewModel, immagini: ImmaginiCarte) {
    // With no table state the screen composes nothing at all.
    val t = vm.tavolo ?: return
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Dimensioni delle carte ricavate dallo spazio disponibile.
        val wMano = minOf(maxWidth / 3.5f, (maxHeight * 0.19f) / RAPPORTO)
        // With wMano = 89.4dp this gives wAvv ≈ 55.4dp, wTavolo = min(82.2, 95.2) = 82.2dp and
        // wMazzo ≈ 69.9dp.
        val wAvv = wMano * 0.62f
        val wTavolo = minOf(wMano * 0.92f, maxWidth / 4.2f)
        val wMazzo = wTavolo * 0.85f

        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(ColoriBriscola.tavoloScuro)
                    .padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                TextButton(onClick = { vm.mostraMenu() }) { Text("Menu") }
                // weight(1f) lets the label take all the width between the two buttons. A null
                // livello shows an empty name.
                Text(
                    text = "Livello: ${vm.livello?.nome ?: ""} · ${vm.modalitaPartita.etichetta}",
                    modifier = Modifier.weight(1f),
                    color = ColoriBriscola.testo, fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                )
                IconButton(onClick = { vm.apriImpostazioni() }) { Text("⚙", fontSize = 18.sp) }
            }

            // Carte avversario
            Row(
                Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                // Draws one face-down back for each card the opponent holds; only the count is
                // known here.
                repeat(t.carteAvv) {
                    VistaCarta(null, immagini, wAvv, modifier = Modifier.padding(horizontal = 4.dp), coperta = true)
                }
                // With no opponent cards, a spacer of card height keeps the rows below from moving
                // up.
                if (t.carteAvv == 0) Spacer(Modifier.height(wAvv * RAPPORTO))
            }

            // Area centrale
            Box(Modifier.fillMaxWidth().weight(1f)) {
                // Mazzo + briscola a sinistra
                Column(
                    Modifier.align(Alignment.CenterStart).padding(start = 12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // mazzo
                    Box(Modifier.size(wMazzo * 1.75f, wMazzo * RAPPORTO)) {
                        // The trump is drawn first so the deck back lands on top of it. Rotated
                        // 90° and shifted 0.6 card widths right, it sticks out from under the
                        // deck, inside a box 1.75 card widths wide.
                        if (t.briscolaNelMazzo) {
                            VistaCarta(
                                t.briscola, immagini, wMazzo,
                                modifier = Modifier.align(Alignment.CenterStart).offset(x = wMazzo * 0.6f).rotate(90f),
                                coperta = false,
                            )
                        }
                        // The back is drawn only while more than one card remains, so with exactly
                        // one left only the trump (if still in the deck) is visible.
                        if (t.carteNelMazzo > 1) {
                            VistaCarta(null, immagini, wMazzo, modifier = Modifier.align(Alignment.CenterStart), coperta = true)
                        }
                    }
                    Text("Mazzo: ${t.carteNelMazzo}", color = ColoriBriscola.testo, fontSize = 14.sp)
                    // Once the trump has left the deck, its name is written out so the trump suit
                    // stays visible.
                    if (!t.briscolaNelMazzo) {
                        Text("Briscola: ${t.briscola.nome}", color = ColoriBriscola.testo, fontSize = 12.sp)
                    }
                }

                // Carte giocate
                Row(
                    modifier = Modifier.align(Alignment.Center).offset(x = wMazzo * 0.55f),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The opponent's card sits on the left and the player's on the right; the row
                    // is nudged right by 0.55 deck widths.
                    CartaSulTavolo(carta = t.cartaAvv, immagini = immagini, larghezza = wTavolo, avversario = true)
                    CartaSulTavolo(carta = t.cartaUmano, immagini = immagini, larghezza = wTavolo, avversario = false)
                }
            }

            // Banner stato + Tu punti
            Text(
                text = t.messaggio,
                modifier = Modifier.fillMaxWidth().height(28.dp),
                color = ColoriBriscola.testo, fontSize = 18.sp,
                textAlign = TextAlign.Center, fontWeight = FontWeight.Medium,
            )
            // Shows only the player's points; the opponent's score is not drawn on this screen.
            Text(
                text = "Tu: ${t.punti}",
                modifier = Modifier.padding(start = 16.dp),
                color = ColoriBriscola.testo, fontSize = 16.sp,
            )

            // Mano umano (in basso)
            Row(
                Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 14.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                // Cards are tappable only during Fase.TURNO_UMANO, and each tap passes that exact
                // card to giocaCarta.
                t.mano.forEach { c ->
                    CartaInMano(
                        carta = c, immagini = immagini, larghezza = wMano,
                        giocabile = t.fase == Fase.TURNO_UMANO,
                        onClick = { vm.giocaCarta(c) },
                    )
                }
                // The spacer matches a card's height plus 10dp so the row keeps its size when the
                // hand is empty.
                if (t.mano.isEmpty()) Spacer(Modifier.height(wMano * RAPPORTO + 10.dp))
            }
        }

        // Avviso: compare sopra l'area di gioco e si spegne da solo
        vm.avviso?.let { msg ->
            LaunchedEffect(msg) { delay(2600); vm.chiudiAvviso() }
            // The effect above is keyed on the message text, so a new text restarts the 2600ms
            // auto-close. Tapping closes it at once. Top padding of 52dp places it below the top
            // bar.
            Text(
                text = msg,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(start = 12.dp, top = 52.dp, end = 12.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(ColoriBriscola.avviso)
                    .clickable { vm.chiudiAvviso() }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                color = Color.Black, fontSize = 13.sp,
            )
        }

        // Overlay fine partita
        if (t.fase == Fase.FINE) {
            // Covers the whole table with black at alpha 140/255 while the end-of-game panel is
            // shown.
            Box(
                Modifier.fillMaxSize().background(Color(0, 0, 0, 140)).clickable(enabled = false) {},
                contentAlignment = Alignment.Center,
            ) {
                AnimatedVisibility(visible = true, enter = scaleIn() + fadeIn()) {
                    FineOverlay(t, vm)
                }
            }
        }
    }
}

/**
 * Shows a played card sliding in, and fading out once the slot becomes empty.
 */
@Composable
private fun CartaSulTavolo(carta: Carta?, immagini: ImmaginiCarte, larghezza: Dp, avversario: Boolean) {
    Box(Modifier.size(larghezza, larghezza * RAPPORTO), contentAlignment = Alignment.TopStart) {
        // This one-slot array is a plain remembered holder, not Compose state, so writing to it
        // during composition triggers no recomposition. It keeps the last card so the exit fade
        // still has something to draw after carta turns null.
        val ultima = remember { arrayOfNulls<Carta>(1) }
        if (carta != null) ultima[0] = carta
        // The opponent's card slides in from one full height above (-it) and the player's from
        // below (it), both over 250ms.
        AnimatedVisibility(
            visible = carta != null,
            enter = slideInVertically(tween(250)) { if (avversario) -it else it } + fadeIn(tween(250)),
            exit = fadeOut(tween(200)),
        ) {
            VistaCarta(carta ?: ultima[0], immagini, larghezza, coperta = false)
        }
    }
}

/**
 * Draws a hand card that lifts while playable and forwards taps only when giocabile is true.
 */
@Composable
private fun CartaInMano(
    carta: Carta, immagini: ImmaginiCarte, larghezza: Dp,
    giocabile: Boolean, onClick: () -> Unit,
) {
    // The same interaction source feeds the clickable and the pressed state, so holding a finger
    // on the card drives the lift.
    val interaction = remember { MutableInteractionSource() }
    val premuta by interaction.collectIsPressedAsState()
    // Sollevamento verso l'alto per le carte giocabili, più netto se tenuta premuta.
    val sollevamento by animateDpAsState(
        targetValue = when {
            // The targets are -14dp while a playable card is pressed, -4dp while it is merely
            // playable and 0dp otherwise; animateDpAsState animates between them.
            giocabile && premuta -> (-14).dp
            giocabile -> (-4).dp
            else -> 0.dp
        },
        label = "sollevamento",
    )
    // indication = null removes the default ripple so the lift is the only press feedback, and
    // enabled = giocabile ignores taps outside the player's turn.
    VistaCarta(
        carta, immagini, larghezza,
        modifier = Modifier
            .padding(horizontal = 4.dp)
            .offset(y = sollevamento)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = giocabile,
                onClick = onClick,
            ),
        coperta = false,
    )
}
