package eu.ixrevio.briscola.core

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * JSON con org.json di Android: oggetti letti come mappe (ordine delle chiavi conservato),
 * array come liste, numeri come Int, Long o Double, null come null.
 */
object Json {
    /**
     * nextValue reads only the first JSON value, so text after it is not checked.
     */
    fun parse(testo: String): Any? = daOrg(JSONTokener(testo).nextValue())

    /** Scrive mappe, liste, stringhe, numeri, booleani e null; [rientro] spazi per livello. */
    fun scrivi(valore: Any?, rientro: Int? = null): String {
        // wrap turns maps and collections into JSONObject and JSONArray; other values stay as they
        // are.
        val v = JSONObject.wrap(valore)
        return when {
            // With no rientro, the output is compact, on one line.
            rientro == null -> v.toString()
            v is JSONObject -> v.toString(rientro)
            v is JSONArray -> v.toString(rientro)
            else -> v.toString()
        }
    }

    /**
     * Unchecked cast: a wrong element type only fails when that element is used.
     */
    @Suppress("UNCHECKED_CAST")
    fun oggetto(v: Any?): Map<String, Any> = v as Map<String, Any>

    @Suppress("UNCHECKED_CAST")
    fun lista(v: Any?): List<Any?> = v as List<Any?>

    /**
     * Doubles are truncated: 2.9 becomes 2. A null or non-number value throws.
     */
    fun intero(v: Any?): Int = (v as Number).toInt()

    fun reale(v: Any?): Double = (v as Number).toDouble()

    private fun daOrg(v: Any?): Any? = when (v) {
        is JSONObject -> LinkedHashMap<String, Any?>().also { m ->
            for (k in v.keys()) m[k] = daOrg(v.get(k))
        }
        is JSONArray -> (0 until v.length()).map { daOrg(v.get(it)) }
        // JSON null becomes Kotlin null, so callers test for null only.
        JSONObject.NULL -> null
        else -> v
    }
}
