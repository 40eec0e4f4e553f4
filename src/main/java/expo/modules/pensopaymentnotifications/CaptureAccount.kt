package expo.modules.pensopaymentnotifications

/** Una cuenta de Penso como la ve la captura (id + moneda + digitos de la tarjeta). */
data class CaptureAccount(
    val id: Long,
    val name: String,
    val currency: String,
    val cardLastDigits: String?,
)
