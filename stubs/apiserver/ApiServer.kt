// A small working replacement for the app's HTTP API server, which can't be had here: users, their
// accounts and transactions in memory, on 127.0.0.1 at a free port. Only what PaymentSender calls:
// GET /api/accounts, GET /api/transactions, POST /api/transactions, bearer tokens and their
// rotation through the set-auth-token header.
package apiserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ApiServer : AutoCloseable {
  private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
  private val users = mutableMapOf<String, String>() // token -> userId
  private val rotated = mutableMapOf<String, String>() // old token -> new token
  private val accounts = mutableListOf<JSONObject>()
  private val transactions = mutableListOf<JSONObject>()

  /** The transaction sources that POST accepts. */
  @Volatile var acceptedSources = setOf("notification", "manual")

  val url: String get() = "http://127.0.0.1:${http.address.port}"

  init {
    http.createContext("/api/") { exchange -> exchange.use { synchronized(this) { handle(it) } } }
    http.start()
  }

  /** A new session of [userId]: its bearer token. */
  @Synchronized
  fun signIn(userId: String): String = UUID.randomUUID().toString().also { users[it] = userId }

  /** Rotates [token]: the next answer to it carries the new one, then only the new one counts. */
  @Synchronized
  fun rotate(token: String): String = signIn(users.getValue(token)).also { rotated[token] = it }

  @Synchronized
  fun addAccount(userId: String, name: String, currency: String, cardLastDigits: String? = null, archived: Boolean = false): Long {
    val id = accounts.size + 1L
    accounts += JSONObject()
      .put("id", id)
      .put("userId", userId)
      .put("name", name)
      .put("currency", currency)
      .put("archivedAt", if (archived) "2026-01-01T00:00:00.000Z" else JSONObject.NULL)
      .put("isActive", true)
      .put("cardLastDigits", cardLastDigits ?: JSONObject.NULL)
    return id
  }

  @Synchronized
  fun accounts(userId: String) = JSONArray(accounts.filter { it.getString("userId") == userId })

  @Synchronized
  fun transactions(accountId: Long) = transactions.filter { it.getLong("accountId") == accountId }

  /** Stores [transaction] for [userId] when the account is theirs; null when it is not. */
  @Synchronized
  fun addTransaction(userId: String, transaction: JSONObject): JSONObject? {
    val accountId = transaction.optLong("accountId")
    if (accounts.none { it.getLong("id") == accountId && it.getString("userId") == userId }) return null
    return transaction.put("id", transactions.size + 1L).also { transactions += it }
  }

  override fun close() = http.stop(0)

  private fun handle(exchange: HttpExchange) {
    val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
    val userId = users[token] ?: return answer(exchange, 401, error("No autorizado"))
    rotated.remove(token)?.let { newToken ->
      users.remove(token)
      exchange.responseHeaders.add("set-auth-token", newToken)
    }
    val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
      .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
    when ("${exchange.requestMethod} ${exchange.requestURI.path}") {
      "GET /api/accounts" -> answer(exchange, 200, accounts(userId))
      "GET /api/transactions" -> {
        val search = query["search"].orEmpty()
        val found = transactions(query["accountId"]?.toLongOrNull() ?: -1)
          .filter { t -> listOf("note", "comment", "description").any { t.optString(it).contains(search) } }
          .take(query["limit"]?.toIntOrNull() ?: Int.MAX_VALUE)
        answer(exchange, 200, JSONArray(found))
      }
      "POST /api/transactions" -> {
        val body = JSONObject(exchange.requestBody.bufferedReader().readText())
        if (body.optString("source") !in acceptedSources) {
          return answer(exchange, 400, error("Origen del movimiento no válido: ${body.optString("source")}"))
        }
        addTransaction(userId, body)?.let { answer(exchange, 201, it) }
          ?: answer(exchange, 404, error("Cuenta no encontrada"))
      }
      else -> answer(exchange, 404, error("No encontrado"))
    }
  }

  private fun error(message: String) = JSONObject().put("error", message)

  private fun answer(exchange: HttpExchange, status: Int, body: Any) {
    val bytes = body.toString().toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.write(bytes)
  }
}
