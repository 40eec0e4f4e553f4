/*
 * Exercises PaymentRules loaded from the shipped penso-payment-rules.json asset, together with the
 * helpers around it. It covers discards, rule choice and template inheritance, merchant, amount
 * and currency extraction, and named-group numbering. It also covers merchant cleanup, matching
 * the same purchase across sources and choosing the account. The class runs without the
 * Robolectric runner.
 */
package expo.modules.pensopaymentnotifications

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PaymentRulesTest {
  /**
   * The path is relative to the working directory, so the test runs from the module root.
   */
  private val rules = PaymentRules(JSONObject(File("src/main/assets/penso-payment-rules.json").readText()))

  /**
   * Casts to ParseOutcome.Payment, so any other outcome fails the test with a ClassCastException.
   */
  private fun payment(packageName: String, title: String?, text: String, rules: PaymentRules = this.rules) =
    (rules.parse(packageName, title, text, null, emptyList()) as ParseOutcome.Payment).payment

  @Test
  fun parseTakesTheFirstMatchingRuleAfterTheDiscards() {
    // "Compra rechazada" hits the "rechazad" discard before any rule is tried. A known source with
    // no matching rule gives "sin-regla", and an unknown package gives Ignored.
    assertEquals(ParseOutcome.Discarded("mach", "rechazad"), rules.parse("cl.bci.sismo.mach", "Compra rechazada", "Compraste $5.000 en Jumbo", null, emptyList()))
    assertEquals(ParseOutcome.Discarded("mach", "sin-regla"), rules.parse("cl.bci.sismo.mach", "MACH", "Tu saldo es $5.000", null, emptyList()))
    assertEquals(ParseOutcome.Ignored, rules.parse("com.example.shop", "Compra", "Compraste $5.000", null, emptyList()))
    // "US$ 12,50" gives 12.5 in USD, the merchant is the text after "en", and last4 is the four
    // digits at the end.
    val usd = payment("cl.bci.sismo.mach", "Compra aprobada", "Compraste US$ 12,50 en NETFLIX.COM con tu tarjeta terminada en 1234.")
    assertEquals(listOf(12.5, "USD", "NETFLIX.COM", "1234", true), listOf(usd.amount, usd.currency, usd.merchant, usd.last4, usd.complete))
  }

  @Test
  fun rulesInheritTheTemplateAndOverrideIt() {
    // The rule "overridden" takes template t but replaces its require with "pago", which "Compra
    // $1.000 en Jumbo" lacks. So "inherited" matches with the template's require and merchant
    // pattern, and "$1.000" gives 1000.0.
    val custom = PaymentRules(JSONObject("""{"discard": [], "amount": "\\$(?<amount>[\\d.]+)", "last4": "(?<last4>\\d{4})$",
      "merchantReject": [], "merchantStrip": "^$", "templates": {"t": {"require": "compra", "merchant": ["en (?<merchant>\\w+)"]}},
      "sources": [{"id": "s", "label": "S", "packageName": "p", "rules": [
        {"id": "overridden", "use": "t", "require": "pago"}, {"id": "inherited", "use": "t"}]}]}"""))
    val parsed = payment("p", null, "Compra $1.000 en Jumbo", custom)
    assertEquals(listOf("inherited", "Jumbo", 1000.0), listOf(parsed.ruleId, parsed.merchant, parsed.amount))
  }

  @Test
  fun theMerchantComesFromTheTitleUnlessItIsTheSourceAndTheAmountFromTheBody() {
    // A title that itself holds "$1" is still the merchant, the amount comes from the body
    // ("$3.000" gives 3000.0), and the receipt is not verified.
    val titled = payment("com.mercadopago.wallet", "Café $1", "Pagaste $3.000 con tu tarjeta.")
    assertEquals(listOf("Café $1", 3000.0, false), listOf(titled.merchant, titled.amount, titled.verified))
    // A title equal to the source's own name yields no merchant.
    assertNull(payment("com.mercadopago.wallet", "Mercado Pago", "Pagaste $3.000 con tu tarjeta.").merchant)
  }

  @Test
  fun amountsAndCurrencies() {
    // A dot marks thousands and a comma marks decimals: "12.500,50" gives 12500.5 and "1,5" gives
    // 1.5. "12a" and a 20-digit string give null.
    assertEquals(listOf(5000.0, 12500.5, 12.5, 1.5, null, null),
      listOf("5.000", "12.500,50", "12,50", "1,5", "12a", "99999999999999999999").map(PaymentRules::parseAmount))
    // Any of the "U$S", "us$" or "USD" spellings gives USD; a bare "$" or an empty string gives
    // CLP.
    assertEquals(listOf("USD", "USD", "USD", "CLP", "CLP"), listOf("U\$S", "us$", "USD", "$", "").map(PaymentRules::currencyOf))
  }

  @Test
  fun namedGroupsCountOnlyCapturingGroups() {
    // Only capturing groups are counted: the leading (\d+) is group 1, so last4 is group 2.
    // Lookarounds, (?:) groups, escaped parentheses and parentheses inside a character class do
    // not shift the numbering.
    assertEquals(mapOf("last4" to 2), NamedRegex.groupIndexes("(\\d+) (?<last4>\\d{4})"))
    assertEquals(mapOf("a" to 1), NamedRegex.groupIndexes("(?<=x)(?<!y)(?:z)(?<a>w)"))
    assertEquals(mapOf("a" to 1), NamedRegex.groupIndexes("\\((?<a>x)\\)[(\\]](y"))
  }

  @Test
  fun cleanMerchantStripsAndRejects() {
    // Trims the text, collapses inner whitespace and drops the trailing " S.A.". "Pago aprobado"
    // and "A 1234" are rejected as null, and a 300-character name is cut to 200.
    assertEquals("STARBUCKS COFFEE", rules.cleanMerchant("  STARBUCKS \n COFFEE  S.A."))
    assertNull(rules.cleanMerchant("Pago aprobado"))
    assertNull(rules.cleanMerchant("A 1234"))
    assertEquals(200, rules.cleanMerchant("x".repeat(300))!!.length)
  }

  @Test
  fun theSamePurchaseCrossesSourcesWithinTheWindow() {
    // The time argument, 0, and key "k" are what findSamePurchase compares against below.
    val seen = Receipt("r", "m", "mach", "MACH", 1000.0, "CLP", null, null, "2026-12-16", 0, "k", state = "pending", complete = false)
    val window = PaymentCapture.SAME_PURCHASE_WINDOW_MS
    // Another source matches up to exactly the window and misses at window + 1. The same source
    // matches only with the same key "k". A different currency, or an amount 1 higher, never
    // matches.
    assertEquals(seen, PaymentCapture.findSamePurchase("mercadopago", 1000.0, "CLP", window, "other", listOf(seen)))
    assertEquals(seen, PaymentCapture.findSamePurchase("mach", 1000.0, "CLP", 0, "k", listOf(seen)))
    assertNull(PaymentCapture.findSamePurchase("mach", 1000.0, "CLP", 0, "other", listOf(seen)))
    assertNull(PaymentCapture.findSamePurchase("mercadopago", 1000.0, "CLP", window + 1, "other", listOf(seen)))
    assertNull(PaymentCapture.findSamePurchase("mercadopago", 1000.0, "USD", 0, "other", listOf(seen)))
    assertNull(PaymentCapture.findSamePurchase("mercadopago", 1001.0, "CLP", 0, "other", listOf(seen)))
  }

  @Test
  fun theAccountIsTheOneCardOrElseTheSourcesInTheSameCurrency() {
    val accounts = listOf(
      CaptureAccount(1, "A", "CLP", "•• 1234"), CaptureAccount(2, "B", "CLP", "5678"),
      CaptureAccount(3, "C", "CLP", "0000 5678"), CaptureAccount(4, "D", "USD", "1234"))
    // Card "1234" ends both A and D, but D is in USD, so the CLP purchase goes to A and not to the
    // source's account 2.
    assertEquals(1L, PaymentCapture.resolveAccount("CLP", "1234", accounts, 2))
    // "5678" ends both B and C, so the card decides nothing and the source's account 1 is used.
    assertEquals(1L, PaymentCapture.resolveAccount("CLP", "5678", accounts, 1))
    assertEquals(4L, PaymentCapture.resolveAccount("USD", null, accounts, 4))
    // Without a card, the source's account 1 is in CLP, not USD, so no account is chosen.
    assertNull(PaymentCapture.resolveAccount("USD", null, accounts, 1))
  }
}
