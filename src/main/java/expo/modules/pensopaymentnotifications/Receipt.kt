/*
 * Receipt holds one captured payment together with its delivery state and converts to and from
 * JSONObject for storage. toJson and from use the same keys, so a receipt round-trips through
 * JSON. Nullable fields are written as JSONObject.NULL, and from maps them back to null.
 */
package expo.modules.pensopaymentnotifications

import org.json.JSONObject

/**
 * Recibo de un pago capturado y su estado de envío.
 */
@Suppress("LongParameterList")
data class Receipt(
    val id: String,
    val marker: String,
    val sourceId: String,
    val sourceLabel: String,
    val amount: Double,
    val currency: String,
    val merchant: String?,
    val last4: String?,
    val date: String,
    val postedAt: Long,
    val keyHash: String,
    var accountId: Long? = null,
    var state: String,
    var attempted: Boolean = false,
    var error: String? = null,
    val complete: Boolean,
    var sentAt: Long? = null,
) {
    /**
     * Nulls go in as JSONObject.NULL so the key stays present, because org.json's put with a plain
     * null removes the key. The mutable fields are written with their values at call time.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("marker", marker)
        .put("sourceId", sourceId)
        .put("sourceLabel", sourceLabel)
        .put("amount", amount)
        .put("currency", currency)
        .put("merchant", merchant ?: JSONObject.NULL)
        .put("last4", last4 ?: JSONObject.NULL)
        .put("date", date)
        .put("postedAt", postedAt)
        .put("keyHash", keyHash)
        .put("accountId", accountId ?: JSONObject.NULL)
        .put("state", state)
        .put("attempted", attempted)
        .put("error", error ?: JSONObject.NULL)
        .put("complete", complete)
        .put("sentAt", sentAt ?: JSONObject.NULL)

    companion object {
        // Fields read with get* throw JSONException when they are missing. sourceLabel falls back
        // to sourceId, keyHash takes optString's default, and attempted and complete default to
        // false. isNull is true for a missing key and for an explicit null, so accountId and
        // sentAt accept either.
        fun from(j: JSONObject) = Receipt(
            id = j.getString("id"),
            marker = j.getString("marker"),
            sourceId = j.getString("sourceId"),
            sourceLabel = j.optString("sourceLabel", j.getString("sourceId")),
            amount = j.getDouble("amount"),
            currency = j.getString("currency"),
            merchant = j.optStringOrNull("merchant"),
            last4 = j.optStringOrNull("last4"),
            date = j.getString("date"),
            postedAt = j.getLong("postedAt"),
            keyHash = j.optString("keyHash"),
            accountId = if (j.isNull("accountId")) null else j.getLong("accountId"),
            state = j.getString("state"),
            attempted = j.optBoolean("attempted"),
            error = j.optStringOrNull("error"),
            complete = j.optBoolean("complete"),
            sentAt = if (j.isNull("sentAt")) null else j.optLong("sentAt"),
        )
    }
}
