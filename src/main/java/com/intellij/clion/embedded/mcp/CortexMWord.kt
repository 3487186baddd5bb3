package com.intellij.clion.embedded.mcp

import com.intellij.cidr.debugger.mcp.CoreRegisters
import com.intellij.cidr.debugger.mcp.RegisterRead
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

/**
 * Cortex-M registers are word wide, so anything the debugger reports wider than a word is not something this target
 * produced.
 */
@ApiStatus.Internal
const val CORTEX_M_WORD_BYTES = 4

/**
 * Reads the register [name] and narrows it to the Cortex-M register width, i.e. a [CortexMWord].
 */
fun CoreRegisters.cortexMWord(name: String): CortexMWord = narrowToCortexMWord(name,read(name))

/**
 * Checks that [read] is a plain numeric value and that it holds a register width value, and narrows it to a [CortexMWord].
 */
@ApiStatus.Internal
fun narrowToCortexMWord(name: String,
                        read: RegisterRead): CortexMWord = when (read) {
  // An absent or non-numeric register becomes Unusable with a reason instead of an exception, so
  // the caller can report why.
  RegisterRead.Absent -> CortexMWord.Unusable(cause = "the debugger reported no `$name` register")
  is RegisterRead.Opaque -> CortexMWord.Unusable(cause = "the debugger presents `$name` as `${read.presentation}`, " +
                                                          "which is a flag list, a float or a compound value rather than a number")
  is RegisterRead.Bits -> narrowToCortexMWord(read, name)
}

private fun narrowToCortexMWord(bits: RegisterRead.Bits, name: String): CortexMWord {
  val reportedBytes = bits.sizeBytes
  // A null size means the width is unknown, not too wide; the value check below decides instead.
  if (reportedBytes != null && reportedBytes > CORTEX_M_WORD_BYTES) {
    // Two hex digits per byte, so an 8-byte report prints as 16 digits.
    return CortexMWord.Unusable(cause = "the debugger reports `$name` as the $reportedBytes-byte value " +
                                         "${hex(bits.value, reportedBytes * 2)}, which is wider than the $CORTEX_M_WORD_BYTES " +
                                         "bytes a Cortex-M register has")
  }
  // The value is accepted whether it fits the register read signed or unsigned; anything else is not a 32-bit reading.
  val word = bits.unsignedAt(CORTEX_M_WORD_BYTES)
             ?: return CortexMWord.Unusable(cause = "the debugger reports `$name` as ${bits.value}, which does not fit the " +
                                                     "$CORTEX_M_WORD_BYTES bytes of a Cortex-M register, read signed or unsigned")
  // Long.toUInt keeps the low 32 bits, so a value that fits four bytes passes through unchanged.
  return CortexMWord.Word(word.toLong().toUInt())
}
