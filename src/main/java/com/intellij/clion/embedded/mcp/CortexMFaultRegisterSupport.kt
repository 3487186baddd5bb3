package com.intellij.clion.embedded.mcp

import com.intellij.clion.embedded.mcp.model.UnavailableRegister
import org.jetbrains.annotations.ApiStatus

/**
 * Whether a target exposes the fault status registers of the ARM M-profile System Control Block,
 * and if not, why.
 */
@ApiStatus.Internal
sealed interface CortexMFaultRegisterSupport {
    /**
     * Readable, and recognised as an ARM M-profile core.
     */
    @ApiStatus.Internal
    data object Readable : CortexMFaultRegisterSupport

    /**
     * The core implements none of the fault status registers: [unavailableRegisters] gives the
     * reason per register, [reason] the explanation for the whole.
     */
    @ApiStatus.Internal
    data class Unimplemented(val unavailableRegisters: List<UnavailableRegister>, val reason: String) :
        CortexMFaultRegisterSupport

    /**
     * The registers may be read, but [note] says what could not be verified and what should be
     * checked before trusting the values.
     */
    @ApiStatus.Internal
    data class ReadableUnverified(val note: String) : CortexMFaultRegisterSupport

    /**
     * There is no Cortex-M System Control Block here to describe a fault; [reason] says why.
     */
    @ApiStatus.Internal
    data class NotCortexM(val reason: String) : CortexMFaultRegisterSupport
}
