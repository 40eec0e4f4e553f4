package expo.modules.pensopaymentnotifications

import org.json.JSONArray
import org.json.JSONObject

/** Los objetos de un arreglo JSON; ninguno si el arreglo falta. */
fun objects(array: JSONArray?): List<JSONObject> =
    if (array == null) emptyList() else (0 until array.length()).map { array.getJSONObject(it) }

/** Null cuando la clave falta o es JSON null. */
fun JSONObject.optStringOrNull(key: String): String? = if (isNull(key)) null else optString(key)
