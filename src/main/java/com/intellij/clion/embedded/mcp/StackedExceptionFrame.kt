package com.intellij.clion.embedded.mcp

import com.intellij.cidr.debugger.mcp.toStringNoZeroPad
import com.intellij.clion.embedded.mcp.model.RawRegisterValue
import com.intellij.clion.embedded.mcp.model.StackedExceptionFrame
import com.jetbrains.cidr.execution.debugger.memory.AddressRange
import org.jetbrains.annotations.ApiStatus

/** Basic stacking pushes 8 words; with the floating-point extension `s0`-`s15` and `FPSCR` may follow above them. */
@ApiStatus.Internal
const val STACKED_EXCEPTION_FRAME_SIZE: Int = 32

/**
 * The order matches the core's stacking order. Each name's index times 4 is its byte offset in the
 * frame, so `pc` (index 6) sits at offset 24.
 */
@ApiStatus.Internal
val STACKED_EXCEPTION_FRAME_REGISTERS: List<String> =
  listOf("r0", "r1", "r2", "r3", "r12", "lr", "pc", "xpsr")

/** IPSR, the active exception number, is the low nine bits of `xpsr`. */
@ApiStatus.Internal
fun exceptionNumberOf(xpsr: UInt): UInt = xpsr and 0x1FFu

/** The system handler names for exception numbers 0-15, `IRQn` from 16 upward, otherwise a reserved number. */
@ApiStatus.Internal
fun exceptionNameOf(exceptionNumber: UInt): String = when (exceptionNumber) {
  // Numbers 7-10 and 13 have no entry and fall through to the reserved branch, while 16 and above
  // become `IRQ0`, `IRQ1` and so on.
  0u -> "Thread mode (no exception active)"
  1u -> "Reset"
  2u -> "NMI"
  3u -> "HardFault"
  4u -> "MemManage"
  5u -> "BusFault"
  6u -> "UsageFault"
  11u -> "SVCall"
  12u -> "DebugMonitor"
  14u -> "PendSV"
  15u -> "SysTick"
  else -> if (exceptionNumber.toInt() >= 16) "IRQ${exceptionNumber.toInt() - 16}" else "reserved exception number $exceptionNumber"
}

/**
 * An EXC_RETURN value in `lr` has bits [31:5] all set, for example `0xfffffff9` for the main stack or
 * `0xfffffffd` for the process stack.
 */
@ApiStatus.Internal
fun isExcReturn(lr: UInt): Boolean = (lr and 0x1Fu.inv()) == 0xFFFFFFE0u

/** EXC_RETURN bit [2]: 0 means the exception frame was pushed on the main stack, 1 on the process stack. */
@ApiStatus.Internal
fun stackSelectedByExcReturn(excReturn: UInt): CortexMStack =
  if ((excReturn shr 2) and 1u == 1u) CortexMStack.PROCESS else CortexMStack.MAIN

/**
 * Decides whether [xpsr] and [lr] carry a stacked exception frame: a non-zero IPSR means an exception is active,
 * and bit 2 of the EXC_RETURN value in [lr] selects the stack the frame was pushed on. When either word cannot be
 * used, IPSR is 0, or [lr] no longer holds EXC_RETURN, the reason is reported as [StackedFrameSource.Unavailable].
 */
@ApiStatus.Internal
fun locateStackedExceptionFrame(xpsr: CortexMWord, lr: CortexMWord): StackedFrameSource {
  // `xpsr` is checked before `lr` because in Thread mode `lr` is not an EXC_RETURN value and says
  // nothing about a frame.
  val xpsrValue = when (xpsr) {
    is CortexMWord.Word -> xpsr.value
    is CortexMWord.Unusable -> return unusableXpsrUnavailable(xpsr.cause)
  }
  // For example, `xpsr` = 0x21000003 gives exception 3, HardFault.
  val exceptionNumber = exceptionNumberOf(xpsrValue)
  // This returns before `lr` is read, so Thread mode is reported even when `lr` is unusable.
  if (exceptionNumber == 0u) return threadModeUnavailable(xpsrValue)

  val excReturn = when (lr) {
    is CortexMWord.Word -> lr.value
    is CortexMWord.Unusable -> return unusableLrUnavailable(exceptionNumber, lr.cause)
  }
  // Bits [31:5] must be set. A handler that has called a function no longer has EXC_RETURN in
  // `lr`.
  if (!isExcReturn(excReturn)) return overwrittenLrUnavailable(exceptionNumber, excReturn)

  return StackedFrameSource.Available(exceptionNumber, excReturn, stackSelectedByExcReturn(excReturn))
}

