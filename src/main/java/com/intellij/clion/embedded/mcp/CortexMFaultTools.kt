package com.intellij.clion.embedded.mcp

import org.jetbrains.annotations.ApiStatus

/**
 * Holds the tool name so other code can refer to it by constant.
 */
@ApiStatus.Internal
object CortexMFaultTools {
    /** Name of the fault status tool. */
    const val GET_FAULT_STATUS: String = "xdebug_get_fault_status"
}
