/*
 * Turns a notification's package, title and text into a payment record, using a JSON catalog of
 * regex rules. The companion's get loads the catalog from assets once and caches it. The
 * constructor compiles the shared discard, amount, last4 and merchant patterns and builds each
 * source's ordered rules, merging each rule's keys with a named template. parse finds the source
 * by package name, folds the text with normalize and checks the discard patterns. It then tries
 * the rules in order until one yields a positive amount, filling the result through parseAmount,
 * currencyOf and cleanMerchant.
 */
package expo.modules.pensopaymentnotifications

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.text.Normalizer
import kotlin.jvm.Volatile
import kotlin.math.roundToLong

/**
 * Reglas de notificaciones de pago, leídas de assets/penso-payment-rules.json.
 */
class PaymentRules(json: JSONObject) {
    private val discard = regexes(json.getJSONArray("discard"))
    private val amount = NamedRegex(json.getString("amount"))
    private val last4 = NamedRegex(json.getString("last4"))
    private val merchantReject = regexes(json.getJSONArray("merchantReject"))
    /**
     * Whatever this pattern matches is deleted from merchant names in cleanMerchant, after
     * whitespace is collapsed.
     */
    private val merchantStrip =
        Regex(json.getString("merchantStrip"), RegexOption.IGNORE_CASE)

    val sources: List<PaymentSourceDef>
    private val byPackage: Map<String, PaymentSourceDef>

    init {
        // Plantillas compartidas; require/merchant/merchantFromTitle son heredables.
        val templates = json.optJSONObject("templates") ?: JSONObject()
        val sourcesArray = json.getJSONArray("sources")
        sources = buildList {
            for (i in 0 until sourcesArray.length()) {
                val s = sourcesArray.getJSONObject(i)
                val rulesArray = s.getJSONArray("rules")
                val rules = buildList {
                    for (j in 0 until rulesArray.length()) {
                        val r = rulesArray.getJSONObject(j)
                        // A rule with no "use" key, or one naming a template that is not there,
                        // gets an empty template, so pick falls back to null for that key.
                        val tmpl = r.optString("use").takeIf { it.isNotEmpty() }
                            ?.let { templates.optJSONObject(it) }
                            ?: JSONObject()
                        add(
                            PaymentRule(
                                id = r.getString("id"),
                                require = (pick(r, tmpl, "require") as? String)
                                    ?.let { Regex(it, RegexOption.IGNORE_CASE) },
                                merchant = (pick(r, tmpl, "merchant") as? JSONArray)
                                    ?.let { arr ->
                                        (0 until arr.length()).map {
                                            // The merchant patterns keep their JSON order, and
                                            // parse tries them first to last.
                                            NamedRegex(arr.getString(it))
                                        }
                                    } ?: emptyList(),
                                merchantFromTitle = pick(r, tmpl, "merchantFromTitle") == true,
                            )
                        )
                    }
                }
                add(
                    PaymentSourceDef(
                        id = s.getString("id"),
                        label = s.getString("label"),
                        packageName = s.getString("packageName"),
                        verified = s.optBoolean("verified", false),
                        rules = rules,
                    )
                )
            }
        }
        // If two sources share a packageName, associateBy keeps the later one, so parse and source
        // only ever see that one, while sources still lists both.
        byPackage = sources.associateBy { it.packageName }
    }

    fun source(packageName: String): PaymentSourceDef? = byPackage[packageName]

    /** Limpia el nombre del comercio; null si no tiene letras suficientes o está rechazado. */
    fun cleanMerchant(raw: String): String? {
        val cleaned = raw.replace(WHITESPACE, " ")
            .trim()
            .replace(merchantStrip, "")
            .trim()
            .take(MERCHANT_MAX)
        // LETTER counts ASCII letters plus the U+00C0–U+00FF range. For example, "12 #" has no
        // letters and returns null, while "Ñu" passes.
        if (cleaned.count { it.toString().matches(LETTER) } < 2) return null
        val folded = normalize(cleaned)
        // Reject patterns are tested against accent-free, lowercased text, so a pattern containing
        // accented letters would never match here.
        if (merchantReject.any { it.containsMatchIn(folded) }) return null
        return cleaned
    }

