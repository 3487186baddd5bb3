/*
 * Holds a hard fault status as a hex string plus three decoded flags, which serialize under their
 * upper-case register field names.
 */
package com.intellij.clion.embedded.mcp.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

@Serializable
@ApiStatus.Internal
data class HardFaultStatus(
  val hexValue: String,
  @SerialName("VECTTBL") val vecttbl: Boolean,
  @SerialName("FORCED") val forced: Boolean,
  @SerialName("DEBUGEVT") val debugevt: Boolean,
)
