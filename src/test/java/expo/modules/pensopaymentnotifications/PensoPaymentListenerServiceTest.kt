/*
 * Posts notices built by example.notice to a listener service created by Robolectric. Before each
 * test it signs in and enables MACH without auto-save. It checks what each notice leaves in the
 * store and the notification tray: pending receipts with or without their notice, one receipt
 * merged from two sources, immediate sending for auto-save, ignored notices, counted redactions
 * and the app's own test notice.
 */
package expo.modules.pensopaymentnotifications

import android.app.Notification
import example.notice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PensoPaymentListenerServiceTest : Session() {
  private val listener = Robolectric.setupService(PensoPaymentListenerService::class.java)

  @Before
  fun start() {
    signIn()
    settings(autoSave = false)
  }

  /**
   * Both sources point at the CLP account; Mercado Pago sends no autoSave, so it reads as false.
   */
  private fun settings(autoSave: Boolean, mercadoPago: Boolean = true, notify: Boolean = true) = call("setSettings", """{"notifyPending": $notify, "sources": {
    "mach": {"enabled": true, "accountId": $clp, "autoSave": $autoSave}, "mercadopago": {"enabled": $mercadoPago, "accountId": $clp}}}""")

  /**
   * The default "$12.990" parses to 12990.0.
   */
  private fun machPurchase(amount: String = "$12.990", flags: Int = 0) = listener.onNotificationPosted(
    notice("cl.bci.sismo.mach", "Compra aprobada", "Compraste $amount en JUMBO LAS CONDES con tu tarjeta terminada en 1234.", flags = flags))

  @Test
  fun onListenerConnectedRecordsTheTime() {
    listener.onListenerConnected()
    assertTrue(state().listenerConnectedAt > 0)
  }

  @Test
  fun aPurchaseStaysPendingWithTheNoticeWhenAsked() {
    // With notifyPending false the purchase is stored but no notice is posted.
    settings(autoSave = false, notify = false)
    machPurchase("$1.000")
    assertEquals(0, notifications.activeNotifications.size)
    settings(autoSave = false)
    machPurchase()
    // There are two receipts by now, and the test expects first() to be the later, 12.990
    // purchase.
    val receipt = state().receipts.first()
    assertEquals(listOf("pending", "JUMBO LAS CONDES", "1234", 12990.0, clp), listOf(receipt.state, receipt.merchant, receipt.last4, receipt.amount, receipt.accountId))
    assertEquals(PaymentNotifier.PENDING_CHANNEL_ID, notifications.activeNotifications.single().notification.channelId)
  }

  @Test
  fun theSamePurchaseFromTheOtherSourceFillsWhatTheFirstLacked() {
    // The Mercado Pago notice has no merchant or card. The MACH notice for the same amount fills
    // both into that same receipt, which keeps sourceId mercadopago and becomes complete.
    listener.onNotificationPosted(notice("com.mercadopago.wallet", "Mercado Pago", "Pagaste $12.990 con tu tarjeta."))
    machPurchase()
    val receipt = state().receipts.single()
    assertEquals(listOf("mercadopago", "JUMBO LAS CONDES", "1234", true), listOf(receipt.sourceId, receipt.merchant, receipt.last4, receipt.complete))
  }

  @Test
  fun anAutoSavingSourceSendsTheReceiptAtOnce() {
    settings(autoSave = true)
    machPurchase()
    // Waits on an empty task on the sender's executor before the server and store are checked.
    PaymentSender.executor.submit {}.get()
    assertEquals(-12990.0, server.transactions(clp).single().getDouble("amount"), 0.0)
    assertEquals("sent", state().receipts.single().state)
  }

  @Test
  fun disabledSourcesOtherAppsAndGroupSummariesAreIgnored() {
    settings(autoSave = false, mercadoPago = false)
    listener.onNotificationPosted(notice("com.mercadopago.wallet", "Starbucks", "Pagaste $4.500 con tu tarjeta."))
    listener.onNotificationPosted(notice("com.example.shop", "Compra", "Compraste $4.500 en Tienda."))
    // A group summary is dropped like the others, and lastSeenAt staying null shows none was
    // counted as seen.
    machPurchase(flags = Notification.FLAG_GROUP_SUMMARY)
    assertEquals(emptyList<Receipt>(), state().receipts)
    assertNull(state().lastSeenAt)
  }

  @Test
  fun redactedContentIsOnlyCounted() {
    // Redacted text only raises hiddenCount; no receipt is made.
    listener.onNotificationPosted(notice("cl.bci.sismo.mach", "MACH", "Contenido sensible de la notificación oculto"))
    assertEquals(1, state().hiddenCount)
    assertEquals(emptyList<Receipt>(), state().receipts)
  }

  @Test
  fun theAppsOwnTestNoticeRecordsTheCheck() {
    call("postTestNotification", "Prueba", "Hola")
    // Feeding the app's own test notice back to the listener sets lastCheckAt.
    notifications.activeNotifications.forEach(listener::onNotificationPosted)
    assertNotNull(state().lastCheckAt)
  }
}
