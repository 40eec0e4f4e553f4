/*
 * Checks that PaymentSender.capture records a receipt only with both consent and a session, and
 * that PaymentStore state outlives each instance under one lock shared by all of them.
 */
package expo.modules.pensopaymentnotifications

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class PaymentStoreTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * A MACH purchase of 1000 CLP at Jumbo, captured below with key "k".
   */
  private val payment = ParsedPayment("mach", "MACH", "mach-compra", 1000.0, "CLP", "Jumbo", null, true, true)

  private fun capture() = PaymentSender.capture(PaymentStore(app), payment, System.currentTimeMillis(), "k")

  @Test
  fun captureNeedsConsentAndASession() {
    PaymentStore(app).update {
      it.userId = "user-1"
      it.token = "token"
      it.setSourceSettings("mach", SourceSettings(true, null, false))
    }
    // A session without consent gives Inactive; consent without a token, next, gives Inactive too;
    // only with both does a Review carry the receipt.
    assertEquals(PaymentSender.CaptureResult.Inactive, capture())
    PaymentStore(app).update {
      it.consentAt = "2026-12-16"
      it.token = null
    }
    assertEquals(PaymentSender.CaptureResult.Inactive, capture())
    PaymentStore(app).update { it.token = "token" }
    assertEquals("Jumbo", (capture() as PaymentSender.CaptureResult.Review).receipt.merchant)
  }

  @Test
  fun stateOutlivesTheStoreAndOneLockServesAllOfThem() {
    // Two threads each add 1 through a fresh store 200 times; the total reaches 400 only if every
    // read-modify-write runs under the same lock.
    val writers = (1..2).map { thread { repeat(200) { PaymentStore(app).update { it.hiddenCount += 1 } } } }
    writers.forEach { it.join() }
    assertEquals(400, PaymentStore(app).read().hiddenCount)
    // delete clears the preferences, so later reads fall back to the defaults: 0 and null.
    PaymentStore(app).delete()
    assertEquals(0, PaymentStore(app).read().hiddenCount)
    assertNull(PaymentStore(app).read().userId)
  }
}
