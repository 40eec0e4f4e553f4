package expo.modules.pensopaymentnotifications

import android.content.Context
import org.json.JSONObject

/**
 * Estado persistido de la captura: un documento JSON en una clave de SharedPreferences. Cada
 * acceso crea una instancia nueva, por eso el candado es uno para todo el proceso.
 */
class PaymentStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun read(): PaymentState = synchronized(LOCK) {
        PaymentState(prefs.getString(KEY, null)?.let { JSONObject(it) } ?: JSONObject())
    }

    /** Lee, corre el bloque y guarda lo que dejó; el valor es el del bloque. */
    fun <T> update(block: (PaymentState) -> T): T = synchronized(LOCK) {
        val state = read()
        block(state).also { prefs.edit().putString(KEY, state.json.toString()).commit() }
    }

    fun delete() {
        synchronized(LOCK) { prefs.edit().clear().commit() }
    }

    companion object {
        private const val PREFS = "penso-payment-notifications"
        private const val KEY = "state"
        private val LOCK = Any()
    }
}
