package expo.modules.pensopaymentnotifications

import org.json.JSONObject

/** Ajustes de una fuente; sin ajustes queda apagada, sin cuenta y sin auto-guardado. */
data class SourceSettings(
    val enabled: Boolean,
    val accountId: Long?,
    val autoSave: Boolean,
) {
    companion object {
        fun from(json: JSONObject?) = SourceSettings(
            enabled = json?.optBoolean("enabled") == true,
            accountId = json?.takeUnless { it.isNull("accountId") }?.getLong("accountId"),
            autoSave = json?.optBoolean("autoSave") == true,
        )
    }
}
