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

/**
 * Matched whole against the normalised name, so entries must be lowercase with no separators, e.g.
 * `ARMv5TE` becomes `armv5te`.
 */
private val NON_M_PROFILE_ARM_ARCHITECTURES: Set<String> = setOf(
    "armv2", "armv2a", "armv3", "armv3m", "armv4", "armv4t",
    "armv5", "armv5t", "armv5te", "armv5tej",
    "armv6", "armv6k", "armv6kz", "armv6t2",
    "armv8a", "armv8r", "armv9a",
    "iwmmxt", "iwmmxt2", "xscale",
)
/**
 * Whole-string match on a trailing `a` or `r`: `ARMv7-R` becomes `armv7r` and matches, while
 * `armv7m` and `armv7em` do not.
 */
private val NON_M_PROFILE_ARM_PROFILE_SUFFIX: Regex = Regex("armv[0-9]+[ar]")
/**
 * Exact match only; `thumb` also lands here because it is rewritten to `arm`.
 */
private val COARSE_ARM_ARCHITECTURES: Set<String> = setOf("arm", "armany")
private const val AARCH64: String =
    "which is 64-bit ARM (AArch64). The System Control Block is an M-profile feature AArch64 does " +
        "not have - it reports synchronous exceptions through `ESR_EL1` and `FAR_EL1`, which are " +
        "system registers rather than memory-mapped ones."
private const val NON_M_PROFILE_ARM: String =
    "which is an ARM A-profile, R-profile or pre-M-profile architecture. The System Control Block " +
        "exists only on M-profile (Cortex-M) cores; these report faults through the CP15 fault " +
        "status and fault address registers."
/**
 * A `val` rather than a `const` because the address is built at runtime; it renders as
 * `0xe000ed28`.
 */
private val NOT_ARM: String =
    "which is not an ARM architecture, so it has no Cortex-M System Control Block and nothing at " +
        "`0x${SCB_FAULT_BLOCK_START.toString(16)}` describes a fault on it."

/**
 * Decides from the architecture name the debugger reports whether the fault status registers can
 * be read and, if not, why.
 */
@ApiStatus.Internal
fun classifyCortexMFaultRegisters(architecture: String?): CortexMFaultRegisterSupport {
    // Whitespace-only input trims to empty and so counts as no architecture.
    val reported = architecture?.trim().orEmpty()
    // No architecture at all is an unknown rather than a non-ARM target, so the registers are
    // read but reported as unverified.
    if (reported.isEmpty()) return unverifiedUnreportedArchitecture()

    // Normalise case and drop separators so that e.g. `ARMv7-R` and `armv7r` compare equal;
    // `thumb` names are treated as `arm`.
    val core = reported.lowercase().filter { it.isLetterOrDigit() }.replace("thumb", "arm")

    // Order matters. The unimplemented M-profile checks must precede the generic `arm` tests.
    // `aarch64` contains no `arm`, so it must be tested before `"arm" !in core` to get its own
    // message.
    return when {
        // -- M-profile cores without the fault status registers --
        core.contains("armv6m") || core.contains("armv6sm") -> armv6mUnavailable(reported)
        // `ARMv8-M.base` normalises to `armv8mbase`; `armv8-m.main` falls through to `Readable`.
        core.contains("armv8mbase") -> armv8mBaselineUnavailable(reported)

        // -- the architecture names something that is definitely not Cortex-M --
        core.contains("aarch64") || core.contains("arm64") -> notCortexM(reported, AARCH64)
        // Names neither in the set nor matching the pattern continue to the later branches.
        core in NON_M_PROFILE_ARM_ARCHITECTURES || core.matches(NON_M_PROFILE_ARM_PROFILE_SUFFIX) ->
            notCortexM(reported, NON_M_PROFILE_ARM)
        "arm" !in core -> notCortexM(reported, NOT_ARM)

        // -- names the family but not the version, so it could be either --
        core in COARSE_ARM_ARCHITECTURES -> unverifiedCoarseArchitecture(reported)

        // -- any other ARM architecture is taken as M-profile --
        else -> CortexMFaultRegisterSupport.Readable
    }
}

