package eu.ixrevio.briscola.core

/**
 * Modello di punteggio caricato dai pesi in formato [FORMATO_PESI]: due embedding
 * (valore, segno) concatenati agli altri ingressi in un vettore che passa in una
 * rete di layer densi con ReLU e una sola uscita.
 *
 * La matrice W del primo layer e' tenuta trasposta (una riga per ingresso), cosi'
 * si sommano solo le righe degli ingressi non nulli.
 */
class Modello(
    val versione: Int,
    val nome: String,
    private val embedValore: Array<FloatArray>,
    private val embedSegno: Array<FloatArray>,
    pesi: List<Pair<Array<FloatArray>, FloatArray>>
) {
    private val dv = embedValore[0].size
    private val ds = embedSegno[0].size
    /**
     * Width of the per-state input: briscola embedding, 40 cards out, opponent-card embedding,
     * flag, points, turn and the first-player input; e.g. dv=8, ds=4 gives 8+40+4+1+8+4+2 = 67.
     */
    val dimBase = dv + 40 + ds + 1 + dv + ds + 2
    /**
     * The 40-entry hand one-hot and the slot card embedding come after dimBase; the first layer
     * must have exactly this many columns.
     */
    private val dimIngresso = dimBase + 40 + dv + ds
    private val h1: Int

    // Layer come array contigui piatti e tipizzati. La W di input in forma
    // TRASPOSTA (input-major): w1T[i] e' la colonna dei pesi dell'ingresso i,
    // da sommare al vettore nascosto pesata per il valore dell'ingresso.
    private val w1T: Array<FloatArray>
    private val b1: FloatArray
    private val dimOut: IntArray
    private val dimIn: IntArray
    private val wSucc: Array<FloatArray>
    private val bSucc: Array<FloatArray>
    /** Larghezza massima (nodi) di un layer: dimensiona i buffer scratch. */
    val dimMax: Int

    init {
        // Eleven value rows and five suit rows: index 10 and index 4 encode an absent card (avvId
        // or hand id below zero).
        require(embedValore.size == 11 && embedSegno.size == 5) {
            "dimensioni degli embedding non valide"
        }
        require(pesi.isNotEmpty()) { "nessun layer" }
        val (m0, c0) = pesi[0]
        h1 = m0.size
        require(c0.size == h1 && m0.all { riga -> riga.size == dimIngresso }) {
            "primo layer: attese $dimIngresso colonne"
        }
        // Transposed once at load so each input adds one contiguous row of h1 floats; m0[j][i]
        // becomes w1T[i][j].
        w1T = Array(dimIngresso) { i -> FloatArray(h1) { j -> m0[j][i] } }
        b1 = c0
        val succ = pesi.drop(1)
        dimOut = IntArray(succ.size) { succ[it].first.size }
        // Reads row 0 of each later matrix, so an empty matrix throws here before the checks below
        // run.
        dimIn = IntArray(succ.size) { succ[it].first[0].size }
        var attesi = h1
        // Each layer's input width must match the previous output width, starting from h1.
        succ.forEachIndexed { k, (mat, c) ->
            require(dimIn[k] == attesi && c.size == dimOut[k] && mat.all { riga -> riga.size == dimIn[k] }) {
                "layer ${k + 1}: dimensioni incoerenti"
            }
            attesi = dimOut[k]
        }
        require(attesi == 1) { "l'ultimo layer deve avere una sola uscita" }
        // Pesi dei layer successivi in piatto row-major (wSucc[k][j*fIn + i]) e bias
        // come array.
        wSucc = Array(succ.size) { k ->
            val mat = succ[k].first
            val fIn = dimIn[k]
            // Flattened index idx = j*fIn + i; with fIn = 3, idx 7 maps to mat[2][1].
            FloatArray(dimOut[k] * fIn) { idx -> mat[idx / fIn][idx % fIn] }
        }
        bSucc = Array(succ.size) { k -> succ[k].second }
        // Scratch buffers hold both the first hidden layer and every later output, so they take
        // the widest of these.
        dimMax = maxOf(h1, dimOut.maxOrNull() ?: 1)
    }

    /**
     * Buffer preallocati per [scoreSlot], per evitare allocazioni a ogni chiamata.
     * Uno scratch per chiamante: non va condiviso tra chiamate concorrenti.
     */
    inner class Scratch {
        val comune = FloatArray(h1)
        val a = FloatArray(dimMax)
        val b = FloatArray(dimMax)
    }

    fun nuovoScratch(): Scratch = Scratch()

    /**
     * Punteggio dei primi [nSlot] slot della mano, scritto in [out]. La parte del
     * primo layer comune a tutti gli slot (carte uscite, briscola, primo, carta
     * avversaria, punti, turno, mano) si calcola una volta sola; per ogni slot si
     * aggiunge poi l'embedding della carta e si esegue il resto della rete.
     */
    fun scoreSlot(
        uscite: BooleanArray, briscolaId: Int, primo: Int, avvId: Int,
        punti: Float, turno: Int,
        manoOrdinata: IntArray, nSlot: Int,
        out: FloatArray, s: Scratch
    ) {
        val comune = s.comune
        // parte dal bias b1 e somma la riga di w1T di ogni ingresso non nullo,
        // pesata per il suo valore.
        System.arraycopy(b1, 0, comune, 0, h1)
        // Cards out add weight 1 and unused ones add nothing, so only set entries cost a row sum.
        for (i in 0 until 40) if (uscite[i]) aggiungi(comune, w1T[i], 1f)
        val bv = embedValore[briscolaId / 4]; val bs = embedSegno[briscolaId % 4]
        var idx = 40
        for (i in 0 until dv) aggiungi(comune, w1T[idx++], bv[i])
        for (i in 0 until ds) aggiungi(comune, w1T[idx++], bs[i])
        // idx advances even when primo is zero, keeping the following inputs at their fixed
        // columns.
        if (primo != 0) aggiungi(comune, w1T[idx], primo.toFloat()); idx++
        val valoreAvv = if (avvId >= 0) avvId / 4 else 10; val semeAvv = if (avvId >= 0) avvId % 4 else 4
        val cvv = embedValore[valoreAvv]; val css = embedSegno[semeAvv]
        for (i in 0 until dv) aggiungi(comune, w1T[idx++], cvv[i])
        for (i in 0 until ds) aggiungi(comune, w1T[idx++], css[i])
        // Points scaled by 120, the total points in the deck, so the input stays in 0..1.
        aggiungi(comune, w1T[idx++], punti / 120f)
        aggiungi(comune, w1T[idx++], (turno / 20.0).toFloat())
        // mano come one-hot su 40 posizioni (valore + segno*10), comune a tutti gli slot.
        for (i in 0 until 3) {
            // The one-hot column is value + suit*10 even though card ids are value*4 + suit; id 13
            // (value 3, suit 1) goes to column dimBase+13.
            val id = manoOrdinata[i]; if (id >= 0) aggiungi(comune, w1T[dimBase + (id / 4) + (id % 4) * 10], 1f)
        }

        // ci is never advanced, so every slot writes its card embedding into the same columns.
        val ci = dimBase + 40
        for (c in 0 until nSlot) {
            // An empty slot (negative id) is still scored, using the absent-card embedding rows.
            val id = manoOrdinata[c]; val valore = if (id >= 0) id / 4 else 10; val seme = if (id >= 0) id % 4 else 4
            // h0 = comune + embedding della carta dello slot.
            val h0 = s.a
            // h0 is restored from the common part for every slot, because avanti overwrites both
            // scratch buffers.
            System.arraycopy(comune, 0, h0, 0, h1)
            val ev = embedValore[valore]; val es = embedSegno[seme]
            var p = ci
            for (i in 0 until dv) aggiungi(h0, w1T[p++], ev[i])
            for (i in 0 until ds) aggiungi(h0, w1T[p++], es[i])
            out[c] = avanti(h0, s.b)
        }
    }

    /** h += w * x; non fa nulla se x e' zero. */
    private fun aggiungi(h: FloatArray, w: FloatArray, x: Float) {
        // Skipping zero inputs is where the sparse first layer saves its time.
        if (x == 0f) return
        // w e' una riga di w1T (h1 valori); h puo' essere uno scratch piu' lungo, largo dimMax.
        val n = w.size
        for (j in 0 until n) h[j] += w[j] * x
    }

    /**
     * Layer successivi al primo: ReLU sull'ingresso, poi prodotto matrice-vettore
     * con quattro accumulatori. [h0] e [h1buf] fanno da buffer alternati e vengono
     * sovrascritti.
     */
    private fun avanti(h0: FloatArray, h1buf: FloatArray): Float {
        var h = h0; var o = h1buf
        var inCol = h1
        for (k in wSucc.indices) {
            // ReLU is applied in place on the incoming activations, including the output of the
            // first layer.
            for (j in 0 until inCol) if (h[j] < 0f) h[j] = 0f
            val mat = wSucc[k]; val b = bSucc[k]; val dIn = dimIn[k]; val dOut = dimOut[k]
            for (ii in 0 until dOut) {
                val base = ii * dIn
                var a0 = 0f; var a1 = 0f; var a2 = 0f; var a3 = 0f
                var j = 0
                // With dIn below 4, lim is zero or negative and only the tail loop runs.
                val lim = dIn - 3
                while (j < lim) {
                    a0 += h[j] * mat[base + j]; a1 += h[j + 1] * mat[base + j + 1]
                    a2 += h[j + 2] * mat[base + j + 2]; a3 += h[j + 3] * mat[base + j + 3]
                    j += 4
                }
                while (j < dIn) { a0 += h[j] * mat[base + j]; j++ }
                // Summing in pairs keeps the four partial sums independent; the result may differ
                // from a sequential sum in the last float bits.
                o[ii] = a0 + a1 + (a2 + a3) + b[ii]
            }
            val tmp = h; h = o; o = tmp
            inCol = dimOut[k]
        }
        // After the final swap h holds the last layer output, which the init check forces to width
        // 1.
        return h[0]
    }

    companion object {
        fun daJson(testo: String): Modello = daMappa(Json.oggetto(Json.parse(testo)))

        const val FORMATO_PESI = "briscola-modelloscore-v1"

        fun daMappa(m: Map<String, Any?>): Modello {
            // Any other format tag is rejected before any layer is parsed.
            require(m["formato"] == FORMATO_PESI) {
                "formato pesi non supportato: ${m["formato"]}"
            }
            val layer = Json.lista(m["layer"]).map { el ->
                val l = Json.oggetto(el)
                val w = daMatrice(l["W"])
                val b = Json.lista(l["b"]).map { e -> Json.reale(e).toFloat() }.toFloatArray()
                w to b
            }
            return Modello(
                versione = (m["versione"] as? Number)?.toInt() ?: 0,
                nome = m["nome"] as? String ?: "",
                embedValore = daMatrice(m["embed_valore"]),
                embedSegno = daMatrice(m["embed_segno"]),
                pesi = layer
            )
        }

        private fun daMatrice(v: Any?): Array<FloatArray> =
            Json.lista(v).map { riga -> Json.lista(riga).map { x -> Json.reale(x).toFloat() }.toFloatArray() }.toTypedArray()
    }
}
