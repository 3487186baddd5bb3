package com.intellij.clion.embedded.mcp

import org.jetbrains.annotations.ApiStatus

/**
 * The SCB fault-status registers of a Cortex-M core, read as one little-endian memory block.
 */
@ApiStatus.Internal
data class ScbFaultBlock(
  /** Configurable Fault Status Register (CFSR). 0xE000ED28. */
  val cfsr: UInt,
  /** HardFault Status Register (HFSR). 0xE000ED2C. */
  val hfsr: UInt,
  /** Debug Fault Status Register (DFSR). */
  val dfsr: UInt,
  /** MemManage Fault Address Register (MMFAR). 0xE000ED34. */
  val mmfar: UInt,
  /** BusFault Address Register (BFAR). 0xE000ED38. */
  val bfar: UInt,
) {
  /**
   * The order must match SCB_FAULT_REGISTERS, because toRawRegisters pairs the two by position;
   * reordering either one mislabels the values.
   */
  val words: List<UInt> get() = listOf(cfsr, hfsr, dfsr, mmfar, bfar)
}
