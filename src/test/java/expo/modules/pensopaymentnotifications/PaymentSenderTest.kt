/*
 * Drives the sending of captured receipts to a local ApiServer through the module's confirm, flush
 * and dismiss calls, after signIn runs before each test. It checks the posted transaction: a
 * negative amount, a note ending in the receipt's marker, and its source. It checks that a receipt
 * already on the server, or already attempted, is not posted again. It also checks how account,
 * session and connection failures leave the receipt's state and error and the stored token.
 */
package expo.modules.pensopaymentnotifications

import apiserver.ApiServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PaymentSenderTest : Session() {
  @Before
  fun start() = signIn()

  @Test
  fun confirmSendsAPendingReceipt() {
    val receipt = capture(12990.0)
    callAsync("confirm", receipt.id, clp.toDouble())
    val sent = server.transactions(clp).single()
    // The note ends with the marker in brackets, which is what lets a later flush find a
    // transaction that already exists.
    assertTrue(sent.getString("note").endsWith("[${receipt.marker}]"))
    // A purchase is posted as a negative amount.
    assertEquals(-12990.0, sent.getDouble("amount"), 0.0)
    assertEquals("sent", state().receipts.single().state)
  }

  @Test
  fun flushSendsEveryQueuedReceipt() {
    capture(1000.0, autoSave = true)
    capture(2000.0, autoSave = true)
    callAsync("flush")
    assertEquals(setOf(-1000.0, -2000.0), server.transactions(clp).map { it.getDouble("amount") }.toSet())
    assertEquals(listOf("sent", "sent"), state().receipts.map { it.state })
  }

  @Test
  fun dismissLeavesNothingPendingAndSendsNothing() {
    call("dismiss", capture(1000.0).id)
    assertEquals(0, status()["pendingCount"])
    assertEquals(emptyList<JSONObject>(), server.transactions(clp))
  }

  @Test
  fun aReceiptWhoseMarkerStandsOnTheServerIsNotPostedAgain() {
    val receipt = capture(1000.0, autoSave = true)
    // A transaction that already holds the marker makes flush mark the receipt sent without
    // posting, so the count stays 1.
    server.addTransaction("user-1", JSONObject().put("accountId", clp).put("note", "[${receipt.marker}]"))
    callAsync("flush")
    assertEquals(1, server.transactions(clp).size)
    assertEquals("sent", state().receipts.single().state)
  }

  @Test
  fun anAttemptedReceiptWithoutItsMarkerIsNotPostedAgain() {
    capture(1000.0, autoSave = true)
    // Assigning the list back is needed, since receipts is rebuilt on each read; an attempted
    // receipt with no marker on the server is left unposted, with an error.
    PaymentStore(app).update { state -> state.receipts = state.receipts.onEach { it.attempted = true } }
    callAsync("flush")
    assertEquals(emptyList<JSONObject>(), server.transactions(clp))
    assertTrue(state().receipts.single().error!!.startsWith("El envío quedó sin confirmar"))
  }

  @Test
  fun aServerRefusingTheNotificationSourceGetsItAsManual() {
    // When the server accepts only "manual", the send goes through with that source.
    server.acceptedSources = setOf("manual")
    callAsync("confirm", capture(1000.0).id, clp.toDouble())
    assertEquals("manual", server.transactions(clp).single().getString("source"))
  }

  @Test
  fun anArchivedAccountOrOneInAnotherCurrencyPutsTheReceiptBackToPending() {
    val archived = server.addAccount("user-1", "Cerrada", "CLP", archived = true)
    val receipt = capture(1000.0)
    // An archived account and one in another currency both put the receipt back to pending with
    // the same error, and nothing reaches the archived account.
    for (account in listOf(archived, usd)) {
      callAsync("confirm", receipt.id, account.toDouble())
      val back = state().receipts.single()
      assertEquals("pending", back.state)
      assertTrue(back.error!!.startsWith("La cuenta fue archivada"))
    }
    assertEquals(emptyList<JSONObject>(), server.transactions(archived))
  }

  @Test
  fun aRefusedSessionClearsTheToken() {
    // With a token the server does not know, confirm clears the stored token, sets the session
    // error on the receipt and makes status report needsSession.
    configure(token = "unknown")
    callAsync("confirm", capture(1000.0).id, clp.toDouble())
    assertNull(state().token)
    assertEquals("Tu sesión expiró. Abre Penso e inicia sesión para seguir.", state().receipts.single().error)
    assertEquals(true, status()["needsSession"])
  }

  @Test
  fun withoutAConnectionTheReceiptStaysQueued() {
    // The URL of a server that was already closed makes the request fail, so the receipt stays
    // queued with a "Sin conexión" error.
    configure(apiUrl = ApiServer().apply { close() }.url)
    callAsync("confirm", capture(1000.0).id, clp.toDouble())
    val receipt = state().receipts.single()
    assertEquals("queued", receipt.state)
    assertTrue(receipt.error!!.startsWith("Sin conexión"))
  }

  @Test
  fun aRotatedTokenIsStoredAndHandedToTheApp() {
    // When the server rotates the token, the new one is stored. pendingAppToken returns it only to
    // a caller holding the token the app had, and acknowledgeAppToken clears it.
    val rotated = server.rotate(token)
    callAsync("confirm", capture(1000.0).id, clp.toDouble())
    assertEquals(rotated, state().token)
    assertNull(call("pendingAppToken", "another"))
    assertEquals(rotated, call("pendingAppToken", token))
    call("acknowledgeAppToken", rotated)
    assertNull(state().appToken)
    assertNull(call("pendingAppToken", token))
  }
}
