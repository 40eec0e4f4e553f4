/*
 * Turns parsed payment notifications into stored receipts and pushes queued receipts to the server
 * API as transactions. capture dedups and classifies each payment inside one store.update. confirm
 * and flush both lead into send, which checks the account, looks for a transaction already
 * carrying the receipt's marker, posts only when none exists, and then records success or the
 * error. Every change goes through store.update, reassigns state.receipts and calls touch. The
 * attempted flag and the marker together keep a retry from posting the same payment twice.
 */
package expo.modules.pensopaymentnotifications

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object PaymentSender {
  /**
   * 30 days in milliseconds (2,592,000,000); prune drops pending receipts older than this.
   */
  private const val PENDING_MAX_AGE_MS = 30L * 24 * 60 * 60 * 1000
  /**
   * One hour (3,600,000 ms); prune keeps sent receipts this long, so a repeated notification still
   * finds them as duplicates.
   */
  private const val SENT_MEMORY_MS = 60L * 60 * 1000
  /**
   * The single thread runs submitted tasks one at a time, in submission order.
   */
  val executor: ExecutorService = Executors.newSingleThreadExecutor()

  sealed class CaptureResult {
    object Inactive : CaptureResult()
    object Duplicate : CaptureResult()
    data class Review(val receipt: Receipt) : CaptureResult()
    data class Send(val receiptId: String) : CaptureResult()
  }

  /**
   * The whole decision runs inside one store.update, and the lambda's value becomes the result.
   */
  fun capture(
    store: PaymentStore,
    payment: ParsedPayment,
    postedAt: Long,
    keyHash: String,
  ): CaptureResult = store.update { state ->
    if (!state.active) return@update CaptureResult.Inactive
    val source = state.sourceSettings(payment.sourceId)
    if (!source.enabled) return@update CaptureResult.Inactive

    // The pruned list is saved only on branches that assign state.receipts, so a duplicate of a
    // queued or sent receipt leaves storage unchanged.
    val receipts = prune(state.receipts)
    val existing = PaymentCapture.findSamePurchase(
      payment.sourceId,
      payment.amount,
      payment.currency,
      postedAt,
      keyHash,
      receipts,
    )
    if (existing != null) {
      // Only a pending duplicate is enriched: missing merchant and last4 are filled, and complete
      // stays true once either capture had it.
      if (existing.state == "pending") {
        val updated = existing.copy(
          merchant = existing.merchant ?: payment.merchant,
          last4 = existing.last4 ?: payment.last4,
          complete = existing.complete || payment.complete,
        )
        // accountId is set outside copy, so it is carried over explicitly; when it is null, it is
        // resolved using the merged last4.
        updated.accountId = existing.accountId
          ?: PaymentCapture.resolveAccount(payment.currency, updated.last4, state.accounts, source.accountId)
        receipts[receipts.indexOf(existing)] = updated
        state.receipts = receipts
        state.touch()
      }
      CaptureResult.Duplicate
    } else {
      val accountId = PaymentCapture.resolveAccount(payment.currency, payment.last4, state.accounts, source.accountId)
      // Auto-saved receipts start as "queued" and return Send; all others start as "pending" and
      // return Review.
      val send = PaymentCapture.shouldAutoSave(payment.complete, source.autoSave, accountId)
      val receipt = Receipt(
        id = UUID.randomUUID().toString(),
        marker = "pn-${UUID.randomUUID()}",
        sourceId = payment.sourceId,
        sourceLabel = payment.sourceLabel,
        amount = payment.amount,
        currency = payment.currency,
        merchant = payment.merchant,
        last4 = payment.last4,
        date = localDate(postedAt),
        postedAt = postedAt,
        keyHash = keyHash,
        state = if (send) "queued" else "pending",
        complete = payment.complete,
      )
      receipt.accountId = accountId
      // Inserted at index 0, so receipts stay newest first.
      receipts.add(0, receipt)
      state.receipts = receipts
      state.touch()
      if (send) CaptureResult.Send(receipt.id) else CaptureResult.Review(receipt)
    }
  }

  /**
   * Any receipt that is not yet sent is requeued with the chosen account and its error cleared. An
   * unknown or sent id changes nothing, and send then returns false.
   */
  fun confirm(store: PaymentStore, id: String, accountId: Long): Boolean {
    store.update { state ->
      val receipts = state.receipts
      val item = receipts.firstOrNull { it.id == id && it.state != "sent" } ?: return@update
      item.accountId = accountId
      item.state = "queued"
      item.error = null
      state.receipts = receipts
      state.touch()
    }
    return send(store, id)
  }

  /**
   * Dismissing sends nothing; the receipt only looks sent, so prune removes it an hour later and
   * until then it still blocks duplicates.
   */
  fun dismiss(store: PaymentStore, id: String) {
    store.update { state ->
      val receipts = state.receipts
      receipts.firstOrNull { it.id == id }?.also {
        it.state = "sent"
        it.sentAt = System.currentTimeMillis()
        it.error = null
      }
      state.receipts = receipts
      state.touch()
    }
  }

  /**
   * Queued ids are snapshotted once, and each send re-reads state. A failure moves on to the next
   * id unless the store has become inactive, which ends the loop.
   */
  fun flush(context: Context) {
    val store = PaymentStore(context)
    for (id in store.read().receipts.filter { it.state == "queued" }.map { it.id }) {
      val sent = runCatching { send(store, id) }.getOrDefault(false)
      if (!sent && !store.read().active) break
    }
  }

  /**
   * A new formatter on each call avoids sharing SimpleDateFormat, which is not thread-safe; XXX
   * writes the offset as +hh:mm or Z.
   */
  fun iso(millis: Long): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
    .apply { timeZone = TimeZone.getDefault() }
    .format(Date(millis))

  fun localDate(millis: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    .apply { timeZone = TimeZone.getDefault() }
    .format(Date(millis))

  /**
   * Only the first rotation copies the original token into appToken; later rotations replace token
   * alone.
   */
  fun rotateFromServer(state: PaymentState, token: String) {
    if (state.token == token) return
    if (state.appToken == null) state.appToken = state.token
    state.token = token
  }

  /**
   * Returns true only when the receipt ends up sent, and false on any precondition miss or
   * failure.
   */
  fun send(store: PaymentStore, id: String): Boolean {
    val state = store.read()
    val receipt = state.receipts.firstOrNull { it.id == id && it.state == "queued" } ?: return false
    val accountId = receipt.accountId ?: return false
    if (state.token == null) return false
    val userId = state.userId ?: return false
    return try {
      // The account must exist, belong to the user, be unarchived, be active (assumed true if
      // absent) and use the receipt's currency. Otherwise a status-0 failure is thrown, which the
      // catch below turns back into pending.
      val accounts = objects(JSONArray(request(store, state.apiUrl, userId, "GET", "/api/accounts", null)))
      if (accounts.none { it.optLong("id") == accountId
          && it.optString("userId") == userId
          && it.isNull("archivedAt")
          && it.optBoolean("isActive", true)
          && it.optString("currency") == receipt.currency }
      ) throw HttpFailure(0, "La cuenta fue archivada, eliminada o cambió de moneda. Elige otra.")

      // A transaction carrying this receipt's marker means an earlier attempt already went through.
      val query = URLEncoder.encode(receipt.marker, "UTF-8")
      // The marker is searched as text and must appear in brackets in note or comment; only the
      // first 10 results are checked.
      val matches = objects(
        JSONArray(request(
          store,
          state.apiUrl,
          userId,
          "GET",
          "/api/transactions?accountId=$accountId&search=$query&limit=10",
          null,
        )),
      ).any { "${it.optString("note")}${it.optString("comment")}".contains("[${receipt.marker}]") }

      if (!matches) {
        // attempted means an earlier POST may have reached the server without confirmation, so
        // with no marker found the code refuses to post blindly again.
        if (receipt.attempted) {
          throw HttpFailure(0, "El envío quedó sin confirmar. Revisa Movimientos antes de anotarlo a mano; no lo reenviamos para no duplicarlo.")
        }
        // The flag is saved before the POST, so a crash or timeout mid-request still blocks a
        // repost.
        mark(store, id) { it.attempted = true }
        post(store, state.apiUrl, userId, receipt, accountId)
      }
      store.update {
        val receipts = it.receipts
        receipts.firstOrNull { candidate -> candidate.id == id }?.also { item ->
          item.state = "sent"
          item.sentAt = System.currentTimeMillis()
          item.error = null
        }
        it.receipts = receipts
        it.lastSavedAt = iso(System.currentTimeMillis())
        it.touch()
      }
      true
    } catch (error: Exception) {
      // Non-HttpFailure errors, such as network exceptions, give a null status and the offline
      // message.
      val status = (error as? HttpFailure)?.status
      mark(store, id) {
        it.error = (error as? HttpFailure)?.message
          ?: "Sin conexión. Queda en este teléfono y se manda al abrir Penso."
        // These statuses mean the server refused the request, so nothing was stored and a later
        // retry may post again.
        if (status != null && status in listOf(400, 401, 403, 404, 409, 422, 429)) {
          it.attempted = false
        }
        if (status == 0 && error.message.orEmpty().startsWith("La cuenta")) it.state = "pending"
      }
      // Clearing the token makes later sends stop at the token check until a new session provides
      // one.
      if (status == 401) store.update { it.token = null }
      false
    }
  }

  private fun mark(store: PaymentStore, id: String, change: (Receipt) -> Unit) {
    store.update { state ->
      val receipts = state.receipts
      receipts.firstOrNull { it.id == id }?.let(change)
      state.receipts = receipts
      state.touch()
    }
  }

  /**
   * A 400 whose message lacks "Origen del movimiento" is rethrown unchanged.
   */
  private fun post(store: PaymentStore, apiUrl: String, userId: String, receipt: Receipt, accountId: Long) {
    try {
      request(store, apiUrl, userId, "POST", "/api/transactions", postBody(accountId, receipt, "notification"))
    } catch (error: HttpFailure) {
      // Servers that reject the "notification" source get the entry as "manual" instead.
      if (error.status != 400 || !error.message.orEmpty().contains("Origen del movimiento")) throw error
      request(store, apiUrl, userId, "POST", "/api/transactions", postBody(accountId, receipt, "manual"))
    }
  }

  private fun postBody(accountId: Long, receipt: Receipt, source: String) = JSONObject()
    .put("accountId", accountId)
    .put("date", receipt.date)
    .put("description", PaymentCapture.description(receipt.merchant, receipt.sourceLabel))
    .put("amount", -receipt.amount)
    .put("currency", receipt.currency)
    .put("source", source)
    .put("note", PaymentCapture.note(receipt.sourceLabel, receipt.last4, receipt.marker))

  /**
   * Queued receipts are never pruned. Example: a receipt sent two hours ago (7,200,000 ms) is
   * dropped, and one sent 30 minutes ago is kept.
   */
  private fun prune(receipts: List<Receipt>): MutableList<Receipt> {
    val now = System.currentTimeMillis()
    return receipts.filterTo(mutableListOf()) {
      (it.state != "sent" || now - (it.sentAt ?: it.postedAt) <= SENT_MEMORY_MS)
        && (it.state != "pending" || now - it.postedAt <= PENDING_MAX_AGE_MS)
    }
  }

  private fun request(
    store: PaymentStore,
    apiUrl: String,
    userId: String,
    method: String,
    path: String,
    body: JSONObject?,
  ): String {
    // State is re-read on each request, so a token rotated by an earlier call is used, and a
    // changed user fails as 401.
    val current = store.read()
    val token = current.token ?: throw HttpFailure(401, "Tu sesión expiró. Abre Penso e inicia sesión para seguir.")
    if (current.userId != userId) throw HttpFailure(401, "Tu sesión expiró. Abre Penso e inicia sesión para seguir.")
    val connection = (URL("$apiUrl$path").openConnection() as HttpURLConnection).apply {
      requestMethod = method
      connectTimeout = 15_000
      readTimeout = 30_000
      // Redirect responses are not followed; their 3xx status falls outside 200..299 and becomes
      // an HttpFailure.
      instanceFollowRedirects = false
      setRequestProperty("Authorization", "Bearer $token")
      setRequestProperty("Origin", apiUrl)
      setRequestProperty("Accept", "application/json")
      setRequestProperty("Content-Type", "application/json")
    }
    return try {
      if (body != null) {
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
      }
      val status = connection.responseCode
      val rotated = connection.getHeaderField("set-auth-token")?.takeIf { it.isNotEmpty() }
      // The rotated token is stored only if the same user is still signed in when the response
      // arrives.
      if (rotated != null) store.update {
        if (it.userId == userId) rotateFromServer(it, rotated)
      }
      val stream = if (status in 200..299) connection.inputStream else connection.errorStream
      // A null error stream yields empty text, so the generic failure message is used.
      val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
      if (status !in 200..299) {
        val message = runCatching { JSONObject(text).optString("error") }.getOrNull()?.takeIf(String::isNotEmpty)
        // A 401 always gets the session message; other statuses use the body's "error" field when
        // it is present and non-empty.
        throw HttpFailure(status, if (status == 401) "Tu sesión expiró. Abre Penso e inicia sesión para seguir." else message ?: "Penso no pudo guardar este pago. Revísalo en la app.")
      }
      text
    } finally {
      connection.disconnect()
    }
  }
}
