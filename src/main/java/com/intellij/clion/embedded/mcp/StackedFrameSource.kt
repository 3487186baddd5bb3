package com.intellij.clion.embedded.mcp

import org.jetbrains.annotations.ApiStatus

/**
 * The outcome of [locateStackedExceptionFrame]: the active exception, its EXC_RETURN value and the stack the core
 * pushed its frame on, or the reason there is none to read.
 */
@ApiStatus.Internal
sealed interface StackedFrameSource {
  /**
   * This is only built after IPSR is found non-zero and `excReturn` has bits [31:5] set.
   */
  @ApiStatus.Internal
  data class Available(
    val exceptionNumber: UInt,
    val excReturn: UInt,
    val stack: CortexMStack,
  ) : StackedFrameSource

  /**
   * `reason` is a full sentence written for display.
   */
  @ApiStatus.Internal
  data class Unavailable(val reason: String) : StackedFrameSource
}
