package eu.ixrevio.briscola.dati

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/** Chiavi piccole in SharedPreferences: device_id stabile, versione modello attiva, scelta online. */
class Preferenze(context: Context) {
    private val sp: SharedPreferences = context.getSharedPreferences("briscola", Context.MODE_PRIVATE)

    /** UUID del dispositivo, creato una volta sola e conservato per sempre. */
    @get:Synchronized
    val deviceId: String
        get() {
            // Synchronized getter, so two concurrent first calls cannot create two different ids.
            var id = sp.getString(K_DEVICE, null)
            if (id == null) {
                id = UUID.randomUUID().toString()
                // apply writes asynchronously; the value is already visible in memory to later
                // reads.
                sp.edit().putString(K_DEVICE, id).apply()
            }
            return id
        }

    /** Versione del modello attiva (assente = 1, il modello base). */
    var versioneModello: Int
        get() = sp.getInt(K_MODELLO, GestoreModelli.VERSIONE_BASE)
        set(v) { sp.edit().putInt(K_MODELLO, v).commit() /* scritto in modo sincrono */ }

    /** Scelta online: null = non ancora fatta. */
    var online: Boolean?
        get() = if (sp.contains(K_ONLINE)) sp.getBoolean(K_ONLINE, true) else null
        set(v) {
            // Removing the key returns the choice to null, meaning not yet made, which differs
            // from false.
            if (v == null) sp.edit().remove(K_ONLINE).apply() else sp.edit().putBoolean(K_ONLINE, v).apply()
        }

    companion object {
        private const val K_DEVICE = "device_id"
        private const val K_MODELLO = "versione_modello"
        private const val K_ONLINE = "online"
    }
}
