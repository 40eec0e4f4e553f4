package expo.modules.pensopaymentnotifications

import org.json.JSONObject

/** Una cuenta de Penso como la ve la captura (id + moneda + digitos de la tarjeta). */
data class CaptureAccount(
    val id: Long,
    val name: String,
    val currency: String,
    val cardLastDigits: String?,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("currency", currency)
        .put("cardLastDigits", cardLastDigits ?: JSONObject.NULL)

    companion object {
        /** Del input de configure y del estado guardado, que usan las mismas claves. */
        fun from(j: JSONObject) = CaptureAccount(
            id = j.getLong("id"),
            name = j.optString("name"),
            currency = j.optString("currency"),
            cardLastDigits = j.optStringOrNull("cardLastDigits"),
        )
    }
}
