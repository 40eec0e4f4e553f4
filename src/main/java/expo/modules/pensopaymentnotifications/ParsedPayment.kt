package expo.modules.pensopaymentnotifications

/**
 * Pago normalizado extraido de un aviso del emisor.
 */
data class ParsedPayment(
    val sourceId: String,
    val sourceLabel: String,
    val ruleId: String,
    val amount: Double,
    val currency: String,
    val merchant: String?,
    val last4: String?,
    val complete: Boolean,
    val verified: Boolean,
)
