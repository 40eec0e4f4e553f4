package expo.modules.pensopaymentnotifications

/** Resultado de procesar un aviso: un pago parseado, un aviso ignorado, o uno descartado
 *  con su motivo. */
sealed class ParseOutcome {
    data class Payment(val payment: ParsedPayment) : ParseOutcome()
    data class Discarded(val sourceId: String, val reason: String) : ParseOutcome()
    /**
     * An object because an ignored notice carries no data.
     */
    object Ignored : ParseOutcome()
}
