/*
 * Builds a three-parameter constructor, box: the second parameter is bounded by list of the first,
 * and the third by comparable of a fresh parameter. It then checks approximateCapturedType:
 * invariant arguments come back as the same objects, and out and in projections come back as i_2
 * values with their status, lower type, argument and parameter. The result is null when nothing is
 * projected or the argument count differs from the parameter count. It also checks that a when
 * over PathResult.Found and PathResult.Empty is exhaustive.
 */
package capture.types

import Q9.B0_2
import Q9.M0_2
import Q9.N0_2
import Q9.TypeConstructor
import Q9.TypeParameter
import Q9.d0_2
import R9.i_2
import U9.b_2
import app.filesystem.result.PathResult
import expo.modules.filesystem.FileSystemPath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class CapturedTypeApproximatorTest {
  private fun type(constructor: TypeConstructor, vararg arguments: B0_2) = d0_2(null, constructor, arguments.toList())
  private fun named() = type(TypeConstructor())

  /**
   * Each named() call is a distinct instance, so assertSame can tell string, number and int apart.
   */
  private val string = named()
  private val number = named()
  private val int = named()
  private val list = TypeConstructor(listOf(TypeParameter(emptyList())))
  private val comparable = TypeConstructor(listOf(TypeParameter(emptyList())))
  private val first = TypeParameter(listOf(named()))
  /**
   * The bound refers to the first parameter, so capturing can substitute the first argument into
   * it.
   */
  private val second = TypeParameter(listOf(type(list, B0_2(N0_2.INVARIANT, type(first)))))
  private val third = TypeParameter(listOf(type(comparable, B0_2(N0_2.INVARIANT, type(TypeParameter(emptyList()))))))
  private val box = TypeConstructor(listOf(first, second, third))

  @Test
  fun projectedArgumentsComeBackCaptured() {
    val status = b_2()
    val invariant = B0_2(N0_2.INVARIANT, string)
    val out = B0_2(N0_2.OUT_VARIANCE, number)
    val `in` = B0_2(N0_2.IN_VARIANCE, int)
    val result = CapturedTypeApproximator.approximateCapturedType(type(box, invariant, out, `in`), status)!!
    assertSame(box, result.U0())
    val (kept, capturedOut, capturedIn) = result.S0()
    assertSame(invariant, kept)
    val outType = capturedOut.type as i_2
    // For the out projection: the given status, no lower type, the projection itself as argument
    // and the second parameter.
    assertEquals(listOf(status, null, out, second), listOf(outType.status, outType.lowerType, outType.argument, outType.parameter))
    // The supertypes are the substituted bound, list of string (the first argument), followed by
    // the projected number.
    val (substituted, projected) = outType.U0().supertypes
    assertSame(list, substituted.U0())
    assertSame(string, substituted.S0().single().type)
    assertSame(number, projected)
    val inType = capturedIn.type as i_2
    // For the in projection, int becomes the lower type, and the only supertype is the parameter's
    // one bound.
    assertSame(int, inType.lowerType)
    assertEquals(1, inType.U0().supertypes.size)
  }

  @Test
  fun nothingProjectedOrMismatchedCountsGiveNull() {
    val invariant = B0_2(N0_2.INVARIANT, string)
    // Three invariant arguments mean nothing to capture, so the result is null.
    assertNull(CapturedTypeApproximator.approximateCapturedType(type(box, invariant, invariant, invariant), b_2()))
    // One argument for box's three parameters also gives null.
    assertNull(CapturedTypeApproximator.approximateCapturedType(type(box, B0_2(N0_2.OUT_VARIANCE, number)), b_2()))
  }

  @Test
  fun pathResultIsSealed() {
    val path = FileSystemPath()
    val result: PathResult = PathResult.Found(path)
    assertSame(path, when (result) {
      is PathResult.Found -> result.path
      PathResult.Empty -> null
    })
  }
}