/**
 * `cause` is placed mid-sentence, so it must read as a clause.
 */
private fun unusableXpsrUnavailable(cause: String): StackedFrameSource.Unavailable =
  StackedFrameSource.Unavailable(
    "No stacked exception frame is reported: $cause, so whether the core is inside an exception handler is unknown. " +
    "`xdebug_get_registers` lists the registers this target exposes and the width each is reported at."
  )

private fun threadModeUnavailable(xpsr: UInt): StackedFrameSource.Unavailable =
  StackedFrameSource.Unavailable(
    "IPSR is 0 (`xpsr` = ${hex(xpsr, 8)}), so the core is in Thread mode and no exception is active: it has pushed " +
    "no exception frame, and the current `pc`, `sp` and `lr` are the live ones. Break inside the fault handler - " +
    "for example on the first line of `HardFault_Handler` - to get a pre-fault register snapshot."
  )

private fun unusableLrUnavailable(exceptionNumber: UInt, cause: String): StackedFrameSource.Unavailable =
  StackedFrameSource.Unavailable(
    "The core is handling exception $exceptionNumber (${exceptionNameOf(exceptionNumber)}), but $cause, so the " +
    "EXC_RETURN value that says which stack the exception frame was pushed on is unknown."
  )

private fun overwrittenLrUnavailable(exceptionNumber: UInt, lr: UInt): StackedFrameSource.Unavailable =
  StackedFrameSource.Unavailable(
    "The core is handling exception $exceptionNumber (${exceptionNameOf(exceptionNumber)}), but `lr` is " +
    "${hex(lr, 8)}, which is not an EXC_RETURN value (ARM defines those with bits [31:5] set, for example 0xfffffff9 " +
    "for the main stack or 0xfffffffd for the process stack). The handler has already overwritten it; break on the " +
    "handler's first line, before its first call, to read it."
  )

/**
 * [bytes] must be exactly the [STACKED_EXCEPTION_FRAME_SIZE] bytes read at [frameRange]; the words are filed in
 * the fixed stacking order `r0, r1, r2, r3, r12, lr, pc, xpsr`.
 */
@ApiStatus.Internal
fun decodeStackedExceptionFrame(
  bytes: ByteArray,
  frameRange: AddressRange,
  source: StackedFrameSource.Available,
): StackedExceptionFrame {
  // A short or partial read throws IllegalArgumentException here instead of producing a frame.
  require(bytes.size == STACKED_EXCEPTION_FRAME_SIZE) {
    "A Cortex-M exception frame is $STACKED_EXCEPTION_FRAME_SIZE bytes long, got ${bytes.size}"
  }
  // Word `index` is read little-endian at `index * 4`, and its location is `frameRange.start` plus
  // that offset. For example, `xpsr` is at start + 28.
  val registers = STACKED_EXCEPTION_FRAME_REGISTERS.mapIndexed { index, name ->
    RawRegisterValue(
      name = name,
      address = (frameRange.start + (index * CORTEX_M_WORD_BYTES)).toStringNoZeroPad(),
      hexValue = hex(littleEndianWordAt(bytes, index * CORTEX_M_WORD_BYTES), 8),
    )
  }

  val stack = source.stack
  val exceptionName = exceptionNameOf(source.exceptionNumber)
  // The stacked `pc` is the return address into the interrupted code, reported as the faulting
  // instruction.
  val pc = registers.single { it.name == "pc" }.hexValue
  val message = "The core pushed these eight words on the ${stack.armName} stack when it took exception " +
                "${source.exceptionNumber} ($exceptionName), as bit 2 of the EXC_RETURN value " +
                "${hex(source.excReturn, 8)} in the handler's `lr` selects `${stack.registerName}`. On a core with " +
                "the floating-point extension `s0`-`s15` and `FPSCR` may follow above these words; they are not " +
                "decoded."

  return StackedExceptionFrame(
    exceptionNumber = source.exceptionNumber.toInt(),
    exceptionName = exceptionName,
    stack = stack.armName,
    excReturn = hex(source.excReturn, 8),
    stackPointer = frameRange.start.toStringNoZeroPad(),
    memoryRange = frameRange.toStringNoZeroPad(),
    registers = registers,
    pc = pc,
    note = message,
  )
}
