package com.intellij.clion.embedded.mcp.model

import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

/**
 * Fault registers as described in the ARMv7-M Architecture Reference Manual.
 *
 * Addresses of registers:
 * CFSR 0xE000ED28
 * HFSR 0xE000ED2C
 * DFSR 0xE000ED30
 * MMFAR 0xE000ED34
 * BFAR 0xE000ED38
 */
@Serializable
@ApiStatus.Internal
data class CortexMFaultStatus(
  val summary: String,
  val faultDetected: Boolean,
  val cfsr: ConfigurableFaultStatus,
  val hfsr: HardFaultStatus,
  val dfsr: DebugFaultStatus,
  val mmfar: FaultAddress,
  val bfar: FaultAddress,
)
