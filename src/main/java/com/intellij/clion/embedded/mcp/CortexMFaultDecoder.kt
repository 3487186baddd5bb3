package com.intellij.clion.embedded.mcp

import com.intellij.clion.embedded.mcp.model.BusFaultStatus
import com.intellij.clion.embedded.mcp.model.ConfigurableFaultStatus
import com.intellij.clion.embedded.mcp.model.CortexMFaultStatus
import com.intellij.clion.embedded.mcp.model.DebugFaultStatus
import com.intellij.clion.embedded.mcp.model.FaultAddress
import com.intellij.clion.embedded.mcp.model.HardFaultStatus
import com.intellij.clion.embedded.mcp.model.MemManageFaultStatus
import com.intellij.clion.embedded.mcp.model.UsageFaultStatus

import java.math.BigInteger

import org.jetbrains.annotations.ApiStatus

/**
 * Decodes the raw CFSR/HFSR/DFSR/MMFAR/BFAR register values into their named flags,
 * human-readable causes and a plain-English [CortexMFaultStatus.summary].
 */
@ApiStatus.Internal
fun decodeCortexMFaultStatus(
  cfsr: UInt,
  hfsr: UInt,
  dfsr: UInt,
  mmfar: UInt,
  bfar: UInt,
): CortexMFaultStatus {
  // MMFSR is the low byte of CFSR. The flag masks are tested against the whole CFSR, so each
  // flag's bit is its position within CFSR, not within the sub-register.
  val mmfsr = MemManageFaultStatus(
    hexValue = hex(cfsr and 0xFFu, 2),
    iaccviol = cfsr.isSet(MMFSR_IACCVIOL),
    daccviol = cfsr.isSet(MMFSR_DACCVIOL),
    munstkerr = cfsr.isSet(MMFSR_MUNSTKERR),
    mstkerr = cfsr.isSet(MMFSR_MSTKERR),
    mlsperr = cfsr.isSet(MMFSR_MLSPERR),
    mmarvalid = cfsr.isSet(MMFSR_MMARVALID),
  )
  // BFSR is CFSR bits 8..15. For example, cfsr 0x00008200 gives "0x82" with BFARVALID and
  // PRECISERR set.
  val bfsr = BusFaultStatus(
    hexValue = hex((cfsr shr CFSR_BFSR_SHIFT) and 0xFFu, 2),
    ibuserr = cfsr.isSet(BFSR_IBUSERR),
    preciserr = cfsr.isSet(BFSR_PRECISERR),
    impreciserr = cfsr.isSet(BFSR_IMPRECISERR),
    unstkerr = cfsr.isSet(BFSR_UNSTKERR),
    stkerr = cfsr.isSet(BFSR_STKERR),
    lsperr = cfsr.isSet(BFSR_LSPERR),
    bfarvalid = cfsr.isSet(BFSR_BFARVALID),
  )
  // UFSR is the top half of CFSR, and the shift leaves no higher bits to mask. For example,
  // 0x02000000 gives "0x0200".
  val ufsr = UsageFaultStatus(
    hexValue = hex(cfsr shr CFSR_UFSR_SHIFT, 4),
    undefinstr = cfsr.isSet(UFSR_UNDEFINSTR),
    invstate = cfsr.isSet(UFSR_INVSTATE),
    invpc = cfsr.isSet(UFSR_INVPC),
    nocp = cfsr.isSet(UFSR_NOCP),
    unaligned = cfsr.isSet(UFSR_UNALIGNED),
    divbyzero = cfsr.isSet(UFSR_DIVBYZERO),
  )
  val hfsrStatus = HardFaultStatus(
    hexValue = hex(hfsr, 8),
    vecttbl = hfsr.isSet(HFSR_VECTTBL),
    forced = hfsr.isSet(HFSR_FORCED),
    debugevt = hfsr.isSet(HFSR_DEBUGEVT),
  )
  val dfsrStatus = DebugFaultStatus(
    hexValue = hex(dfsr, 8),
    halted = dfsr.isSet(DFSR_HALTED),
    bkpt = dfsr.isSet(DFSR_BKPT),
    dwttrap = dfsr.isSet(DFSR_DWTTRAP),
    vcatch = dfsr.isSet(DFSR_VCATCH),
    external = dfsr.isSet(DFSR_EXTERNAL),
  )

  // Validity comes only from the latched valid bit, never from the address value, so 0x00000000
  // with the bit set is still reported as a real address.
  val mmfarAddress = faultAddress("MMFAR", mmfar, mmfsr.mmarvalid, MMFSR_MMARVALID.name, "the address of the memory access the MPU rejected")
  val bfarAddress = faultAddress("BFAR", bfar, bfsr.bfarvalid, BFSR_BFARVALID.name, "the address of the data access that raised the bus error")

  // Configurable fault causes are grouped onto one line per fault; HardFault causes are listed one by one.
  val causes = listOfNotNull(
    groupedPhrase("MemManage fault${addressClause(mmfarAddress)}", MMFSR_FLAGS.phrasesSetIn(mmfsr)),
    groupedPhrase("BusFault${addressClause(bfarAddress)}", BFSR_FLAGS.phrasesSetIn(bfsr)),
    groupedPhrase("UsageFault", UFSR_FLAGS.phrasesSetIn(ufsr)),
  ) + HFSR_FLAGS.phrasesSetIn(hfsrStatus).map { "HardFault: $it" }
  // FORCED alone counts as a fault, so a HardFault whose CFSR was already cleared is still
  // reported. DFSR debug events never make this true.
  val hasFault = causes.isNotEmpty() || hfsrStatus.forced

  return CortexMFaultStatus(
    summary = summarize(causes, hfsrStatus.forced, dfsrStatus),
    faultDetected = hasFault,
    cfsr = ConfigurableFaultStatus(hex(cfsr, 8), mmfsr, bfsr, ufsr),
    hfsr = hfsrStatus,
    dfsr = dfsrStatus,
    mmfar = mmfarAddress,
    bfar = bfarAddress,
  )
}

