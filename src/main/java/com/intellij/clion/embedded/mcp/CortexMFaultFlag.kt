/*
 * Holds the bit table for the Cortex-M fault status registers. Each flag pairs a bit position,
 * which tests the raw register word, with a getter that reads the same flag back from the decoded
 * status object, plus an optional summary phrase. The per-register lists set the order in which
 * phrases appear in the summary. Flags with a null phrase are decoded but never listed as causes.
 * BFSR and UFSR bit positions count from bit 0 of the whole CFSR word, so the undivided CFSR can
 * be tested directly.
 */
@file:ApiStatus.Internal

package com.intellij.clion.embedded.mcp

import com.intellij.clion.embedded.mcp.model.BusFaultStatus
import com.intellij.clion.embedded.mcp.model.DebugFaultStatus
import com.intellij.clion.embedded.mcp.model.HardFaultStatus
import com.intellij.clion.embedded.mcp.model.MemManageFaultStatus
import com.intellij.clion.embedded.mcp.model.UsageFaultStatus

import org.jetbrains.annotations.ApiStatus

/**
 * One flag of a fault status register: its bit [name], its [bit] position, the readable
 * [phrase] a set flag adds to the summary (null when the flag is not reported as a cause),
 * and [readFrom], which reads the flag's Boolean back from a decoded status object.
 */
class CortexMFaultFlag<S>(
  val name: String,
  val bit: Int,
  val phrase: String?,
  val readFrom: (S) -> Boolean,
) {
  /**
   * Computed on every read. For example, bit 9 gives 0x200. Kotlin uses only the low five bits of
   * a UInt shift count, so bit must stay within 0..31 or the mask wraps around.
   */
  val mask: UInt get() = 1u shl bit
}

/**
 * MMFSR is the low byte of CFSR, so these positions are both CFSR and MMFSR positions. Bits 2 and
 * 6 have no entry.
 */
val MMFSR_IACCVIOL: CortexMFaultFlag<MemManageFaultStatus> =
  CortexMFaultFlag("MMFSR.IACCVIOL", 0, "instruction access violation", { it.iaccviol })
val MMFSR_DACCVIOL: CortexMFaultFlag<MemManageFaultStatus> =
  CortexMFaultFlag("MMFSR.DACCVIOL", 1, "data access violation", { it.daccviol })
val MMFSR_MUNSTKERR: CortexMFaultFlag<MemManageFaultStatus> =
  CortexMFaultFlag("MMFSR.MUNSTKERR", 3, "fault while unstacking an exception return", { it.munstkerr })
val MMFSR_MSTKERR: CortexMFaultFlag<MemManageFaultStatus> =
  CortexMFaultFlag("MMFSR.MSTKERR", 4, "fault while stacking for exception entry", { it.mstkerr })
val MMFSR_MLSPERR: CortexMFaultFlag<MemManageFaultStatus> =
  CortexMFaultFlag("MMFSR.MLSPERR", 5, "fault during lazy floating-point state preservation", { it.mlsperr })
val MMFSR_MMARVALID: CortexMFaultFlag<MemManageFaultStatus> =
  CortexMFaultFlag("MMFSR.MMARVALID", 7, null, { it.mmarvalid })

/**
 * These positions index CFSR, not the BFSR byte. PRECISERR at 9 gives mask 0x200, which is bit 1
 * of BFSR after shifting by CFSR_BFSR_SHIFT. Bit 14 has no entry.
 */
val BFSR_IBUSERR: CortexMFaultFlag<BusFaultStatus> =
  CortexMFaultFlag("BFSR.IBUSERR", 8, "instruction bus error", { it.ibuserr })
val BFSR_PRECISERR: CortexMFaultFlag<BusFaultStatus> =
  CortexMFaultFlag("BFSR.PRECISERR", 9, "precise data bus error", { it.preciserr })
val BFSR_IMPRECISERR: CortexMFaultFlag<BusFaultStatus> =
  CortexMFaultFlag("BFSR.IMPRECISERR", 10, "imprecise data bus error", { it.impreciserr })
val BFSR_UNSTKERR: CortexMFaultFlag<BusFaultStatus> =
  CortexMFaultFlag("BFSR.UNSTKERR", 11, "bus error while unstacking an exception return", { it.unstkerr })
val BFSR_STKERR: CortexMFaultFlag<BusFaultStatus> =
  CortexMFaultFlag("BFSR.STKERR", 12, "bus error while stacking for exception entry", { it.stkerr })
val BFSR_LSPERR: CortexMFaultFlag<BusFaultStatus> =
  CortexMFaultFlag("BFSR.LSPERR", 13, "bus error during lazy floating-point state preservation", { it.lsperr })
val BFSR_BFARVALID: CortexMFaultFlag<BusFaultStatus> =
  CortexMFaultFlag("BFSR.BFARVALID", 15, null, { it.bfarvalid })

/**
 * UFSR occupies CFSR bits 16 to 31. Bits 20 to 23 have no entry here.
 */
