package com.intellij.clion.embedded.mcp.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

/**
 * Decoded MemManage Fault Status Register.
 *
 * @property hexValue Raw register value as a hex string
 * @property iaccviol IACCVIOL bit
 * @property daccviol DACCVIOL bit
 * @property munstkerr MUNSTKERR bit
 * @property mstkerr MSTKERR bit
 * @property mlsperr MLSPERR bit
 * @property mmarvalid MMARVALID bit
 */
@Serializable
@ApiStatus.Internal
data class MemManageFaultStatus(
  val hexValue: String,
  @SerialName(value = "IACCVIOL") val iaccviol: Boolean,
  @SerialName(value = "DACCVIOL") val daccviol: Boolean,
  @SerialName(value = "MUNSTKERR") val munstkerr: Boolean,
  @SerialName(value = "MSTKERR") val mstkerr: Boolean,
  @SerialName(value = "MLSPERR") val mlsperr: Boolean,
  @SerialName(value = "MMARVALID") val mmarvalid: Boolean,
)
