/*
 * Serializable record pairing a register's name and address string with a text reason.
 */
package com.intellij.clion.embedded.mcp.model

import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
@Serializable
data class UnavailableRegister(
  val name: String,
  val address: String,
  val reason: String,
)
