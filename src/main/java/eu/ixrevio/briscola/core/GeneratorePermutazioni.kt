package eu.ixrevio.briscola.core

/** Fornisce a [Pimc] le permutazioni delle carte ignote, una per determinizzazione. */
interface GeneratorePermutazioni {
    /**
     * pool holds card ids. Each returned array is one arrangement of them, for one of the nDet
     * determinizations.
     */
    fun permutazioni(pool: IntArray, nDet: Int): Array<IntArray>
}
