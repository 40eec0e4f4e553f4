/*
 * Approximates a type by replacing each non-invariant argument with a new i_2 and then giving
 * those new arguments supertypes. It returns null when arguments and parameters differ in count,
 * when there are no arguments, or when every argument is invariant. Otherwise it rebuilds the type
 * with the new argument list.
 */
package capture.types

import Q9.B0_2
import Q9.M0_2
import Q9.N0_2
import Q9.V_2
import Q9.d0_2
import Q9.w0_2
import R9.f_2
import R9.i_2
import U9.b_2
import V9.d_2

object CapturedTypeApproximator {
    @JvmStatic
    fun approximateCapturedType(type: d0_2, status: b_2): d0_2? {
        val arguments = captureArguments(type, status) ?: return null

        return createTypeWithArguments(type, arguments)
    }

    private fun captureArguments(capturedType: M0_2, status: b_2): List<B0_2>? {
        // The zip and the indexed loop below pair arguments with parameters by position, so
        // differing counts end here.
        if (capturedType.S0().size != capturedType.U0().g().size) return null

        val arguments = capturedType.S0()
        if (arguments.isEmpty() || arguments.all { it.b() == N0_2.INVARIANT }) return null

        // Every projected argument is replaced by a new captured type
        val newArguments = arguments.zip(capturedType.U0().g()) { argument, parameter ->
            if (argument.b() == N0_2.INVARIANT) return@zip argument

            // A lower type is passed only for an in-projection whose c() is false; otherwise it is
            // null.
            val captured = i_2(
                status,
                argument.takeUnless { it.c() || it.b() != N0_2.IN_VARIANCE }?.type?.X0(),
                argument,
                parameter
            )

            d_2.d(captured)
        }

        // The substitutor is built from the new arguments, so bounds mentioning other parameters
        // resolve to the captured replacements.
        val substitutor = w0_2.c.b(capturedType.U0(), newArguments).c()

        // A second pass is needed because substitution requires every new argument to exist first.
        for (index in arguments.indices) {
            val argument = arguments[index]
            val newArgument = newArguments[index]

            if (argument.b() != N0_2.INVARIANT) {
                val typeParameter = capturedType.U0().g()[index]

                // Supertypes: the substituted parameter bounds, plus the projected type of an out-projection
                val upperBounds = typeParameter.upperBounds.map {
                    // For example, an out String argument whose parameter has one bound gets two
                    // supertypes: the substituted bound and String.
                    f_2.a_2.a.a(substitutor.n(it, N0_2.INVARIANT).X0())
                } + listOfNotNull(
                    argument.takeUnless { it.c() || it.b() != N0_2.OUT_VARIANCE }
                        ?.type?.X0()?.let { f_2.a_2.a.a(it) }
                )

                (newArgument.type as i_2).U0().m(upperBounds)
            }
        }

        return newArguments
    }

    /**
     * Only the argument list changes; T0, U0 and V0 are carried over from the input type.
     */
    private fun createTypeWithArguments(type: M0_2, arguments: List<B0_2>): d0_2 =
        V_2.k(type.T0(), type.U0(), arguments, type.V0(), null, 16, null)
}