/**
 * Each `whyNoScb` starts with "which" so that it continues this sentence.
 */
private fun notCortexM(reported: String, whyNoScb: String): CortexMFaultRegisterSupport.NotCortexM =
    CortexMFaultRegisterSupport.NotCortexM(
        "The debugger reports architecture `$reported`, $whyNoScb",
    )

private fun unverifiedUnreportedArchitecture(): CortexMFaultRegisterSupport.ReadableUnverified =
    unverified("The debugger reports no architecture for this target")

private fun unverifiedCoarseArchitecture(reported: String): CortexMFaultRegisterSupport.ReadableUnverified =
    unverified(
        "The debugger reports architecture `$reported`, which names the ARM family without a version",
    )

/**
 * `whatIsKnown` must be a clause without final punctuation, because the sentence continues after a
 * comma.
 */
private fun unverified(whatIsKnown: String): CortexMFaultRegisterSupport.ReadableUnverified =
    CortexMFaultRegisterSupport.ReadableUnverified(
        "$whatIsKnown, so it could not be verified that this core implements the fault status " +
            "registers. The values below were read from the addresses the ARM M-profile " +
            "architecture puts them at; check with `xdebug_get_registers` that this is a Cortex-M target.",
    )

/**
 * Every register gets a reason: DFSR gets `dfsrReason`, all others `faultRegisterReason`.
 */
private fun armv6mUnavailable(reported: String): CortexMFaultRegisterSupport.Unimplemented {
    val faultRegisterReason =
        "Not implemented on ARMv6-M: its System Control Block ends at `SHCSR` (0xe000ed24), and it " +
            "has a single HardFault with no status or fault address register of its own. CMSIS " +
            "`core_cm0.h` declares no such register."

    val dfsrReason =
        "Not readable through the processor's memory map on ARMv6-M. CMSIS `core_cm0.h`: " +
            "\"Cortex-M0 Core Debug Registers (DCB registers, SHCSR, and DFSR) are only accessible " +
            "over DAP and not via processor\" - so a value read from this address cannot be " +
            "attributed to `DFSR`. It reports why the core halted rather than why it faulted, so " +
            "nothing about the fault itself is lost."

    return unimplemented(reported, "ARMv6-M", "Cortex-M0/M0+/M1", faultRegisterReason, dfsrReason)
}

private fun armv8mBaselineUnavailable(reported: String): CortexMFaultRegisterSupport.Unimplemented {
    val faultRegisterReason =
        "Not implemented on ARMv8-M Baseline: these registers belong to the ARMv8-M Main Extension, " +
            "which Baseline does not have, so its System Control Block ends at `SHCSR` " +
            "(0xe000ed24). CMSIS `core_cm23.h` declares no such register."

    val dfsrReason =
        "Not available on ARMv8-M Baseline: CMSIS `core_cm23.h` declares no `DFSR` at all, unlike " +
            "`core_cm33.h` for ARMv8-M Mainline."

    return unimplemented(reported, "ARMv8-M Baseline", "Cortex-M23", faultRegisterReason, dfsrReason)
}

/**
 * DFSR is recognised by an exact, case-sensitive match on its name.
 */
private fun unimplemented(
    reported: String,
    profile: String,
    cores: String,
    faultRegisterReason: String,
    dfsrReason: String,
): CortexMFaultRegisterSupport.Unimplemented {
    // One entry per SCB fault register; DFSR gets its own reason.
    val unavailableRegisters: List<UnavailableRegister> = SCB_FAULT_REGISTERS.map { register ->
        UnavailableRegister(
            name = register.name,
            address = register.address,
            reason = if (register.name == DFSR_REGISTER_NAME) dfsrReason else faultRegisterReason,
        )
    }
    val reason = "The debugger reports architecture `$reported`, i.e. $profile ($cores), which " +
        "implements none of the five fault status registers this tool reads, so nothing was read " +
        "and nothing was decoded. Use the stacked exception frame reported here for the pre-fault " +
        "`pc`, and `xdebug_get_registers` for the live core state."
    return CortexMFaultRegisterSupport.Unimplemented(
        unavailableRegisters = unavailableRegisters,
        reason = reason,
    )
}
