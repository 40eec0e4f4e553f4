// Plain stand-in for the Q9, R9, U9 and V9 classes that capture/types/CapturedTypeApproximator.kt
// imports: no file of the project holds them and no registry serves them. Names as the file writes
// them; only the members it calls, enough for approximateCapturedType to run.
package Q9

/** A variance. */
enum class N0_2 { INVARIANT, IN_VARIANCE, OUT_VARIANCE }

/** What a type is built on; [g] gives its parameters. */
open class TypeConstructor(private val parameters: List<TypeParameter> = emptyList()) {
    fun g(): List<TypeParameter> = parameters
}

/** A type parameter; a type built on it stands for it and is substituted. */
class TypeParameter(val upperBounds: List<M0_2>) : TypeConstructor()

/** A type: arguments [S0], constructor [U0], attributes [T0], nullability [V0]; [X0] unwraps. */
abstract class M0_2 {
    abstract fun S0(): List<B0_2>
    abstract fun U0(): TypeConstructor
    abstract fun T0(): Any?
    abstract fun V0(): Boolean
    abstract fun X0(): M0_2
}

open class d0_2(
    private val attributes: Any?,
    private val constructor: TypeConstructor,
    private val arguments: List<B0_2> = emptyList(),
    private val nullable: Boolean = false,
) : M0_2() {
    override fun S0() = arguments
    override fun U0() = constructor
    override fun T0() = attributes
    override fun V0() = nullable
    override fun X0(): M0_2 = this
}

/** A type argument: its variance [b], whether it is a star [c], and its [type]. */
class B0_2(private val variance: N0_2, val type: M0_2, private val star: Boolean = false) {
    fun b() = variance
    fun c() = star
}

/** Builds a type from its parts; the last three arguments are unused. */
object V_2 {
    fun k(attributes: Any?, constructor: TypeConstructor, arguments: List<B0_2>, nullable: Boolean, unused: Any?, mask: Int, marker: Any?): d0_2 =
        d0_2(attributes, constructor, arguments, nullable)
}

/** A substitution of a constructor's parameters by arguments; [c] gives its substitutor. */
class w0_2(private val replacements: Map<TypeConstructor, B0_2>) {
    fun c() = Substitutor(replacements)

    companion object c {
        fun b(constructor: TypeConstructor, arguments: List<B0_2>) = w0_2(constructor.g().zip(arguments).toMap())
    }
}

class Substitutor(private val replacements: Map<TypeConstructor, B0_2>) {
    /** [type] with each parameter replaced by its argument's type, all through its arguments. */
    fun n(type: M0_2, variance: N0_2): M0_2 = replacements[type.U0()]?.type
        ?: d0_2(type.T0(), type.U0(), type.S0().map { B0_2(it.b(), n(it.type, it.b()), it.c()) }, type.V0())
}
