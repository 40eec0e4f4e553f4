package expo.modules.pensopaymentnotifications

import org.json.JSONArray
import org.json.JSONObject

/**
 * Vista tipada del documento de [PaymentStore]; lee y escribe directo en [json].
 */
class PaymentState(val json: JSONObject) {
    var userId: String?
        get() = json.optStringOrNull("userId")
        set(value) = put("userId", value)
    var token: String?
        get() = json.optStringOrNull("token")
        set(value) = put("token", value)
    var appToken: String?
        get() = json.optStringOrNull("appToken")
        set(value) = put("appToken", value)
    var apiUrl: String
        get() = json.optString("apiUrl")
        set(value) = put("apiUrl", value)
    var consentAt: String?
        get() = json.optStringOrNull("consentAt")
        set(value) = put("consentAt", value)
    var notifyPending: Boolean
        get() = json.optBoolean("notifyPending", true)
        set(value) = put("notifyPending", value)
    var lastSavedAt: String?
        get() = json.optStringOrNull("lastSavedAt")
        set(value) = put("lastSavedAt", value)
    var lastCheckAt: String?
        get() = json.optStringOrNull("lastCheckAt")
        set(value) = put("lastCheckAt", value)
    var lastSeenAt: String?
        get() = json.optStringOrNull("lastSeenAt")
        set(value) = put("lastSeenAt", value)
    var lastHiddenAt: String?
        get() = json.optStringOrNull("lastHiddenAt")
        set(value) = put("lastHiddenAt", value)
    var listenerConnectedAt: Long
        get() = json.optLong("listenerConnectedAt")
        set(value) = put("listenerConnectedAt", value)
    var hiddenCount: Int
        get() = json.optInt("hiddenCount")
        set(value) = put("hiddenCount", value)
    val revision: Long
        get() = json.optLong("revision")

    /** Captura y envío corren solo con consentimiento y sesión. */
    val active: Boolean
        get() = consentAt != null && userId != null && token != null

    var accounts: List<CaptureAccount>
        get() = objects(json.optJSONArray("accounts")).map {
            CaptureAccount(it.getLong("id"), it.optString("name"), it.optString("currency"), it.optStringOrNull("cardLastDigits"))
        }
        set(value) = put("accounts", JSONArray(value.map {
            JSONObject().put("id", it.id).put("name", it.name).put("currency", it.currency)
                .put("cardLastDigits", it.cardLastDigits ?: JSONObject.NULL)
        }))
    var receipts: List<Receipt>
        get() = objects(json.optJSONArray("receipts")).map(Receipt::from)
        set(value) = put("receipts", JSONArray(value.map(Receipt::toJson)))

    fun sourceSettings(id: String) = SourceSettings.from(json.optJSONObject("sources")?.optJSONObject(id))

    fun setSourceSettings(id: String, settings: SourceSettings) {
        val sources = json.optJSONObject("sources") ?: JSONObject().also { json.put("sources", it) }
        sources.put(id, JSONObject()
            .put("enabled", settings.enabled)
            .put("accountId", settings.accountId ?: JSONObject.NULL)
            .put("autoSave", settings.autoSave))
    }

    /** Sube la revisión para que la app vea que algo cambió. */
    fun touch() {
        json.put("revision", revision + 1)
    }

    private fun put(key: String, value: Any?) {
        json.put(key, value ?: JSONObject.NULL)
    }
}
