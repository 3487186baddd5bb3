/*
 * Checks the Cortex-M fault decoder on raw register words. It covers three cases: HFSR.FORCED
 * alone marks a fault, a debug halt with empty fault registers is no fault, and CFSR is split into
 * its three sub-registers, with a fault address used only when its valid bit is set. Each test
 * builds one status from five unsigned words and checks its flags and the exact summary text, so
 * rewording a summary breaks these tests.
 */
package com.intellij.clion.embedded.mcp

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CortexMFaultDecoderTest {
  @Test
  fun `FORCED with a cleared CFSR is still a fault`() {
    // 0x4000_0000 sets only bit 30 of HFSR, FORCED. With CFSR 0 the status must still count as a
    // fault, and its summary says that no cause is recorded.
    val status = decodeCortexMFaultStatus(cfsr = 0u, hfsr = 0x4000_0000u, dfsr = 0u, mmfar = 0u, bfar = 0u)
    assertTrue(status.faultDetected)
    assertTrue(status.summary.startsWith("HardFault escalated from a configurable fault (HFSR.FORCED), but CFSR records no cause"))
  }

  @Test
  fun `a halt at a breakpoint is no fault`() {
    // DFSR 0x2 is bit 1, BKPT. A debug flag alone must leave faultDetected false, and the summary
    // joins the no-fault sentence and the halt reason with "; ".
    val status = decodeCortexMFaultStatus(cfsr = 0u, hfsr = 0u, dfsr = 0x2u, mmfar = 0u, bfar = 0u)
    assertFalse(status.faultDetected)
    assertTrue(status.dfsr.bkpt)
    assertEquals("No fault flags set: no MemManage, BusFault, UsageFault or HardFault cause is recorded; " +
                 "core halted: breakpoint (DFSR.BKPT)", status.summary)
  }

  @Test
  fun `each sub-register is cut from CFSR, and a fault address only counts with its valid bit`() {
    // MMFSR DACCVIOL and MMARVALID, BFSR PRECISERR without BFARVALID, UFSR DIVBYZERO
    val status = decodeCortexMFaultStatus(cfsr = 0x0200_0282u, hfsr = 0u, dfsr = 0u, mmfar = 0x2000_0000u, bfar = 0xdead_beefu)
    // 0x0200_0282 splits into a low byte 0x82 (bits 1 and 7), a second byte 0x02 (bit 1) and a
    // high halfword 0x0200 (bit 9 of the halfword, bit 25 of CFSR).
    assertEquals(listOf("0x82", "0x02", "0x0200"), listOf(status.cfsr.mmfsr.hexValue, status.cfsr.bfsr.hexValue, status.cfsr.ufsr.hexValue))
    assertEquals("0x20000000", status.mmfar.address)
    // BFARVALID is bit 7 of BFSR, which is clear in 0x02. So address is null, while hexValue still
    // shows the raw word and the note marks it stale.
    assertNull(status.bfar.address)
    assertEquals("0xdeadbeef", status.bfar.hexValue)
    assertTrue(status.bfar.note.startsWith("Stale: BFSR.BFARVALID is clear"))
    // The summary lists MemManage, then BusFault, then UsageFault, joined by "; ".
    assertEquals("MemManage fault at 0x20000000: data access violation (MMFSR.DACCVIOL); " +
                 "BusFault (no valid fault address in BFAR): precise data bus error (BFSR.PRECISERR); " +
                 "UsageFault: integer division by zero (UFSR.DIVBYZERO)", status.summary)
  }
}
