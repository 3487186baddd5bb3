package com.intellij.clion.embedded.mcp.model

import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

// Configurable fault status (MMFSR + BFSR + UFSR)
@Serializable
@ApiStatus.Internal
data class ConfigurableFaultStatus(
  val hexValue: String,
  val mmfsr: MemManageFaultStatus,
  val bfsr: BusFaultStatus,
  val ufsr: UsageFaultStatus
)
