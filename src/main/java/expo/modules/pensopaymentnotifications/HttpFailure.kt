package expo.modules.pensopaymentnotifications

/** Error HTTP de la API de Penso; status 0 es un rechazo propio, antes de enviar. */
class HttpFailure(val status: Int, message: String) : Exception(message)
