// Plain stand-in for R9 (see Q9/Types.kt): the captured type and the preparing of a supertype.
package R9

import Q9.B0_2
import Q9.M0_2
import Q9.TypeConstructor
import Q9.TypeParameter
import Q9.d0_2
import U9.b_2

/** The type captured from a projected [argument] of [parameter]; its supertypes come later. */
class i_2(val status: b_2, val lowerType: M0_2?, val argument: B0_2, val parameter: TypeParameter) :
    d0_2(null, Supertypes()) {
    override fun U0() = super.U0() as Supertypes

    class Supertypes : TypeConstructor() {
        var supertypes: List<M0_2> = emptyList()
            private set

        fun m(types: List<M0_2>) {
            supertypes = types
        }
    }
}

class f_2 {
    class a_2 {
        companion object a {
            /** A type as it stands among supertypes: unwrapped. */
            fun a(type: M0_2): M0_2 = type.X0()
        }
    }
}
