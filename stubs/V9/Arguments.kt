// Plain stand-in for V9 (see Q9/Types.kt): making an argument of a type.
package V9

import Q9.B0_2
import Q9.M0_2
import Q9.N0_2

object d_2 {
    fun d(type: M0_2) = B0_2(N0_2.INVARIANT, type)
}
