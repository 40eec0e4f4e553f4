/*
 * Typed properties over the document that PaymentStore keeps. A change persists only when this
 * object is written back through PaymentStore.update. Nullable strings use a delegate keyed by the
 * property name, while numbers and booleans fall back to defaults through the opt getters. Account
 * and receipt lists are parsed anew on every get and replaced whole on set, so an edited item is
 * kept only if the list is assigned back.
 */
package expo.modules.pensopaymentnotifications

import org.json.JSONArray
import org.json.JSONObject
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Vista tipada del documento de [PaymentStore]; lee y escribe directo en [json].
 */
class PaymentState(val json: JSONObject) {
    /**
     * Stored under the keys "userId", "token" and so on, because text() uses the property's name.
     */
    var userId by text()
    var token by text()
    var appToken by text()
    /**
     * Not nullable: a missing key reads as an empty string rather than null.
     */
    var apiUrl: String
        get() = json.optString("apiUrl")
        set(value) = put("apiUrl", value)
    var consentAt by text()
    /**
     * Defaults to true when the key was never written.
     */
    var notifyPending: Boolean
        get() = json.optBoolean("notifyPending", true)
        set(value) = put("notifyPending", value)
    var lastSavedAt by text()
    var lastCheckAt by text()
    var lastSeenAt by text()
    var lastHiddenAt by text()
    /**
     * Reads 0 when absent.
     */
    var listenerConnectedAt: Long
        get() = json.optLong("listenerConnectedAt")
        set(value) = put("listenerConnectedAt", value)
    var hiddenCount: Int
        get() = json.optInt("hiddenCount")
        set(value) = put("hiddenCount", value)
    /**
     * Read-only here; only touch() advances it.
     */
    val revision: Long
        get() = json.optLong("revision")

    /** Captura y envío corren solo con consentimiento y sesión. */
    val active: Boolean
        get() = consentAt != null && userId != null && token != null

    /**
     * Each read rebuilds CaptureAccount objects from the JSON, so two reads never share instances.
     */
    var accounts: List<CaptureAccount>
        get() = objects(json.optJSONArray("accounts")).map(CaptureAccount::from)
        set(value) = put("accounts", JSONArray(value.map(CaptureAccount::toJson)))
    var receipts: List<Receipt>
        get() = objects(json.optJSONArray("receipts")).map(Receipt::from)
        set(value) = put("receipts", JSONArray(value.map(Receipt::toJson)))

    /**
     * A missing "sources" object or source entry reaches SourceSettings.from(null), which gives
     * disabled, no account and no auto-save.
     */
    fun sourceSettings(id: String) = SourceSettings.from(json.optJSONObject("sources")?.optJSONObject(id))

    /**
     * Creates "sources" on first use and replaces the whole entry for the id. A null accountId is
     * written as JSON null, so sourceSettings reads it back as null.
     */
    fun setSourceSettings(id: String, settings: SourceSettings) {
        val sources = json.optJSONObject("sources") ?: JSONObject().also { json.put("sources", it) }
        sources.put(id, JSONObject()
            .put("enabled", settings.enabled)
            .put("accountId", settings.accountId ?: JSONObject.NULL)
            .put("autoSave", settings.autoSave))
    }

    /** Sube la revisión para que la app vea que algo cambió. */
    fun touch() {
        // A document without "revision" goes from 0 to 1.
        json.put("revision", revision + 1)
    }

    private fun put(key: String, value: Any?) {
        // org.json removes a key when put is given null; mapping null to JSONObject.NULL keeps the
        // key present as JSON null.
        json.put(key, value ?: JSONObject.NULL)
    }

    /** A String? stored under the property's own name; null when missing or JSON null. */
    private fun text() = object : ReadWriteProperty<PaymentState, String?> {
        override fun getValue(thisRef: PaymentState, property: KProperty<*>) = json.optStringOrNull(property.name)

        override fun setValue(thisRef: PaymentState, property: KProperty<*>, value: String?) = put(property.name, value)
    }
}
