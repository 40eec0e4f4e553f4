package expo.modules.pensopaymentnotifications

/** Regla del emisor ya compilada en runtime. */
data class PaymentRule(
    val id: String,
    val require: Regex?,
    val merchant: List<NamedRegex>,
    val merchantFromTitle: Boolean,
)
