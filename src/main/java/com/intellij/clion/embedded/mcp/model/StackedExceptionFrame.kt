package com.intellij.clion.embedded.mcp.model

import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

/**
 * Frame context for one stacked exception frame, together with the memory range of that frame.
 */
@Serializable
@ApiStatus.Internal
data class StackedExceptionFrame(
  val exceptionNumber: Int,
  val exceptionName: String,
  val stack: String,
  val excReturn: String,
  val stackPointer: String,
  val memoryRange: String,
  val registers: List<RawRegisterValue>,
  val pc: String,
  val note: String,
)
