/*
 * Bridges JavaScript calls to the payment-notification capture state on Android, keeping the user,
 * session token, accounts and per-source settings in a PaymentStore. Most calls change the store
 * in one update and then return status(), a snapshot that merges stored state, PaymentRules source
 * definitions and live system checks. The configure, flush and confirm calls run on
 * PaymentSender's executor and resolve their promise with a fresh status once the work finishes.
 * The store and context are looked up again on each access, so the module itself holds no state
 * between calls.
 */
package expo.modules.pensopaymentnotifications

import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.service.notification.NotificationListenerService

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import org.json.JSONObject

class PensoPaymentNotificationsModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("PensoPaymentNotifications")

    Function("status") { status() }

    AsyncFunction("configure") { input: String, promise: Promise ->
      PaymentSender.executor.execute {
        try {
          configure(JSONObject(input))
          promise.resolve(status())
        } catch (error: Exception) {
          promise.reject("ERR_PAYMENT_CONFIGURE", "No pudimos activar los pagos por avisos. Intenta de nuevo.", error)
        }
      }
    }

    Function("recordConsent") {
      store.update { state ->
        if (state.consentAt == null) state.consentAt = PaymentSender.iso(System.currentTimeMillis())
        state.touch()
      }
      status()
    }

    // Merges the per-source settings and the notify flag sent from JS in one store update.
    Function("setSettings") { input: String ->
      val patch = JSONObject(input)
      store.update { state ->
        val sources = patch.optJSONObject("sources")
        if (sources != null) {
          // Only the source ids in the patch are replaced; sources missing from the patch keep
          // their stored settings.
          sources.keys().forEach { id ->
            state.setSourceSettings(id, SourceSettings.from(sources.optJSONObject(id)))
          }
        }
        if (patch.has("notifyPending")) state.notifyPending = patch.getBoolean("notifyPending")
        state.touch()
      }
      status()
    }

    Function("refreshToken") { token: String, userId: String ->
      store.update { state ->
        if (state.userId == userId && state.token != null) {
          state.token = token
          state.appToken = null
        }
      }
    }

    Function("pendingAppToken") { appToken: String ->
      val state = store.read()
      // The token is handed out only to a caller that presents the current appToken; any other
      // value, or no stored appToken, yields null.
      if (state.appToken != null && state.appToken == appToken) state.token else null
    }

    Function("acknowledgeAppToken") { appToken: String ->
      store.update { state ->
        if (state.appToken != null) state.appToken = if (state.token == appToken) null else appToken
      }
    }

    Function("revoke") {
      // userId is kept, so status() can report needsSession while receipts are still pending.
      store.update { state ->
        state.token = null
        state.appToken = null
        state.touch()
      }
    }

    Function("clear") {
      store.delete()
      PaymentNotifier.cancelPending(context)
    }

    Function("openAccessSettings") {
      openAccessSettings()
    }

    Function("requestRebind") {
      if (accessGranted()) {
        NotificationListenerService.requestRebind(component())
      }
    }

    AsyncFunction("flush") { promise: Promise ->
      PaymentSender.executor.execute {
        PaymentSender.flush(context)
        promise.resolve(status())
      }
    }

    AsyncFunction("confirm") { id: String, accountId: Double, promise: Promise ->
      PaymentSender.executor.execute {
        // The account id comes from JS as a Double and is truncated by toLong.
        PaymentSender.confirm(store, id, accountId.toLong())
        promise.resolve(status())
      }
    }

    Function("dismiss") { id: String ->
      PaymentSender.dismiss(store, id)
      status()
    }

    Function("postTestNotification") { title: String, body: String ->
      PaymentNotifier.postTest(context, title, body)
    }
  }

  private fun configure(input: JSONObject) {
    val userId = input.getString("userId")
    val token = input.getString("token")
    val refreshOnly = input.optBoolean("refreshOnly")
    val resume = input.optBoolean("resume")
    store.update { state ->
      if (refreshOnly && (state.token == null || state.userId != userId)) return@update
      if (resume && state.userId != userId) return@update
      // A different user drops everything stored for the previous one.
      if (state.userId != null && state.userId != userId) {
        // The keys are copied into a list first, so the JSON object is not changed while its keys
        // are iterated.
        state.json.keys().asSequence().toList().forEach { key -> state.json.remove(key) }
      }
      state.userId = userId
      state.token = token
      state.appToken = null
      // If the input has no apiUrl, the previous value is kept.
      state.apiUrl = input.optString("apiUrl", state.apiUrl)
      // The account list is rebuilt entirely. An account survives only if it belongs to this user,
      // has a missing or null archivedAt, has isActive absent or true, and uses a supported
      // currency; an account in "EUR" is dropped.
      state.accounts = objects(input.optJSONArray("accounts"))
        .filter { account ->
          account.optString("userId") == userId &&
            account.isNull("archivedAt") &&
            account.optBoolean("isActive", true) &&
            account.optString("currency") in SUPPORTED_CURRENCIES
        }
        .map(CaptureAccount::from)
      state.touch()
    }
  }

  private fun status(): Map<String, Any?> {
    val state = store.read()
    val rules = PaymentRules.get(context)
    // Both "pending" and "queued" receipts count as waiting for the user.
    val pending = state.receipts.filter { it.state == "pending" || it.state == "queued" }
    return mapOf(
      "accessGranted" to accessGranted(),
      "consentGiven" to (state.consentAt != null),
      "hasSession" to (state.token != null),
      "active" to state.active,
      "needsSession" to (state.token == null && state.userId != null && pending.isNotEmpty()),
      "userId" to state.userId,
      "notifyPending" to state.notifyPending,
      "notificationsEnabled" to (context.getSystemService(NotificationManager::class.java)?.areNotificationsEnabled() == true),
      "accounts" to state.accounts.map { account ->
        mapOf(
          "id" to account.id.toDouble(),
          "name" to account.name,
          "currency" to account.currency,
          "cardLastDigits" to account.cardLastDigits
        )
      },
      "sources" to rules.sources.map { definition ->
        val settings = state.sourceSettings(definition.id)
        mapOf(
          "id" to definition.id,
          "label" to definition.label,
          "packageName" to definition.packageName,
          "verified" to definition.verified,
          "installed" to installed(definition.packageName),
          "enabled" to settings.enabled,
          "accountId" to settings.accountId?.toDouble(),
          "autoSave" to settings.autoSave
        )
      },
      "pending" to pending.map { receipt ->
        mapOf(
          "id" to receipt.id,
          "sourceId" to receipt.sourceId,
          "sourceLabel" to receipt.sourceLabel,
          "amount" to receipt.amount,
          "currency" to receipt.currency,
          "merchant" to receipt.merchant,
          "last4" to receipt.last4,
          "date" to receipt.date,
          "accountId" to receipt.accountId?.toDouble(),
          "state" to receipt.state,
          "error" to receipt.error,
          "complete" to receipt.complete
        )
      },
      "pendingCount" to pending.size,
      "lastSavedAt" to state.lastSavedAt,
      "lastCheckAt" to state.lastCheckAt,
      "lastSeenAt" to state.lastSeenAt,
      "listenerConnectedAt" to state.listenerConnectedAt.takeIf { it > 0 }?.toDouble(),
      "hiddenCount" to state.hiddenCount,
      "lastHiddenAt" to state.lastHiddenAt,
      "revision" to state.revision
    )
  }

  private fun accessGranted(): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      val manager = context.getSystemService(NotificationManager::class.java)
      manager?.isNotificationListenerAccessGranted(component()) == true
    } else {
      // Older devices: look for this listener among the enabled ones in secure settings.
      val enabled = Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners").orEmpty()
      // The setting holds colon-separated flattened component names; an empty setting yields one
      // empty entry, which unflattens to null and matches nothing.
      enabled.split(":").any { ComponentName.unflattenFromString(it) == component() }
    }
  }

  private fun installed(pkg: String): Boolean {
    return try {
      // getPackageInfo throws NameNotFoundException when the package is absent, which maps to
      // false.
      context.packageManager.getPackageInfo(pkg, 0)
      true
    } catch (_: PackageManager.NameNotFoundException) {
      false
    }
  }

  // Opens this app's listener grant page where the API allows it, otherwise the
  // general notification listener settings.
  private fun openAccessSettings() {
    val activity = appContext.currentActivity
    fun launch(intent: Intent) {
      // Starting from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
      if (activity != null) activity.startActivity(intent)
      else context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      try {
        launch(Intent(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS).putExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME, component().flattenToString()))
        return
      } catch (_: ActivityNotFoundException) {
        // Falls through to the general listener settings.
      }
    }
    launch(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
  }

  private fun component() = ComponentName(context, PensoPaymentListenerService::class.java)

  /**
   * Each access builds a new PaymentStore, so a read and a later update go through separate
   * instances.
   */
  private val store: PaymentStore
    get() = PaymentStore(context)

  /**
   * Throws ReactContextLost once the React context is gone, which fails whichever call needed it.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  companion object {
    // These are the only currencies that configure accepts for capture accounts.
    private val SUPPORTED_CURRENCIES = setOf("CLP", "USD")
  }
}
