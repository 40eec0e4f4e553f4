/*
 * Catalog entry for one notifying app, holding its ordered parsing rules.
 */
package expo.modules.pensopaymentnotifications

data class PaymentSourceDef(
    val id: String,
    val label: String,
    val packageName: String,
    val verified: Boolean,
    val rules: List<PaymentRule>,
)