/** One readable paragraph describing the fault state in plain English. */
private fun summarize(causes: List<String>, forced: Boolean, dfsr: DebugFaultStatus): String {
  val classification = when {
    // This must be tested before the plain empty case, or a forced HardFault with no cause would
    // read as no fault at all.
    causes.isEmpty() && forced ->
      "HardFault escalated from a configurable fault (${HFSR_FORCED.name}), " +
          "but CFSR records no cause - a fault handler may already have cleared it"
    causes.isEmpty() -> "No fault flags set: no MemManage, BusFault, UsageFault or HardFault cause is recorded"
    // The escalation note is appended once after every cause, not attached to a single fault.
    forced -> causes.joinToString("; ") + "; escalated to HardFault (${HFSR_FORCED.name})"
    else -> causes.joinToString("; ")
  }
  // Why the core halted, reported independently of whether a fault is recorded.
  val haltReasons = DFSR_FLAGS.phrasesSetIn(dfsr)
  // Halt reasons are added even when no fault is recorded, so a plain breakpoint halt still gets
  // described.
  return if (haltReasons.isEmpty()) classification
  else classification + "; core halted: " + haltReasons.joinToString(", ")
}

/**
 * The readable statements for every flag of this list set in [status], in list order, each
 * tagged with its bit name. Flags without a phrase are skipped.
 */
private fun <S> List<CortexMFaultFlag<S>>.phrasesSetIn(status: S): List<String> =
  mapNotNull { flag -> flag.phrase?.takeIf { flag.readFrom(status) }?.let { "$it (${flag.name})" } }

/** "FaultName: phrase, phrase" for one fault's set flags, or null when none is set. */
private fun groupedPhrase(fault: String, phrases: List<String>): String? =
  if (phrases.isEmpty()) null else "$fault: ${phrases.joinToString(", ")}"

/** " at 0xXXXX", or " (no valid fault address in MMFAR)" when the address was not latched. */
private fun addressClause(address: FaultAddress): String =
  if (address.valid) " at ${address.address}" else " (no valid fault address in ${address.register})"

/**
 * Turns an address register into a [FaultAddress]. These registers hold whatever was left in
 * them by the previous fault unless their valid flag says otherwise, so the
 * [FaultAddress.note] always says which it is: a real capture or ignorable residue.
 */
private fun faultAddress(register: String, value: UInt, valid: Boolean, validFlag: String, meaning: String): FaultAddress {
  // The raw value is kept even when invalid, so the residue stays visible next to the stale note.
  val raw = hex(value, 8)
  return if (valid) {
    FaultAddress(
      register = register,
      hexValue = raw,
      valid = true,
      address = raw,
      note = "$validFlag is set, so $register holds $meaning.",
    )
  } else {
    FaultAddress(
      register = register,
      hexValue = raw,
      valid = false,
      address = null,
      note = "Stale: $validFlag is clear, so this fault recorded no address in $register. " +
        "Its content is left over from an earlier fault or from reset and must not be read as a fault address.",
    )
  }
}

/** Formats an unsigned register value as zero-padded hex. */
fun hex(value: UInt, digits: Int): String =
  "0x" + value.toString(16).padStart(digits, '0')

/** Formats a [BigInteger] register value as zero-padded hex. */
fun hex(value: BigInteger, digits: Int): String =
  "0x" + value.toString(16).padStart(digits, '0')

/**
 * Named infix calls bind tighter than !=, so this tests (this and mask) != 0.
 */
private fun UInt.isSet(flag: CortexMFaultFlag<*>): Boolean = this and flag.mask != 0u
