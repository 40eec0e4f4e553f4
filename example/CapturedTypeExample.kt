/*
 * Builds Pair<String, out Number> on a fresh two-parameter constructor, passes it to
 * CapturedTypeApproximator.approximateCapturedType and renders the result as text for the example
 * host. A captured value prints its argument and the supertypes of its constructor. Any other type
 * prints T0() followed by its argument types in angle brackets, which are left out when there are
 * none.
 */
package example

import Q9.B0_2
import Q9.M0_2
import Q9.N0_2
import Q9.TypeConstructor
import Q9.TypeParameter
import Q9.d0_2
import R9.i_2
import U9.b_2
import capture.types.CapturedTypeApproximator

/** Pair<String, out Number>, captured: its second argument becomes a captured type. */
fun capturedTypeExample(): String {
  fun type(name: String, constructor: TypeConstructor = TypeConstructor(), vararg arguments: B0_2) =
    d0_2(name, constructor, arguments.toList())
  val pair = TypeConstructor(listOf(TypeParameter(listOf(type("Any"))), TypeParameter(listOf(type("Any")))))
  val type = type("Pair", pair, B0_2(N0_2.INVARIANT, type("String")), B0_2(N0_2.OUT_VARIANCE, type("Number")))
  fun show(type: M0_2): String =
    if (type is i_2) "Captured(${type.argument.b()} ${show(type.argument.type)}) : ${type.U0().supertypes.map(::show)}"
    else "${type.T0()}" + type.S0().joinToString(", ", "<", ">") { show(it.type) }.takeIf { type.S0().isNotEmpty() }.orEmpty()
  // A null approximation reaches toString() and prints as "null".
  return CapturedTypeApproximator.approximateCapturedType(type, b_2())?.let(::show).toString()
}
