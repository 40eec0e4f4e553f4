/*
 * Runs both modules end to end under Robolectric, against a local ApiServer and with the Play
 * update factory shadowed. It signs a user in, creates a CLP and a USD account, records consent,
 * configures and sets source settings. It then feeds three notices to the listener service,
 * confirms one pending receipt, dismisses another and flushes. Every JS call's result is printed
 * as JSON, and the run ends with the app update module and the captured-type example.
 */
package example

import android.app.NotificationManager
import apiserver.ApiServer
import capture.types.CapturedTypeApproximator
import expo.modules.pensopaymentnotifications.PaymentSender
import expo.modules.pensopaymentnotifications.PaymentStore
import expo.modules.pensopaymentnotifications.PensoPaymentListenerService
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import playstore.ShadowAppUpdateManagerFactory

/**
 * The start: runs the two modules as the app does, against the API replacement, and prints what
 * each JS call gives back. `mvn test -Dtest=ExampleHost`
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAppUpdateManagerFactory::class])
class ExampleHost {
  /**
   * use closes the ApiServer when the block ends, even if a call throws.
   */
  @Test
  fun start() = ApiServer().use { server ->
    val app = RuntimeEnvironment.getApplication()
    val host = ExpoHost(app)
    val payments = "PensoPaymentNotifications"
    // JSONObject.wrap turns the maps and lists returned by module calls into JSON text for
    // printing.
    fun show(call: String, result: Any?) = println("$call -> ${JSONObject.wrap(result)}")

    val token = server.signIn("user-1")
    // The fourth argument, "1234", matches the card ending in the MACH notice below.
    val clp = server.addAccount("user-1", "Cuenta corriente", "CLP", "1234")
    val usd = server.addAccount("user-1", "Tarjeta dólares", "USD")
    show("recordConsent", host.call(payments, "recordConsent"))
    val input = JSONObject().put("userId", "user-1").put("token", token).put("apiUrl", server.url)
      .put("accounts", server.accounts("user-1"))
    show("configure", host.callAsync(payments, "configure", input.toString()))
    // MACH saves automatically, so its purchase is sent without review; Mercado Pago does not, so
    // its receipts stay pending for confirm and dismiss below.
    val settings = """{"sources": {"mach": {"enabled": true, "accountId": $clp, "autoSave": true},
      "mercadopago": {"enabled": true, "accountId": $clp, "autoSave": false}}}"""
    show("setSettings", host.call(payments, "setSettings", settings))

    // Android connects the listener and posts to it what the source apps notify.
    val listener = Robolectric.setupService(PensoPaymentListenerService::class.java)
    // The listener tests show this stores listenerConnectedAt.
    listener.onListenerConnected()
    listener.onNotificationPosted(notice("cl.bci.sismo.mach", "Compra aprobada", "Compraste $12.990 en JUMBO LAS CONDES con tu tarjeta terminada en 1234."))
    // The title is taken as the merchant and "US$" gives USD, which is why this receipt is later
    // confirmed into the USD account.
    listener.onNotificationPosted(notice("com.mercadopago.wallet", "Starbucks", "Pagaste US$ 4,50 con tu tarjeta."))
    // The title is the source's own name, so the merchant stays null; the dismissed receipt below
    // is picked by that null.
    listener.onNotificationPosted(notice("com.mercadopago.wallet", "Mercado Pago", "Pagaste $3.000 con tu tarjeta."))
    // Waits on an empty task on PaymentSender.executor before the store is read, as the listener
    // tests do after an auto-saving purchase.
    PaymentSender.executor.submit {}.get()
    val pending = PaymentStore(app).read().receipts.filter { it.state == "pending" }
    val confirmed = pending.first { it.merchant == "Starbucks" }.id
    val dismissed = pending.first { it.merchant == null }.id
    // The account id goes as a Double because JS numbers arrive that way; an account in another
    // currency would put the receipt back to pending.
    show("confirm", host.callAsync(payments, "confirm", confirmed, usd.toDouble()))
    show("dismiss", host.call(payments, "dismiss", dismissed))
    show("flush", host.callAsync(payments, "flush"))
    show("postTestNotification", host.call(payments, "postTestNotification", "Prueba", "Los avisos llegan"))
    // Feeding the app's own test notice back to the listener is what records lastCheckAt.
    app.getSystemService(NotificationManager::class.java)!!.activeNotifications.forEach(listener::onNotificationPosted)
    show("status", host.call(payments, "status"))
    println("on the server: ${server.transactions(clp) + server.transactions(usd)}")

    // An installer of "com.android.vending" makes installChannel answer "play"; any other
    // installer gives "apk".
    shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, null, "com.android.vending")
    // With a version code set on the shadow, checkPlayUpdate reports an update as available at
    // that code.
    ShadowAppUpdateManagerFactory.availableVersionCode = 2
    show("installChannel", host.call("PensoAppUpdate", "installChannel"))
    show("checkPlayUpdate", host.callAsync("PensoAppUpdate", "checkPlayUpdate"))
    println("approximateCapturedType -> ${capturedTypeExample()}")
  }
}
