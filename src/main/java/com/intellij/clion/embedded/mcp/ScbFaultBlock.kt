package com.intellij.clion.embedded.mcp

import com.intellij.clion.embedded.mcp.model.RawRegisterValue
import org.jetbrains.annotations.ApiStatus

/**
 * The SCB fault-status registers of a Cortex-M core, read as one little-endian memory block.
 */
@ApiStatus.Internal
data class ScbFaultBlock(
  /** Configurable Fault Status Register (CFSR). 0xE000ED28. */
  val cfsr: UInt,
  /** HardFault Status Register (HFSR). 0xE000ED2C. */
  val hfsr: UInt,
  /** Debug Fault Status Register (DFSR). */
  val dfsr: UInt,
  /** MemManage Fault Address Register (MMFAR). 0xE000ED34. */
  val mmfar: UInt,
  /** BusFault Address Register (BFAR). 0xE000ED38. */
  val bfar: UInt,
) {
  /**
   * The order must match SCB_FAULT_REGISTERS, because toRawRegisters pairs the two by position;
   * reordering either one mislabels the values.
   */
  val words: List<UInt> get() = listOf(cfsr, hfsr, dfsr, mmfar, bfar)
}

@ApiStatus.Internal
const val SCB_FAULT_BLOCK_START: Long = 0xE000_ED28L

/** CFSR through BFAR: five 4-byte registers with nothing between them. */
@ApiStatus.Internal
const val SCB_FAULT_BLOCK_SIZE: Int = 20

@ApiStatus.Internal
const val DFSR_REGISTER_NAME: String = "DFSR"

/**
 * Offsets must agree with those read in parseScbFaultBlock and with the order of
 * ScbFaultBlock.words.
 */
@ApiStatus.Internal
val SCB_FAULT_REGISTERS = listOf(
  ScbFaultRegister("CFSR", offset = 0),
  ScbFaultRegister("HFSR", offset = 4),
  ScbFaultRegister(DFSR_REGISTER_NAME, offset = 8),
  ScbFaultRegister("MMFAR", offset = 12),
  ScbFaultRegister("BFAR", offset = 16),
)

@ApiStatus.Internal
fun parseScbFaultBlock(bytes: ByteArray): ScbFaultBlock {
  require(bytes.size == SCB_FAULT_BLOCK_SIZE) {
    "The Cortex-M fault status block is $SCB_FAULT_BLOCK_SIZE bytes long, got ${bytes.size}"
  }
  return ScbFaultBlock(
    cfsr = littleEndianWordAt(bytes, 0),
    hfsr = littleEndianWordAt(bytes, 4),
    dfsr = littleEndianWordAt(bytes, 8),
    mmfar = littleEndianWordAt(bytes, 12),
    bfar = littleEndianWordAt(bytes, 16),
  )
}

/**
 * The block exactly as it sits in memory: each register named, located, and printed as the raw word.
 */
@ApiStatus.Internal
fun ScbFaultBlock.toRawRegisters(): List<RawRegisterValue> = SCB_FAULT_REGISTERS.zip(words) { register, word ->
  RawRegisterValue(register.name, register.address, hex(word, 8))
}

@ApiStatus.Internal
fun littleEndianWordAt(bytes: ByteArray, offset: Int): UInt {
  require(offset >= 0 && offset + 4 <= bytes.size) {
    "Word at offset $offset does not fit into ${bytes.size} bytes"
  }
  var word = 0u
  // Bytes are walked from the highest offset down, so the byte at offset ends up least
  // significant; 01 02 03 04 gives 0x04030201.
  for (i in 3 downTo 0) {
    // The mask drops the sign extension of a negative Byte, so byte -1 adds 0xFF, not 0xFFFFFFFF.
    word = (word shl 8) or (bytes[offset + i].toUInt() and 0xFFu)
  }
  return word
}