val UFSR_UNDEFINSTR: CortexMFaultFlag<UsageFaultStatus> =
  CortexMFaultFlag("UFSR.UNDEFINSTR", 16, "undefined instruction", { it.undefinstr })
val UFSR_INVSTATE: CortexMFaultFlag<UsageFaultStatus> =
  CortexMFaultFlag("UFSR.INVSTATE", 17, "invalid execution state", { it.invstate })
val UFSR_INVPC: CortexMFaultFlag<UsageFaultStatus> =
  CortexMFaultFlag("UFSR.INVPC", 18, "invalid pc loaded on exception return", { it.invpc })
val UFSR_NOCP: CortexMFaultFlag<UsageFaultStatus> =
  CortexMFaultFlag("UFSR.NOCP", 19, "access to a disabled or absent coprocessor", { it.nocp })
val UFSR_UNALIGNED: CortexMFaultFlag<UsageFaultStatus> =
  CortexMFaultFlag("UFSR.UNALIGNED", 24, "unaligned memory access", { it.unaligned })
val UFSR_DIVBYZERO: CortexMFaultFlag<UsageFaultStatus> =
  CortexMFaultFlag("UFSR.DIVBYZERO", 25, "integer division by zero", { it.divbyzero })

/**
 * FORCED carries no phrase because the decoder adds its own escalation clause whenever the flag is
 * set, even when no other cause is recorded.
 */
val HFSR_VECTTBL: CortexMFaultFlag<HardFaultStatus> =
  CortexMFaultFlag("HFSR.VECTTBL", 1, "vector table read error while entering an exception", { it.vecttbl })
val HFSR_FORCED: CortexMFaultFlag<HardFaultStatus> =
  CortexMFaultFlag("HFSR.FORCED", 30, null, { it.forced })
val HFSR_DEBUGEVT: CortexMFaultFlag<HardFaultStatus> =
  CortexMFaultFlag("HFSR.DEBUGEVT", 31, "debug event that halting debug did not take", { it.debugevt })

/**
 * The decoder does not report DFSR flags as faults. The summary lists them after "core halted:".
 */
val DFSR_HALTED: CortexMFaultFlag<DebugFaultStatus> =
  CortexMFaultFlag("DFSR.HALTED", 0, "halt or single-step request", { it.halted })
val DFSR_BKPT: CortexMFaultFlag<DebugFaultStatus> =
  CortexMFaultFlag("DFSR.BKPT", 1, "breakpoint", { it.bkpt })
val DFSR_DWTTRAP: CortexMFaultFlag<DebugFaultStatus> =
  CortexMFaultFlag("DFSR.DWTTRAP", 2, "DWT watchpoint", { it.dwttrap })
val DFSR_VCATCH: CortexMFaultFlag<DebugFaultStatus> =
  CortexMFaultFlag("DFSR.VCATCH", 3, "vector catch", { it.vcatch })
val DFSR_EXTERNAL: CortexMFaultFlag<DebugFaultStatus> =
  CortexMFaultFlag("DFSR.EXTERNAL", 4, "external debug request", { it.external })

/**
 * The valid-address flag stays in this list even though phrasesSetIn skips it, because its phrase
 * is null.
 */
val MMFSR_FLAGS: List<CortexMFaultFlag<MemManageFaultStatus>> = listOf(
  MMFSR_IACCVIOL,
  MMFSR_DACCVIOL,
  MMFSR_MUNSTKERR,
  MMFSR_MSTKERR,
  MMFSR_MLSPERR,
  MMFSR_MMARVALID,
)

val BFSR_FLAGS: List<CortexMFaultFlag<BusFaultStatus>> = listOf(
  BFSR_IBUSERR,
  BFSR_PRECISERR,
  BFSR_IMPRECISERR,
  BFSR_UNSTKERR,
  BFSR_STKERR,
  BFSR_LSPERR,
  BFSR_BFARVALID,
)

val UFSR_FLAGS: List<CortexMFaultFlag<UsageFaultStatus>> = listOf(
  UFSR_UNDEFINSTR,
  UFSR_INVSTATE,
  UFSR_INVPC,
  UFSR_NOCP,
  UFSR_UNALIGNED,
  UFSR_DIVBYZERO,
)

val HFSR_FLAGS: List<CortexMFaultFlag<HardFaultStatus>> = listOf(
  HFSR_VECTTBL,
  HFSR_FORCED,
  HFSR_DEBUGEVT,
)

val DFSR_FLAGS: List<CortexMFaultFlag<DebugFaultStatus>> = listOf(
  DFSR_HALTED,
  DFSR_BKPT,
  DFSR_DWTTRAP,
  DFSR_VCATCH,
  DFSR_EXTERNAL,
)

// Bit offsets of the BFSR and UFSR sub-registers within CFSR.
const val CFSR_BFSR_SHIFT: Int = 8
/**
 * UFSR is the top half of CFSR, so shifting right by 16 isolates it without a mask. For example,
 * 0x02000000 shr 16 gives 0x0200, which is DIVBYZERO.
 */
const val CFSR_UFSR_SHIFT: Int = 16
