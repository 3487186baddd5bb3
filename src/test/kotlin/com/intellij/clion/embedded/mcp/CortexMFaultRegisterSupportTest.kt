/*
 * Checks how an architecture name from the debugger is sorted into one of the four
 * CortexMFaultRegisterSupport outcomes, and what an ARMv6-M core reports for each fault register.
 * kindOf maps each outcome to a short label and tells the three NotCortexM cases apart only by
 * text in their reason. The table in the first test therefore pins both the classification and
 * that wording.
 */
package com.intellij.clion.embedded.mcp

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CortexMFaultRegisterSupportTest {
  /**
   * NotCortexM covers three cases with one type, and the label comes from substrings of reason. If
   * that wording changes, a name falls through to "not ARM".
   */
  private fun kindOf(architecture: String?): String = when (val support = classifyCortexMFaultRegisters(architecture)) {
    CortexMFaultRegisterSupport.Readable -> "readable"
    is CortexMFaultRegisterSupport.ReadableUnverified -> "unverified"
    is CortexMFaultRegisterSupport.Unimplemented -> "unimplemented"
    is CortexMFaultRegisterSupport.NotCortexM -> when {
      "AArch64" in support.reason -> "aarch64"
      "A-profile, R-profile" in support.reason -> "not M-profile"
      else -> "not ARM"
    }
  }

  @Test
  fun `every architecture name lands in its branch`() {
    // A null or blank name and the bare names arm and thumb give unverified. ARMv6-M and ARMv8-M
    // Baseline give unimplemented. ARMv7-M, ARMv7E-M, ARMv8-M Mainline and thumbv7em give
    // readable. Mixed-case keys such as ARMv6S-M land in the same branches as lower-case ones.
    val expected = mapOf(
      null to "unverified", " " to "unverified", "arm" to "unverified", "thumb" to "unverified",
      "armv6-m" to "unimplemented", "ARMv6S-M" to "unimplemented", "armv8-m.base" to "unimplemented",
      "aarch64" to "aarch64", "arm64" to "aarch64",
      "ARMv5TE" to "not M-profile", "armv7-r" to "not M-profile", "armv7-a" to "not M-profile",
      "x86-64" to "not ARM", "riscv32" to "not ARM",
      "armv7-m" to "readable", "armv7e-m" to "readable", "armv8-m.main" to "readable", "thumbv7em" to "readable",
    )
    // The whole map is compared at once, so one wrong branch shows up as a diff of the full table.
    assertEquals(expected, expected.keys.associateWith(::kindOf))
  }

  @Test
  fun `an unimplemented core names every register, DFSR with its own reason`() {
    val support = classifyCortexMFaultRegisters("armv6-m") as CortexMFaultRegisterSupport.Unimplemented
    // The five registers are consecutive words from 0xe000ed28, in the order CFSR, HFSR, DFSR,
    // MMFAR, BFAR.
    assertEquals(listOf("0xe000ed28", "0xe000ed2c", "0xe000ed30", "0xe000ed34", "0xe000ed38"),
                 support.unavailableRegisters.map { it.address })
    val (dfsr, others) = support.unavailableRegisters.partition { it.name == "DFSR" }
    // DFSR gets its own reason (it cannot be read through the memory map), while the other four
    // are reported as not implemented on ARMv6-M.
    assertTrue(dfsr.single().reason.startsWith("Not readable through the processor's memory map"))
    assertTrue(others.all { it.reason.startsWith("Not implemented on ARMv6-M") })
  }
}
