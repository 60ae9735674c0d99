/*
 * Rates each card in the hand by playing out nDet simulated deals of the unseen cards, with the
 * model choosing every later card for both sides. valuta builds one read-only Contesto and splits
 * the card × deal games into ranges for esegui, each writing its own slots of a shared IntArray.
 * The per-card averages follow. scegliCarta then takes the best average and stores the list in
 * ultimiValori. Thread pools are cached per size in the companion and reused across calls.
 */
package eu.ixrevio.briscola.core

import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlin.math.min

class Pimc(private val modello: Modello, val nDet: Int,
           private val generatore: GeneratorePermutazioni = PermutazioniCasuali(),
           private val nThread: Int = Runtime.getRuntime().availableProcessors()) {

    /**
     * Volatile so another thread reads the latest list; only scegliCarta assigns it, so a bare
     * valuta call leaves it unchanged.
     */
    @Volatile var ultimiValori: List<ValoreCarta> = emptyList()
        private set

    /**
     * Valuta ogni carta in mano simulando nDet distribuzioni delle carte ignote
     * e restituisce, per ciascuna, la media dei punti vinti.
     */
    fun valuta(stato: StatoGioco): List<ValoreCarta> {
        val manoIds = stato.mano.map { it.id }.toIntArray()
        val briscolaId = stato.briscolaCarta.id
        val segnoBriscola = briscolaId % 4
        val giocaPerPrimo = stato.giocaPerPrimo
        // When giocaPerPrimo is 0 the opponent has already led, so their card is known and
        // required; otherwise -1 means no card.
        val avvId = if (giocaPerPrimo == 0)
            requireNotNull(stato.cartaGiocataAvv) { "carta_giocata_avv obbligatoria quando gioca_per_primo = 0" }.id
        else -1

        val uscite = stato.carteUscite.map { it.id }.toMutableSet()
        // The face-up trump counts as seen, so it is not dealt from the unknowns; in esegui it
        // comes back as the last draw.
        uscite.add(briscolaId)

        val dimMano = manoIds.size
        require(dimMano > 0) { "mano vuota" }
        // With a single card there is no choice, so the simulation is skipped and 0.0 is returned.
        if (dimMano == 1) return listOf(ValoreCarta(stato.mano[0], 0.0))

        val conosciute = manoIds.toMutableSet()
        conosciute.addAll(uscite)
        if (avvId >= 0) conosciute.add(avvId)
        // Carte non ancora viste: mano avversaria seguita dal mazzo
        val ignotiLista = (0 until 40).filter { it !in conosciute }.toMutableList()
        val dimManoAvv = if (giocaPerPrimo == 0) dimMano - 1 else dimMano
        // If the unseen cards cannot fill the opponent's hand, the trump is put back among them so
        // that hand can be dealt.
        if (ignotiLista.size < dimManoAvv) ignotiLista.add(briscolaId)
        val ignoti = ignotiLista.toIntArray()

        // Each permutation gives the opponent's hand in its first dimManoAvv entries and the deck
        // in draw order after them.
        val perms = generatore.permutazioni(ignoti, nDet)
        require(perms.size == nDet && perms.all { it.size == ignoti.size }) { "permutazioni non valide" }

        val usciteInit = BooleanArray(40)
        for (u in uscite) usciteInit[u] = true
        val ctx = Contesto(manoIds, briscolaId, segnoBriscola, giocaPerPrimo, avvId, usciteInit,
            stato.turno, stato.punti, stato.puntiAvv, dimManoAvv, perms)

        // Game g pairs hand card g / nDet with permutation g % nDet; with nDet 100, g 205 is card
        // 2 under permutation 5.
        val totale = dimMano * nDet
        val guadagno = IntArray(totale)
        // About four blocks per thread; for example 3 cards × 100 deals = 300 games on 8 threads
        // gives 30 blocks of 10 games.
        val blocchi = min(totale, max(1, nThread) * 4)
        // Fewer than 64 games, or a single thread, run on the calling thread.
        if (nThread <= 1 || totale < 64) {
            esegui(ctx, 0, totale, guadagno)
        } else {
            // Ceiling division; with 70 games and 32 blocks the step is 3, giving 24 tasks, the
            // last covering only game 69.
            val passo = (totale + blocchi - 1) / blocchi
            val compiti: List<Callable<Unit>> = (0 until totale step passo).map { inizio ->
                val fine = min(totale, inizio + passo)
                Callable { esegui(ctx, inizio, fine, guadagno) }
            }
            val e = esecutore(nThread)
            // invokeAll waits for every block, and get rethrows any block's failure; the ranges
            // are disjoint, so guadagno needs no locking.
            for (f in e.invokeAll(compiti)) f.get()
        }

        val valori = ArrayList<ValoreCarta>(dimMano)
        for (k in 0 until dimMano) {
            var somma = 0L
            for (d in 0 until nDet) somma += guadagno[k * nDet + d]
            valori.add(ValoreCarta(stato.mano[k], somma.toDouble() / nDet))
        }
        return valori
    }

    fun scegliCarta(stato: StatoGioco): Carta {
        val v = valuta(stato)
        ultimiValori = v
        var migliore = 0
        // Strict comparison keeps the earliest card on ties.
        for (i in 1 until v.size) if (v[i].valore > v[migliore].valore) migliore = i
        return v[migliore].carta
    }

    // Gioca fino in fondo le partite [inizio, fine): indice = carta in mano * nDet + permutazione
    private fun esegui(ctx: Contesto, inizio: Int, fine: Int, guadagno: IntArray) {
        // Buffers are created per call, so concurrent blocks never share them, and are reused
        // across games within the block.
        val scratch = modello.nuovoScratch()
        val gMia = IntArray(3); val gAvv = IntArray(3)
        val cand = IntArray(3); val scores = FloatArray(3)
        val usciteBuf = BooleanArray(40)
        val briscolaId = ctx.briscolaId
        val segnoBr = ctx.segnoBriscola
        for (g in inizio until fine) {
            val k = g / nDet
            val perm = ctx.permutazioni[g % nDet]
            val dimMano = ctx.manoIds.size
            // -1 marks an empty slot in the three-slot hands.
            for (i in 0 until 3) { gMia[i] = if (i < dimMano) ctx.manoIds[i] else -1; gAvv[i] = if (i < ctx.dimManoAvv) perm[i] else -1 }
            val dimMazzo = perm.size - ctx.dimManoAvv
            // The seen-cards buffer is reset from the initial state for every game.
            System.arraycopy(ctx.usciteIniziali, 0, usciteBuf, 0, 40)
            var pts = ctx.punti; var ptsAvv = ctx.puntiAvv; var turno = ctx.turno
            val cMia = ctx.manoIds[k]
            var cAvv: Int
            var miaVinceTrick: Boolean
            if (ctx.giocaPerPrimo == 1) {
                cAvv = scegliRete(cand, usciteBuf, briscolaId, scores, scratch, gAvv, 0, cMia, ptsAvv, turno)
                miaVinceTrick = !Carte.vinceSecondo(cMia, cAvv, segnoBr)
            } else {
                cAvv = ctx.avvId
                miaVinceTrick = Carte.vinceSecondo(cAvv, cMia, segnoBr)
            }
            // Punti vinti dalla carta valutata in questa simulazione
            var vinti = Carte.ID_PUNTI[cMia] + Carte.ID_PUNTI[cAvv]
            if (miaVinceTrick) pts += vinti else { ptsAvv += vinti; vinti = 0 }
            rimuovi(gMia, cMia); rimuovi(gAvv, cAvv)
            usciteBuf[cMia] = true; usciteBuf[cAvv] = true
            turno++
            var i = 0
            while (has(gMia) && has(gAvv)) {
                if (i < dimMazzo) {
                    // Pesca: prima chi ha vinto la mano; l'ultima carta del mazzo è la briscola
                    val cP = perm[ctx.dimManoAvv + i]
                    // The winner draws first; when one deck card remains, the loser gets the
                    // trump, e.g. dimMazzo 1 leaves perm's last card to the winner.
                    val cS = if (i + 1 < dimMazzo) perm[ctx.dimManoAvv + i + 1] else briscolaId
                    i += 2
                    add(gMia, if (miaVinceTrick) cP else cS)
                    add(gAvv, if (miaVinceTrick) cS else cP)
                }
                val mPrimo = if (miaVinceTrick) gMia else gAvv
                val mSecondo = if (miaVinceTrick) gAvv else gMia
                // The leader passes giocaPer 1 and no card; the responder passes 0 and the led
                // card, each with their own running points.
                val cPrimo = scegliRete(cand, usciteBuf, briscolaId, scores, scratch, mPrimo, 1, -1, if (miaVinceTrick) pts else ptsAvv, turno)
                val cSecondo = scegliRete(cand, usciteBuf, briscolaId, scores, scratch, mSecondo, 0, cPrimo, if (miaVinceTrick) ptsAvv else pts, turno)
                val vinceSecondoTrick = Carte.vinceSecondo(cPrimo, cSecondo, segnoBr)
                miaVinceTrick = if (miaVinceTrick) !vinceSecondoTrick else vinceSecondoTrick
                val puntiTrick = Carte.ID_PUNTI[cPrimo] + Carte.ID_PUNTI[cSecondo]
                if (miaVinceTrick) { vinti += puntiTrick; pts += puntiTrick }
                else { ptsAvv += puntiTrick }
                rimuovi(mPrimo, cPrimo); rimuovi(mSecondo, cSecondo)
                usciteBuf[cPrimo] = true; usciteBuf[cSecondo] = true
                turno++
            }
            guadagno[g] = vinti
        }
    }

    // Sceglie la carta col punteggio più alto secondo il modello, con candidati ordinati per id
    private fun scegliRete(cand: IntArray, usciti: BooleanArray, briscolaId: Int, scores: FloatArray,
                           scratch: Modello.Scratch, mano: IntArray, giocaPer: Int, cartaGiocata: Int,
                           puntiDecidente: Int, turno: Int): Int {
        var m = 0
        for (c in mano) if (c >= 0) cand[m++] = c
        for (i in m until 3) cand[i] = -1
        // A three-element sorting network puts candidates in ascending id order, e.g. [9,4,7]
        // becomes [4,9,7], then [4,7,9].
        if (m >= 2) { var a = cand[0]; var b = cand[1]; if (a > b) { cand[0] = b; cand[1] = a } }
        if (m == 3) { var a = cand[1]; var b = cand[2]; if (a > b) { cand[1] = b; cand[2] = a }
            a = cand[0]; b = cand[1]; if (a > b) { cand[0] = b; cand[1] = a } }
        if (m == 1) return cand[0]
        // Only the first m scores are filled; ties go to the lowest id.
        modello.scoreSlot(usciti, briscolaId, giocaPer, cartaGiocata, puntiDecidente.toFloat(), turno, cand, m, scores, scratch)
        var best = 0
        for (i in 1 until m) if (scores[i] > scores[best]) best = i
        return cand[best]
    }

    private fun rimuovi(a: IntArray, id: Int) { for (i in 0 until 3) if (a[i] == id) a[i] = -1 }
    /**
     * Fills the first empty slot; does nothing if all three are taken.
     */
    private fun add(a: IntArray, id: Int) { for (i in 0 until 3) { if (a[i] < 0) { a[i] = id; return } } }
    private fun has(a: IntArray): Boolean = a[0] >= 0 || a[1] >= 0 || a[2] >= 0

    /**
     * Per-call inputs read by all blocks at once; esegui copies usciteIniziali and never writes
     * these arrays.
     */
    private class Contesto(
        val manoIds: IntArray, val briscolaId: Int, val segnoBriscola: Int,
        val giocaPerPrimo: Int, val avvId: Int, val usciteIniziali: BooleanArray,
        val turno: Int, val punti: Int, val puntiAvv: Int, val dimManoAvv: Int,
        val permutazioni: Array<IntArray>
    )

    companion object {
        /**
         * Guarded by the synchronized esecutore; daemon threads let the JVM exit without shutting
         * the pools down.
         */
        private val esecutori = HashMap<Int, ExecutorService>()
        @Synchronized
        fun esecutore(n: Int): ExecutorService = esecutori.getOrPut(n) {
            val contatore = AtomicInteger()
            Executors.newFixedThreadPool(n) { r -> Thread(r, "pimc-${contatore.incrementAndGet()}").apply { isDaemon = true } }
        }
    }
}
