package com.intellij.clion.embedded.mcp.model

import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

/**
 * Raw value of a register.
 *
 * @property name Register name
 * @property address Register address
 * @property hexValue Raw register value as a hex string
 */
@Serializable
@ApiStatus.Internal
data class RawRegisterValue(
  val name: String,
  val address: String,
  val hexValue: String,
)
