/*
 * Reads module class names from the android.modules array of expo-module.config.json, found
 * relative to the working directory. Each class is created through its no-arg constructor and
 * given an AppContext, and its definition is kept under the definition's name. call runs a
 * function synchronously. callAsync hands over a Promise that completes a future, then idles
 * Robolectric's main looper until that future settles.
 */
package example

import android.content.Context
import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/**
 * Does the host's part, as Expo's runtime and JS would: creates the modules that
 * expo-module.config.json names, gives them an app context, and calls their functions by name.
 */
class ExpoHost(context: Context) {
  /**
   * Built eagerly in the constructor: a missing file or class, or a class that is not a Module,
   * throws here. If two definitions share a name, associateBy keeps the later one.
   */
  val modules: Map<String, ModuleDefinitionData> =
    JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
      .let { names -> (0 until names.length()).map { names.getString(it) } }
      .map { name ->
        val module = Class.forName(name).getDeclaredConstructor().newInstance() as Module
        // appContext is assigned before definition() is called.
        module.appContext = AppContext(context)
        module.definition()
      }
      .associateBy { it.name }

  /**
   * getValue throws NoSuchElementException for a module name not in the config.
   */
  fun call(module: String, function: String, vararg args: Any?): Any? =
    modules.getValue(module).call(function, *args)

  /** Calls an AsyncFunction and waits for its promise, running the main looper meanwhile. */
  fun callAsync(module: String, function: String, vararg args: Any?): Any? {
    val result = CompletableFuture<Any?>()
    modules.getValue(module).callAsync(function, object : Promise {
      override fun resolve(value: Any?) {
        result.complete(value)
      }

      override fun reject(code: String, message: String?, cause: Throwable?) {
        result.completeExceptionally(Rejected(code, message, cause))
      }
    }, *args)
    // At most 1000 rounds, each with a 10 ms wait, so a promise gets about 10 seconds before the
    // TimeoutException below.
    repeat(1000) {
      // Runs queued main-looper work on each round, so promises settled from posted tasks can
      // complete.
      shadowOf(Looper.getMainLooper()).idle()
      try {
        return result.get(10, TimeUnit.MILLISECONDS)
      } catch (_: TimeoutException) {
      } catch (error: ExecutionException) {
        // Unwraps the future's wrapper, so callers see Rejected, with its code, or the original
        // error.
        throw error.cause!!
      }
    }
    throw TimeoutException("$module.$function did not settle")
  }

  /**
   * Keeps the promise's code, so tests can assert it, as the app update test does with
   * ERR_PLAY_UPDATE.
   */
  class Rejected(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)
}
