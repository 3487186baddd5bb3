package com.intellij.clion.embedded.mcp.model

import org.jetbrains.annotations.ApiStatus

/**
 * A stacked frame section: either the reported frame or the reason it was omitted.
 */
@ApiStatus.Internal
sealed interface StackedFrameSection {
  /**
   * Holds the whole frame when it can be reported.
   */
  @ApiStatus.Internal
  data class Reported(
    val frame: StackedExceptionFrame,
  ) : StackedFrameSection

  /**
   * Holds only the reason text and keeps no frame data.
   */
  @ApiStatus.Internal
  data class Omitted(
    val reason: String,
  ) : StackedFrameSection
}
