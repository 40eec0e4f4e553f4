package expo.modules.pensopaymentnotifications

import kotlin.math.abs

/**
 * Logica pura de decision de la captura.
 */
object PaymentCapture {
    /** Ventana para considerar que dos compras avisadas son la misma (15 minutos). */
    const val SAME_PURCHASE_WINDOW_MS = 15L * 60_000L

    /**
     * Descripcion del movimiento: el merchant, o "Compra (fuente)" si el aviso no lo trae.
     */
    fun description(merchant: String?, sourceLabel: String): String =
        merchant ?: "Compra ($sourceLabel)"

    /**
     * Detecta si una compra recien parseada es la misma que alguna de las recientes: misma
     * moneda y mismo monto dentro de la ventana, cruzando fuentes. Un aviso de la misma fuente
     * con otra `keyHash` no se considera la misma compra.
     */
    fun findSamePurchase(
        sourceId: String,
        amount: Double,
        currency: String,
        postedAt: Long,
        keyHash: String,
        recent: List<Receipt>,
    ): Receipt? =
        recent.firstOrNull { r ->
            r.currency == currency &&
                abs(r.amount - amount) < 0.005 &&
                abs(r.postedAt - postedAt) <= SAME_PURCHASE_WINDOW_MS &&
                // Misma fuente con otra clave: no es la misma compra.
                !(r.sourceId == sourceId && r.keyHash != keyHash)
        }

    /** Etiqueta la nota del movimiento con el marcador de la compra asociada. */
    fun note(sourceLabel: String, last4: String?, marker: String): String =
        "Aviso de $sourceLabel${last4?.let { " \u00b7 \u2022\u2022$it" } ?: ""}\n[$marker]"

    /**
     * Cuenta a la que se anota. Por tarjeta (last4) vence a la fuente si coincide UNA; si no
     * (multiples tarjetas o ninguna), usa la cuenta de la fuente. Solo cuentas de la misma moneda.
     */
    fun resolveAccount(
        currency: String,
        last4: String?,
        accounts: List<CaptureAccount>,
        sourceAccountId: Long?,
    ): Long? {
        // Filtering first keeps both the card match and the source account to the same currency.
        val sameCurrency = accounts.filter { it.currency == currency }
        if (last4 != null) {
            // Non-digits are stripped and the tail is compared, so stored "•• 1234" or a full
            // number ending in 1234 matches last4 "1234".
            val byCard = sameCurrency.filter { account ->
                (account.cardLastDigits ?: "").filter { ch -> ch.isDigit() }.endsWith(last4)
            }
            // Several card matches are ambiguous, so fall through to the source account instead of
            // picking one.
            if (byCard.size == 1) return byCard[0].id
        }
        // The source account counts only while it exists with the same currency.
        if (sourceAccountId != null && sameCurrency.any { it.id == sourceAccountId }) {
            return sourceAccountId
        }
        // No account resolved; shouldAutoSave then returns false.
        return null
    }

    /**
     * Auto-guardado requiere auto-guardado activo + integridad + cuenta resuelta.
     */
    fun shouldAutoSave(complete: Boolean, autoSave: Boolean, accountId: Long?): Boolean =
        autoSave && complete && accountId != null
}