    /**
     * Orquestación por fuente (orden del catálogo; gana la primera regla que
     * calce el require + monto). Sin fuente / sin regla → Ignored / Discarded.
     */
    fun parse(
        packageName: String,
        title: String?,
        text: String?,
        bigText: String?,
        lines: List<String>,
    ): ParseOutcome {
        // Unknown packages return Ignored before any text is examined.
        val def = byPackage[packageName] ?: return ParseOutcome.Ignored
        val t = title.orEmpty().trim()
        // big text si lo hay; si no, contentText, y como último recurso las líneas.
        val body = bigText?.takeIf { it.isNotEmpty() }
            ?: text?.takeIf { it.isNotEmpty() }
            ?: lines.joinToString("\n")
        val cuerpo = body.trim()
        val haystack = listOf(t, cuerpo).filter { it.isNotEmpty() }.joinToString("\n")
        // This happens only when the title and the chosen body are both blank after trimming.
        if (haystack.isEmpty()) return ParseOutcome.Ignored

        val folded = normalize(haystack)
        // Discard runs before every rule and reports the first matching pattern string as the
        // reason.
        discard.firstOrNull { it.containsMatchIn(folded) }?.let {
            return ParseOutcome.Discarded(def.id, it.pattern)
        }

        for (rule in def.rules) {
            // require is matched on the folded text, but the amount, merchant and last4 patterns
            // run on the original text, so those patterns see accents as written.
            if (rule.require != null && !rule.require.containsMatchIn(folded)) continue
            // Con fromTitle el monto se toma del cuerpo: el título es el
            // merchant, nunca matchear el monto sobre el título.
            val amountScope = if (rule.merchantFromTitle) cuerpo else haystack
            val amountMatch = amount.regex.find(amountScope) ?: continue
            val amountRaw = amount.group(amountMatch, "amount") ?: continue
            val value = parseAmount(amountRaw) ?: continue
            // A zero amount does not end parsing; the next rule is still tried.
            if (value <= 0) continue

            // If the currency group is absent, the empty symbol maps to CLP.
            val currency = currencyOf(amount.group(amountMatch, "currency").orEmpty())

            val merchant = if (rule.merchantFromTitle) {
                // Si el título es el nombre de la fuente no hay comercio.
                if (normalize(t) == normalize(def.label)) null else cleanMerchant(t)
            } else {
                // Match a match: se evalúa la sanitización de cada uno hasta
                // dar nombre válido — uno descartado no bloquea uno que viene después.
                rule.merchant.firstNotNullOfOrNull { mr ->
                    mr.regex.findAll(haystack).firstNotNullOfOrNull { m ->
                        mr.group(m, "merchant")?.let { cleanMerchant(it) }
                    }
                }
            }

            // CLP amounts are rounded to whole units, and other currencies to two decimals: 19.999
            // becomes 1999.9, then 2000, then 20.0. complete is true only when a merchant survived
            // cleanMerchant.
            return ParseOutcome.Payment(
                ParsedPayment(
                    sourceId = def.id,
                    sourceLabel = def.label,
                    ruleId = rule.id,
                    amount = if (currency == "CLP") value.roundToLong().toDouble()
                    else (value * 100).roundToLong() / 100.0,
                    currency = currency,
                    merchant = merchant,
                    last4 = last4.regex.find(haystack)?.let { last4.group(it, "last4") },
                    complete = merchant != null,
                    verified = def.verified,
                )
            )
        }
        // This is reached only after every rule has been skipped.
        return ParseOutcome.Discarded(def.id, "sin-regla")
    }

    companion object {
        private const val ASSET = "penso-payment-rules.json"
        private const val MERCHANT_MAX = 200
        private val WHITESPACE = Regex("\\s+")
        private val LETTER = Regex("[a-zA-Z\\u00C0-\\u00FF]")
        private val MARKS = Regex("\\p{Mn}+")
        // Separador decimal = último . o , seguido de 1-2 dígitos; el resto
        // es miles. NO cubre importes de 3 decimales (US$ 5,000).
        private val DECIMAL = Regex("^(.*)[.,](\\d{1,2})$")
        /**
         * The text must begin with a digit and contain only digits, dots and commas, so "-5" and
         * "$5" are rejected.
         */
        private val NUMBER = Regex("^\\d[\\d.,]*$")

        @Volatile
        private var cached: PaymentRules? = null

        fun get(context: Context): PaymentRules =
            cached ?: synchronized(this) {
                cached ?: PaymentRules(
                    JSONObject(
                        context.assets.open(ASSET).bufferedReader().use { it.readText() }
                    )
                ).also { cached = it }
            }

        private fun regexes(array: JSONArray): List<Regex> =
            (0 until array.length()).map { Regex(array.getString(it), RegexOption.IGNORE_CASE) }

        /** Valor de la clave en la regla o, si no lo tiene, en la plantilla. */
        private fun pick(rule: JSONObject, template: JSONObject, key: String): Any? = when {
            // A key set to JSON null in the rule still wins. Because JSONObject.NULL fails the
            // later casts, this turns off the template's value.
            rule.has(key) -> rule.get(key)
            template.has(key) -> template.get(key)
            else -> null
        }

        /**
         * Any unrecognized symbol, including an empty one, is treated as CLP.
         */
        fun currencyOf(symbol: String): String = when (symbol.uppercase()) {
            "U\$S", "US$", "USD" -> "USD"
            else -> "CLP"
        }

        /** "5.000" → 5000.0 · "12.500,50" → 12500.5 · "12,50" → 12.5 */
        fun parseAmount(raw: String): Double? {
            val trimmed = raw.trim()
            if (!trimmed.matches(NUMBER)) return null
            val decimal = DECIMAL.find(trimmed)
            val intPart = decimal?.groupValues?.get(1) ?: trimmed
            // For "12.500,50", DECIMAL splits it into "12.500" and "50", giving 12500 + 0.50 =
            // 12500.5. "5.000" ends in three digits, so DECIMAL fails and all separators are
            // stripped, giving 5000.
            val digits = intPart.replace(".", "").replace(",", "").toLongOrNull() ?: return null
            if (decimal == null) return digits.toDouble()
            // The one- or two-digit group is read as a fraction: "12,5" gives 12 + 0.5.
            return digits + "0.${decimal.groupValues[2]}".toDouble()
        }

        /** Quita diacríticos y pasa a minúsculas. */
        fun normalize(text: String): String =
            Normalizer.normalize(text, Normalizer.Form.NFD)
                .replace(MARKS, "")
                .lowercase()
    }
}
