// Stand-in for Expo's module runtime (expo.modules.kotlin): a module, its definition and the
// functions that it records under their JS names, so that a host calls them by name as JS does.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
  /** Given by the host before any function is called. */
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

class ModuleDefinitionData(
  val name: String,
  private val functions: Map<String, (List<Any?>) -> Any?>,
  private val asyncFunctions: Map<String, (List<Any?>, Promise) -> Unit>,
) {
  /** Calls the Function recorded under [function] and gives back its result. */
  fun call(function: String, vararg args: Any?): Any? =
    (functions[function] ?: throw NoSuchElementException("$name.$function"))(args.toList())

  /** Calls the AsyncFunction recorded under [function]; it settles [promise]. */
  fun callAsync(function: String, promise: Promise, vararg args: Any?) =
    (asyncFunctions[function] ?: throw NoSuchElementException("$name.$function"))(args.toList(), promise)
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
  private val asyncFunctions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  /** Not generic, so that a lambda without parameters takes this form. */
  fun Function(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  fun <R, P0> Function(name: String, body: (P0) -> R) {
    functions[name] = { args -> body(args[0] as P0) }
  }

  fun <R, P0, P1> Function(name: String, body: (P0, P1) -> R) {
    functions[name] = { args -> body(args[0] as P0, args[1] as P1) }
  }

  fun <R> AsyncFunction(name: String, body: (Promise) -> R) {
    asyncFunctions[name] = { _, promise -> body(promise) }
  }

  fun <R, P0> AsyncFunction(name: String, body: (P0, Promise) -> R) {
    asyncFunctions[name] = { args, promise -> body(args[0] as P0, promise) }
  }

  fun <R, P0, P1> AsyncFunction(name: String, body: (P0, P1, Promise) -> R) {
    asyncFunctions[name] = { args, promise -> body(args[0] as P0, args[1] as P1, promise) }
  }

  fun build() = ModuleDefinitionData(name, functions, asyncFunctions)
}

