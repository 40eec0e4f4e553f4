/*
 * Calls the PensoPaymentNotifications module through its synchronous and async functions. It
 * checks the results against the stored PaymentState and the shadowed notification manager,
 * package manager and started activities. It covers status, configure's account filtering and user
 * switches, consent, settings, token refresh, revoke and clear. It also covers opening the
 * listener's settings page, rebind requests and the test notification.
 */
package expo.modules.pensopaymentnotifications

import android.content.ComponentName
import android.content.pm.PackageInfo
import android.provider.Settings
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNotificationListenerService

@RunWith(RobolectricTestRunner::class)
class PensoPaymentNotificationsModuleTest : Session() {
  /**
   * This component is the one granted access below and the one the settings intent must name.
   */
  private val listener = ComponentName(app, PensoPaymentListenerService::class.java)

  @Test
  fun statusReportsAccessSourcesAndWhatWaits() {
    signIn()
    capture(5000.0)
    // Access is granted and the MACH package installed, so status reports accessGranted, and
    // installed for mach.
    shadowOf(notifications).setNotificationListenerAccessGranted(listener, true)
    shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "cl.bci.sismo.mach" })
    val status = status()
    assertEquals(true, status["accessGranted"])
    assertEquals(true, status["active"])
    @Suppress("UNCHECKED_CAST")
    val sources = (status["sources"] as List<Map<String, Any?>>).associateBy { it["id"] }
    // accountId comes back as a Double, the way JS numbers arrive; MACH's autoSave is false here.
    assertEquals(listOf(true, true, clp.toDouble(), false), listOf("installed", "enabled", "accountId", "autoSave").map { sources["mach"]!![it] })
    assertEquals(false, sources["mercadopago"]!!["installed"])
    assertEquals(1, status["pendingCount"])
  }

  @Test
  fun configureKeepsOnlyTheUsersActiveAccountsInPesosOrDollars() {
    // Only accounts 1 and 2 are kept. Account 3 belongs to another user, 4 is archived, 5 is
    // inactive and 6 is in EUR. An archivedAt of JSON null counts as not archived, and a missing
    // cardLastDigits becomes null.
    val accounts = JSONArray("""[
      {"id": 1, "userId": "user-1", "name": "A", "currency": "CLP", "cardLastDigits": "1234"},
      {"id": 2, "userId": "user-1", "name": "B", "currency": "USD", "archivedAt": null},
      {"id": 3, "userId": "user-2", "name": "C", "currency": "CLP"},
      {"id": 4, "userId": "user-1", "name": "D", "currency": "CLP", "archivedAt": "2026-01-01"},
      {"id": 5, "userId": "user-1", "name": "E", "currency": "CLP", "isActive": false},
      {"id": 6, "userId": "user-1", "name": "F", "currency": "EUR"}]""")
    @Suppress("UNCHECKED_CAST")
    val status = configure(accounts = accounts) as Map<String, Any?>
    assertEquals(listOf(CaptureAccount(1, "A", "CLP", "1234"), CaptureAccount(2, "B", "USD", null)), state().accounts)
    assertEquals(true, status["hasSession"])
    assertEquals(server.url, state().apiUrl)
  }

  @Test
  fun configureForAnotherUserWipesTheStoreUnlessOnlyRefreshingOrResuming() {
    signIn()
    capture(1000.0)
    // refreshOnly and resume for another user leave the stored session alone. A plain configure
    // for user-2 wipes the receipts and consent and stores the new user.
    configure(userId = "user-2", token = "t2", mode = "refreshOnly")
    configure(userId = "user-2", token = "t2", mode = "resume")
    assertEquals(token, state().token)
    configure(userId = "user-2", token = "t2")
    assertEquals("user-2", state().userId)
    assertEquals(emptyList<Receipt>(), state().receipts)
    assertNull(state().consentAt)
  }

  @Test
  fun recordConsentGivesConsent() {
    assertEquals(true, (call("recordConsent") as Map<*, *>)["consentGiven"])
  }

  @Test
  fun setSettingsStoresEachSourceAndTheNotice() {
    // Mercado Pago gets no entry, so it reads as disabled with no account and no auto-save.
    call("setSettings", """{"sources": {"mach": {"enabled": true, "accountId": 12, "autoSave": true}}, "notifyPending": false}""")
    assertEquals(SourceSettings(true, 12, true), state().sourceSettings("mach"))
    assertEquals(SourceSettings(false, null, false), state().sourceSettings("mercadopago"))
    assertFalse(state().notifyPending)
  }

  @Test
  fun refreshTokenReplacesOnlyTheSameUsersToken() {
    signIn()
    // A refresh for a different user leaves the token unchanged; only user-1's refresh replaces
    // it.
    call("refreshToken", "new", "user-2")
    assertEquals(token, state().token)
    call("refreshToken", "new", "user-1")
    assertEquals("new", state().token)
  }

  @Test
  fun revokeEndsTheSession() {
    signIn()
    call("revoke")
    assertEquals(false, status()["active"])
  }

  @Test
  fun clearWipesTheStoreAndCancelsThePendingNotice() {
    signIn()
    // clear wipes the store and also cancels the pending notice posted just before.
    PaymentNotifier.notifyPending(app, capture(1000.0))
    assertEquals(1, notifications.activeNotifications.size)
    call("clear")
    assertNull(state().userId)
    assertEquals(0, notifications.activeNotifications.size)
  }

  @Test
  fun openAccessSettingsOpensThisListenersPage() {
    call("openAccessSettings")
    val intent = shadowOf(app).nextStartedActivity
    // The intent opens the listener detail page with this listener's flattened component as the
    // extra.
    assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS, intent.action)
    assertEquals(listener.flattenToString(), intent.getStringExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME))
  }

  @Test
  fun requestRebindNeedsAccess() {
    // Without access, requestRebind leaves the shadow's count unchanged; after access is granted,
    // it adds exactly one request.
    val before = ShadowNotificationListenerService.getRebindRequestCount()
    call("requestRebind")
    assertEquals(before, ShadowNotificationListenerService.getRebindRequestCount())
    shadowOf(notifications).setNotificationListenerAccessGranted(listener, true)
    call("requestRebind")
    assertEquals(before + 1, ShadowNotificationListenerService.getRebindRequestCount())
  }

  @Test
  fun postTestNotificationPostsOnTheTestChannel() {
    assertEquals(true, call("postTestNotification", "Prueba", "Hola"))
    val notice = notifications.activeNotifications.single().notification
    assertEquals(PaymentNotifier.TEST_CHANNEL_ID, notice.channelId)
    // A non-zero id shows the notification_icon drawable exists, and the notice's small icon is
    // that resource.
    val icon = app.resources.getIdentifier("notification_icon", "drawable", app.packageName)
    assertNotEquals(0, icon)
    assertEquals(icon, notice.smallIcon.resId)
  }
}
