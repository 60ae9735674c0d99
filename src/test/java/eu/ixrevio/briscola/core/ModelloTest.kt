package eu.ixrevio.briscola.core

import org.junit.Assert.assertArrayEquals
import org.junit.Test

class ModelloTest {
    @Test
    fun scoreSlot_conUnLayerNascostoPiuLargoDelPrimo() {
        // dv = ds = 1: 89 ingressi; il primo layer ha un solo nodo, il secondo due. Il punteggio
        // dipende solo dal valore della carta dello slot (colonna 87): 3 * (id / 4) + 0.5.
        val primo = Array(1) { FloatArray(89).also { it[87] = 1f } } to floatArrayOf(0f)
        // The second layer copies the single value, times 1 and times 2. The output adds them, so
        // the total factor is 3.
        val secondo = arrayOf(floatArrayOf(1f), floatArrayOf(2f)) to floatArrayOf(0f, 0f)
        val uscita = arrayOf(floatArrayOf(1f, 1f)) to floatArrayOf(0.5f)
        val modello = Modello(2, "largo", Array(11) { floatArrayOf(it.toFloat()) },
            Array(5) { floatArrayOf(1f) }, listOf(primo, secondo, uscita))
        val out = FloatArray(3)
        modello.scoreSlot(BooleanArray(40), 0, 1, -1, 0f, 0, intArrayOf(4, 9, 22), 3, out,
            modello.nuovoScratch())
        // Ids 4, 9 and 22 have id / 4 = 1, 2 and 5, giving 3 * 1 + 0.5, 3 * 2 + 0.5 and 3 * 5 +
        // 0.5.
        assertArrayEquals(floatArrayOf(3.5f, 6.5f, 15.5f), out, 0f)
    }
}
