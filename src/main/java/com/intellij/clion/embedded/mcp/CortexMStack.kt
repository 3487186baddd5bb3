/*
 * Pairs each Cortex-M stack pointer's ARM name with its debugger register name.
 */
package com.intellij.clion.embedded.mcp

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
enum class CortexMStack(val armName: String, val registerName: String) {
    MAIN("MSP", "msp"),
    PROCESS("PSP", "psp"),
}
