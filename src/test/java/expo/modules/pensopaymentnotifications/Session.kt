/*
 * Robolectric test base that gives each test the app, its notification manager, a running
 * ApiServer with user-1 signed in and two accounts, and a host that calls the
 * PensoPaymentNotifications module by name. Fields are built in declaration order, so the token
 * and account ids exist before any test body runs. The server is closed after each test.
 */
package expo.modules.pensopaymentnotifications

import android.app.NotificationManager
import apiserver.ApiServer
import example.ExpoHost
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.robolectric.RuntimeEnvironment

/** The app with its API replacement: user-1 signed in there, with a CLP and a USD account. */
abstract class Session {
  val app = RuntimeEnvironment.getApplication()
  val notifications = app.getSystemService(NotificationManager::class.java)!!
  val server = ApiServer()
  val token = server.signIn("user-1")
  /**
   * addAccount numbers accounts by list size, so in this fresh server clp is 1 and usd is 2.
   */
  val clp = server.addAccount("user-1", "Cuenta corriente", "CLP", "1234")
  val usd = server.addAccount("user-1", "Dólares", "USD")
  private val host = ExpoHost(app)

  @After
  fun stopServer() = server.close()

  fun call(function: String, vararg args: Any?) = host.call("PensoPaymentNotifications", function, *args)

  fun callAsync(function: String, vararg args: Any?) = host.callAsync("PensoPaymentNotifications", function, *args)

  @Suppress("UNCHECKED_CAST")
  fun status() = call("status") as Map<String, Any?>

  fun state() = PaymentStore(app).read()

  /**
   * A non-null mode adds a key named by its value set to true, e.g. mode "x" adds "x": true.
   */
  fun configure(
    userId: String = "user-1",
    token: String = this.token,
    accounts: JSONArray = server.accounts(userId),
    apiUrl: String = server.url,
    mode: String? = null,
  ) = callAsync("configure", JSONObject().put("userId", userId).put("token", token).put("apiUrl", apiUrl)
    .put("accounts", accounts).apply { mode?.let { put(it, true) } }.toString())

  /** Consent and a session for user-1. */
  fun signIn() {
    call("recordConsent")
    configure()
  }

  /** A payment of MACH captured as the listener does; queued when [autoSave], else pending. */
  fun capture(amount: Double, autoSave: Boolean = false): Receipt {
    call("setSettings", """{"sources": {"mach": {"enabled": true, "accountId": $clp, "autoSave": $autoSave}}}""")
    val payment = ParsedPayment("mach", "MACH", "mach-compra", amount, "CLP", "Jumbo", null, true, true)
    // The key is built from the amount, so two captures of equal amounts share one key.
    PaymentSender.capture(PaymentStore(app), payment, System.currentTimeMillis(), "key-$amount")
    return state().receipts.first()
  }
}
