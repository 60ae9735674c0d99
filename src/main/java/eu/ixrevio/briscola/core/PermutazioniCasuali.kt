package eu.ixrevio.briscola.core

import java.util.Random

/**
 * Genera permutazioni casuali indipendenti del pool (Fisher-Yates), una per
 * determinizzazione.
 */
class PermutazioniCasuali(seed: Long? = null) : GeneratorePermutazioni {
    private val random: Random = if (seed != null) Random(seed) else Random()

    /** Le estrazioni dal [Random] condiviso sono serializzate tra chiamate concorrenti. */
    override fun permutazioni(pool: IntArray, nDet: Int): Array<IntArray> =
        synchronized(random) {
            Array(nDet) {
                val perm = pool.copyOf()
                for (i in perm.size - 1 downTo 1) {
                    val j = random.nextInt(i + 1)
                    val tmp = perm[i]; perm[i] = perm[j]; perm[j] = tmp
                }
                perm
            }
        }
}
