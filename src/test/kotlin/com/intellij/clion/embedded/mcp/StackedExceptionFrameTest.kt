/*
 * Checks two helpers behind the stacked-frame section. locateStackedExceptionFrame decides from
 * xpsr and lr whether a frame exists and on which stack. narrowToCortexMWord turns a debugger
 * register read into a 32-bit word or an Unusable cause. reasonOf and causeOf cast to the failing
 * variant, so a result of the other variant fails with a ClassCastException rather than an
 * assertion message.
 */
package com.intellij.clion.embedded.mcp

import com.intellij.cidr.debugger.mcp.RegisterRead
import java.math.BigInteger
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StackedExceptionFrameTest {
  private fun reasonOf(source: StackedFrameSource) = (source as StackedFrameSource.Unavailable).reason

  private fun causeOf(word: CortexMWord) = (word as CortexMWord.Unusable).cause

  @Test
  fun `locates the frame on the stack EXC_RETURN selects`() {
    // The first field is 3, the IPSR part of 0x21000003. lr 0xFFFFFFFD picks the process stack and
    // 0xFFFFFFF9 the main stack.
    assertEquals(StackedFrameSource.Available(3u, 0xFFFFFFFDu, CortexMStack.PROCESS),
                 locateStackedExceptionFrame(CortexMWord.Word(0x2100_0003u), CortexMWord.Word(0xFFFF_FFFDu)))
    assertEquals(CortexMStack.MAIN, (locateStackedExceptionFrame(CortexMWord.Word(5u), CortexMWord.Word(0xFFFF_FFF9u))
      as StackedFrameSource.Available).stack)
  }

  @Test
  fun `no frame in Thread mode, with an overwritten lr, or without a usable xpsr`() {
    // Thread mode is told even when lr cannot be read.
    assertTrue(reasonOf(locateStackedExceptionFrame(CortexMWord.Word(0x0100_0000u), CortexMWord.Unusable("no lr")))
                 .startsWith("IPSR is 0 (`xpsr` = 0x01000000), so the core is in Thread mode"))
    // The core is in a handler, but lr holds a code address rather than an EXC_RETURN value, so no
    // frame can be located.
    assertTrue(reasonOf(locateStackedExceptionFrame(CortexMWord.Word(3u), CortexMWord.Word(0x0800_0123u)))
                 .contains("exception 3 (HardFault), but `lr` is 0x08000123, which is not an EXC_RETURN value"))
    // An unusable xpsr gives no frame even with a valid lr, because the mode cannot be determined.
    assertTrue(reasonOf(locateStackedExceptionFrame(CortexMWord.Unusable("the debugger reported no `xpsr` register"),
                                                    CortexMWord.Word(0xFFFF_FFF9u)))
                 .contains("no `xpsr` register, so whether the core is inside an exception handler is unknown"))
  }

  @Test
  fun `narrows a register read to a 32-bit word`() {
    // narrow wraps a Long as a Bits read, with an optional width in bytes.
    fun narrow(value: Long, sizeBytes: Int?) = narrowToCortexMWord("r0", RegisterRead.Bits(BigInteger.valueOf(value), sizeBytes))
    // At width 4, -1 fits when read as signed, and comes out as 0xFFFFFFFF.
    assertEquals(CortexMWord.Word(0xFFFF_FFFFu), narrow(-1, 4))
    // With no width, 0x80000000 fits as unsigned.
    assertEquals(CortexMWord.Word(0x8000_0000u), narrow(0x8000_0000L, null))
    // A reported width of 8 bytes is refused even though the value 1 would fit.
    assertTrue(causeOf(narrow(1, 8)).contains("the 8-byte value 0x0000000000000001, which is wider than the 4 bytes"))
    // 2^32 is just past the unsigned range, and -0x80000001 is just below the signed range.
    assertTrue(causeOf(narrow(0x1_0000_0000L, null)).contains("as 4294967296, which does not fit"))
    assertTrue(causeOf(narrow(-0x8000_0001L, null)).contains("does not fit"))
    // Absent and Opaque reads each give their own cause, naming the register.
    assertEquals("the debugger reported no `r0` register", causeOf(narrowToCortexMWord("r0", RegisterRead.Absent)))
    assertTrue(causeOf(narrowToCortexMWord("r0", RegisterRead.Opaque("{...}"))).contains("presents `r0` as `{...}`"))
  }
}
