package com.intellij.clion.embedded.mcp

import org.jetbrains.annotations.ApiStatus

/**
 * Either a 32-bit value or the reason none could be used.
 */
@ApiStatus.Internal
sealed interface CortexMWord {
    @ApiStatus.Internal
    data class Word(val value: UInt) : CortexMWord

    @ApiStatus.Internal
    data class Unusable(val cause: String) : CortexMWord
}
