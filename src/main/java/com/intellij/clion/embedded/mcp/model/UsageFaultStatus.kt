/*
 * Serializable record holding a hex string and six boolean flags, each flag serialized under its
 * upper-case name.
 */
package com.intellij.clion.embedded.mcp.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

/**
 * No check ties the flags to hexValue; both are stored as given.
 */
@ApiStatus.Internal
@Serializable
data class UsageFaultStatus(
  val hexValue: String,
  @SerialName("UNDEFINSTR") val undefinstr: Boolean,
  @SerialName("INVSTATE") val invstate: Boolean,
  @SerialName("INVPC") val invpc: Boolean,
  @SerialName("NOCP") val nocp: Boolean,
  @SerialName("UNALIGNED") val unaligned: Boolean,
  @SerialName("DIVBYZERO") val divbyzero: Boolean,
)
