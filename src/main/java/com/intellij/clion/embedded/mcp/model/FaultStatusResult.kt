package com.intellij.clion.embedded.mcp.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

/**
 * Fault status reply: the register set, decoded Cortex-M fault bits, the stacked exception frame,
 * and — for the omitted variants — a plain-text reason each. Built by [Companion.of] from the two
 * section outcomes. Fields left at their defaults are not encoded.
 */
@Serializable
@ApiStatus.Internal
data class FaultStatusResult private constructor(
  val sessionId: String,
  val threadId: Long,
  @EncodeDefault(EncodeDefault.Mode.NEVER)
  val architecture: String? = null,
  @EncodeDefault(EncodeDefault.Mode.NEVER)
  val architectureNote: String? = null,
  @EncodeDefault(EncodeDefault.Mode.NEVER)
  val memoryRange: String? = null,
  @EncodeDefault(EncodeDefault.Mode.NEVER)
  val registers: List<RawRegisterValue> = emptyList(),
  /** Registers whose values could not be read. */
  @EncodeDefault(EncodeDefault.Mode.NEVER)
  val unavailableRegisters: List<UnavailableRegister> = emptyList(),
  /** Decoded Cortex-M fault status. */
  @EncodeDefault(EncodeDefault.Mode.NEVER)
  val fault: CortexMFaultStatus? = null,
  /** Plain-text reason the fault status was omitted. */
  @EncodeDefault(EncodeDefault.Mode.NEVER)
  val faultOmittedReason: String? = null,
  /** The stacked exception frame. */
  @EncodeDefault(EncodeDefault.Mode.NEVER)
  val stackedFrame: StackedExceptionFrame? = null,
  @EncodeDefault(EncodeDefault.Mode.NEVER)
  val stackedFrameOmittedReason: String? = null,
) {
  /**
   * The constructor is private, so outside code builds a reply through of.
   */
  @ApiStatus.Internal
  companion object {
    /**
     * Assembles the reply from the two section outcomes. A [FaultSection.Reported] fills the fault
     * and register fields, a [FaultSection.Omitted] the unavailable registers and its reason; the
     * stacked frame goes under [stackedFrame] or its absence under [stackedFrameOmittedReason].
     */
    fun of(
      sessionId: String,
      threadId: Long,
      architecture: String?,
      fault: FaultSection,
      stackedFrame: StackedFrameSection,
    ): FaultStatusResult {
      // Start from the echoed identifiers alone; every other field is still at its default, which
      // keeps it out of the encoded reply.
      val echoed = FaultStatusResult(sessionId, threadId, architecture)
      // Each branch fills only its own section's fields, so a reply never carries both fault and
      // faultOmittedReason; the untouched ones stay at their defaults and are left out of the
      // encoding.
      val faultFields = when (fault) {
        is FaultSection.Reported -> echoed.copy(
          architectureNote = fault.architectureNote,
          memoryRange = fault.memoryRange,
          registers = fault.registers,
          fault = fault.fault,
        )
        is FaultSection.Omitted -> echoed.copy(
          unavailableRegisters = fault.unavailableRegisters,
          faultOmittedReason = fault.reason,
        )
      }
      // The stacked frame is applied on top independently, so either fault outcome can pair with
      // either frame outcome.
      return when (stackedFrame) {
        is StackedFrameSection.Reported -> faultFields.copy(stackedFrame = stackedFrame.frame)
        is StackedFrameSection.Omitted -> faultFields.copy(stackedFrameOmittedReason = stackedFrame.reason)
      }
    }
  }
}
