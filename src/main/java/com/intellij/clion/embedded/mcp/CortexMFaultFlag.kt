package com.intellij.clion.embedded.mcp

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
   * Bit must lie in 0..31, because shl uses only the low five bits and 32 would alias bit 0.
   */
  val mask: UInt get() = 1u shl bit
}
