/*
 * Runs the fault-status tool end to end on target files built from text blocks and checks the JSON
 * reply. The reply holds the decoded fault, the raw register list, the stacked exception frame,
 * and a reason when either section is left out. failureOf expects McpExpectedError and returns its
 * message. The companion blocks are concatenated: HANDLER_REGISTERS puts the core in a handler,
 * FAULT_BLOCK gives the 20 bytes of fault registers, STACKED_FRAME gives the eight words at MSP,
 * and a last line names the architecture.
 */
package com.intellij.clion.embedded.mcp

import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CortexMFaultToolsetTest {
  @TempDir
  lateinit var dir: Path

  /**
   * runOnTarget writes the target to board.target, so the session id in every reply is `board`.
   */
  private fun faultStatus(target: String) = runOnTarget(dir, target, CortexMFaultTools.GET_FAULT_STATUS)

  @Test
  fun `decodes a bus fault escalated to HardFault and the frame stacked before it`() {
    val reply = faultStatus(HARD_FAULT)
    assertEquals("board", reply.text("sessionId"))
    // CFSR bytes 00 82 00 00 read little-endian as 0x00008200: PRECISERR and BFARVALID in BFSR, so
    // BFAR 0x40010004 is used. HFSR 0x40000000 is FORCED.
    assertEquals("BusFault at 0x40010004: precise data bus error (BFSR.PRECISERR); escalated to HardFault (HFSR.FORCED)",
                 reply.text("fault.summary"))
    assertEquals("true", reply.text("fault.faultDetected"))
    assertEquals("0x40010004", reply.text("fault.bfar.address"))
    // lr 0xfffffff9 selects the main stack, so the frame is read at MSP 0x20001fd0.
    assertEquals("MSP", reply.text("stackedFrame.stack"))
    // pc is the seventh stacked word: 0x20001fd0 + 24 = 0x20001fe8, which holds bytes 52 03 00 08.
    assertEquals("0x08000352", reply.text("stackedFrame.pc"))
  }

  @Test
  fun `the reply has the keys the tool description promises`() {
    val reply = faultStatus(HARD_FAULT)
    for (key in listOf("fault.cfsr.mmfsr.MMARVALID", "fault.cfsr.bfsr.BFARVALID", "fault.cfsr.ufsr.DIVBYZERO", "fault.hfsr.FORCED",
                       "fault.dfsr.BKPT", "memoryRange", "stackedFrame.excReturn", "stackedFrame.memoryRange")) {
      assertNotNull(reply.at(key), key)
    }
    // A stale MMFAR reports its word as hexValue, and no address.
    assertEquals("0xe000edf8", reply.text("fault.mmfar.hexValue"))
    assertNull(reply.at("fault.mmfar.address"))
    assertEquals(listOf("CFSR", "HFSR", "DFSR", "MMFAR", "BFAR"), reply.names("registers"))
    // BFAR is the fifth word of the block: 0xe000ed28 + 4 * 4 = 0xe000ed38.
    assertEquals("0xe000ed38", reply.text("registers.4.address"))
    assertEquals(listOf("r0", "r1", "r2", "r3", "r12", "lr", "pc", "xpsr"), reply.names("stackedFrame.registers"))
    assertNull(reply.at("faultOmittedReason"))
    assertNull(reply.at("stackedFrameOmittedReason"))
  }

  @Test
  fun `an ARMv6-M core gets no fault section, but its stacked frame`() {
    // There is no FAULT_BLOCK here. With armv6-m the call needs no fault-register memory, yet it
    // still reads the frame at MSP.
    val reply = faultStatus(HANDLER_REGISTERS + STACKED_FRAME + "architecture armv6-m")
    assertNull(reply.at("fault"))
    assertEquals(listOf("CFSR", "HFSR", "DFSR", "MMFAR", "BFAR"), reply.names("unavailableRegisters"))
    assertTrue(reply.text("faultOmittedReason")!!.contains("ARMv6-M (Cortex-M0/M0+/M1)"))
    assertEquals("0x08000352", reply.text("stackedFrame.pc"))
  }

  @Test
  fun `fails on a core that is not Cortex-M, on a short read and on a running core`() {
    // The architecture check fails the call even though the fault block and handler registers are
    // present.
    val x86 = failureOf { faultStatus(HANDLER_REGISTERS + FAULT_BLOCK + "architecture x86-64") }
    assertTrue(x86.contains("architecture `x86-64`, which is not an ARM architecture"), x86)
    // Only 4 of the 20 bytes are present, and that fails the call rather than decoding part of the
    // block.
    val short = failureOf { faultStatus(HANDLER_REGISTERS + "architecture armv7-m\nmemory 0xe000ed28 00 82 00 00") }
    assertTrue(short.contains("did not return the whole 20-byte block"), short)
    // Only the failure type is checked here, not its message.
    failureOf { faultStatus(HARD_FAULT + "running") }
  }

  @Test
  fun `omits only the stacked frame in Thread mode, with an unreadable stack or without a frame`() {
    // xpsr 0x01000000 has IPSR 0, which is Thread mode. The fault section is still produced.
    val threadMode = faultStatus(HARD_FAULT.replace("xpsr 0x21000003", "xpsr 0x01000000"))
    assertTrue(threadMode.text("stackedFrameOmittedReason")!!.contains("Thread mode"))
    assertEquals("true", threadMode.text("fault.faultDetected"))
    // lr 0xfffffffd selects the process stack, and the target has no memory at PSP 0x20000800, so
    // the frame read comes back short.
    val processStack = faultStatus(HARD_FAULT.replace("lr 0xfffffff9", "lr 0xfffffffd"))
    assertTrue(processStack.text("stackedFrameOmittedReason")!!.contains("(PSP = 0x20000800) did not return every byte"))
    // This target declares no registers, so the reply reports no frame for thread 1.
    val noFrame = faultStatus(FAULT_BLOCK + STACKED_FRAME + "architecture armv7e-m")
    assertTrue(noFrame.text("stackedFrameOmittedReason")!!.contains("no frame for thread 1"))
  }

  private companion object {
    /**
     * xpsr 0x21000003 gives IPSR 3 (HardFault). psp is only used when a test switches lr to
     * 0xfffffffd.
     */
    const val HANDLER_REGISTERS = """
      register xpsr 0x21000003 4
      register lr 0xfffffff9 4
      register msp 0x20001fd0 4
      register psp 0x20000800 4
      """

    // CFSR (PRECISERR, BFARVALID), HFSR (FORCED), DFSR, MMFAR (left over), BFAR
    const val FAULT_BLOCK = """
      memory 0xe000ed28 00 82 00 00  00 00 00 40  00 00 00 00  f8 ed 00 e0  04 00 01 40
      """

    /**
     * Eight words: r0 0x40010004, r1 1, r2 0, r3 0x20000010, r12 0, lr 0x0800031b, pc 0x08000352,
     * xpsr 0x21000000.
     */
    const val STACKED_FRAME = """
      memory 0x20001fd0 04 00 01 40  01 00 00 00  00 00 00 00  10 00 00 20
      memory 0x20001fe0 00 00 00 00  1b 03 00 08  52 03 00 08  00 00 00 21
      """

    /**
     * The trailing newline lets a test append one more line, such as `running`.
     */
    const val HARD_FAULT = HANDLER_REGISTERS + FAULT_BLOCK + STACKED_FRAME + "architecture armv7e-m\n"
  }
}
