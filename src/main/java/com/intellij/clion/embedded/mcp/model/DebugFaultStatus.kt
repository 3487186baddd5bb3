/*
 * Holds a fault status as a serializable record: the raw value as a hex string, plus five boolean
 * flags.
 */
package com.intellij.clion.embedded.mcp.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

/**
 * Flags serialize under upper-case names, while hexValue keeps its property name.
 */
@Serializable
@ApiStatus.Internal
data class DebugFaultStatus(
  val hexValue: String,
  @SerialName("HALTED") val halted: Boolean,
  @SerialName("BKPT") val bkpt: Boolean,
  @SerialName("DWTTRAP") val dwttrap: Boolean,
  @SerialName("VCATCH") val vcatch: Boolean,
  @SerialName("EXTERNAL") val external: Boolean,
)
