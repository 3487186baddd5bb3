/*
 * Holds a serializable snapshot of bus fault status: a hex string plus seven boolean flags, whose
 * JSON keys are the uppercase SerialName values.
 */
package com.intellij.clion.embedded.mcp.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

/**
 * hexValue has no SerialName, so its JSON key stays "hexValue".
 */
@Serializable
@ApiStatus.Internal
data class BusFaultStatus(
  val hexValue: String,
  @SerialName("IBUSERR") val ibuserr: Boolean,
  @SerialName("PRECISERR") val preciserr: Boolean,
  @SerialName("IMPRECISERR") val impreciserr: Boolean,
  @SerialName("UNSTKERR") val unstkerr: Boolean,
  @SerialName("STKERR") val stkerr: Boolean,
  @SerialName("LSPERR") val lsperr: Boolean,
  @SerialName("BFARVALID") val bfarvalid: Boolean,
)
