package com.intellij.clion.embedded.mcp

import com.intellij.cidr.debugger.mcp.MachineStateReadRequest
import com.intellij.cidr.debugger.mcp.readFromDriver
import com.intellij.cidr.debugger.mcp.readInnermostFrameRegisters
import com.intellij.cidr.debugger.mcp.readMemoryFully
import com.intellij.cidr.debugger.mcp.resolveCidrStackFrame
import com.intellij.cidr.debugger.mcp.toStringNoZeroPad
import com.intellij.clion.embedded.mcp.model.FaultSection
import com.intellij.clion.embedded.mcp.model.FaultStatusResult
import com.intellij.clion.embedded.mcp.model.StackedFrameSection
import com.intellij.debuggerMcp.util.requireSuspended
import com.intellij.debuggerMcp.util.resolveSession
import com.intellij.debuggerMcp.util.sessionId
import com.intellij.mcpserver.McpToolset
import com.intellij.mcpserver.annotations.McpDescription
import com.intellij.mcpserver.annotations.McpTool
import com.intellij.mcpserver.annotations.McpToolHintValue
import com.intellij.mcpserver.annotations.McpToolHints
import com.intellij.mcpserver.mcpFail
import com.intellij.mcpserver.project
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.backend.LLThread
import com.jetbrains.cidr.execution.debugger.memory.Address
import com.jetbrains.cidr.execution.debugger.memory.AddressRange
import com.jetbrains.cidr.execution.debugger.memory.AddressUtil
import kotlinx.coroutines.currentCoroutineContext

/**
 * MCP tool that explains an ARM Cortex-M fault from the machine state it could be caused by.
 *
 * The core must be suspended when the tool is called - pause the session first.
 */
@Suppress("unused")
class CortexMFaultToolset : McpToolset {
  /**
   * <i>The caller must make sure that the session is paused.</i>
   *
   * @param sessionId Debug session ID. Use the current ID returned by `xdebug_get_debugger_status` or
   *   `xdebug_start_debugger_session`. If a session has stopped, timed out, or disappeared, refresh the session list
   *   before reusing an old ID. Format: uses session name as ID by default; if multiple sessions share the same name,
   *   ID is `<sessionName>#<executionId>`. If null and exactly one active session exists, it is selected
   *   automatically. If multiple sessions are active and sessionId is omitted, the call fails.
   * @param threadId Thread ID as the debugger numbers threads (an integer, e.g. gdb's thread number) - not the thread
   *   display name that `xdebug_get_threads` / `xdebug_get_stack` use, and not the OS-level TID. Obtain it from the
   *   `threadId` of a previous `xdebug_get_registers` result. If null, uses the thread of the currently selected
   *   frame, which is what a single-threaded target such as a single-core MCU needs.
   * @param timeout Timeout in milliseconds
   */
  @McpTool(name = CortexMFaultTools.GET_FAULT_STATUS)
  @McpDescription("""
        |Returns the decoded ARM Cortex-M fault state of a paused embedded debug session: which fault fired,
        |whether the reported fault address can be trusted, and the raw fault status registers it was read from.
        |Use this as the first call when a target has stopped in a fault handler, instead of hand-writing pointer
        |casts such as `*(uint32_t*)0xE000ED28` through `xdebug_evaluate_expression`.
        |
        |Preconditions:
        |- The session must be suspended; pause it first with `xdebug_control_session(action=WAIT_FOR_PAUSE)` or `PAUSE`.
        |- The target must be an ARM Cortex-M core: the System Control Block registers this reads exist only there.
        |  On any other architecture the call fails and names the architecture the debugger reported, rather than
        |  decoding whatever that address holds.
        |- There is no `frameIndex`: this state is core-global, and the stacked frame is always the innermost
        |  handler's, so nothing here has to be reached by selecting a frame first.
        |
        |Format:
        |- `fault.summary` is a one-line classification built only from bits that are actually set; every clause
        |  names the ARM flag it came from, for example `BFSR.PRECISERR`.
        |- `fault.faultDetected` is false when no fault cause is recorded - a core halted at a breakpoint reports
        |  false even though `fault.dfsr.BKPT` is set, because DFSR says why the core halted, not why it faulted.
        |- `fault.cfsr` carries the three status registers ARM packs into CFSR (`mmfsr`, `bfsr`, `ufsr`), each flag
        |  under its ARM Architecture Reference Manual name. `fault.hfsr.FORCED` means a configurable fault
        |  escalated to HardFault, so CFSR names the original cause.
        |- `fault.mmfar` / `fault.bfar` report `address` ONLY when the matching `MMARVALID` / `BFARVALID` bit is
        |  set. When it is clear, the register still holds a leftover value: `hexValue` reports it, `address` is absent,
        |  and `note` says why. Never read `hexValue` as the faulting address.
        |- `registers` repeats the five raw 32-bit words with the address each was read from, and `memoryRange` is
        |  the single range that was dumped, so any conclusion can be checked against the bytes.
        |- On a core that implements none of these registers - ARMv6-M (Cortex-M0/M0+/M1) and ARMv8-M Baseline
        |  (Cortex-M23) - there is no `fault` section at all: `unavailableRegisters` names each register and why it
        |  does not exist here, and `faultOmittedReason` says what to use instead. Nothing is read in that case, so
        |  a missing `fault` is never a cleared one. The `stackedFrame` below is still reported: every M-profile
        |  core pushes the same exception frame.
        |- Fault status registers are sticky: they keep their bits until software clears them, so a report can
        |  describe an earlier fault. `sessionId` and `threadId` are echoed back to make a stale read detectable.
        |
        |Pre-fault registers (`stackedFrame`):
        |- When the core is stopped inside an exception handler, `stackedFrame` reports the eight core registers
        |  the hardware pushed on entry: `r0`, `r1`, `r2`, `r3`, `r12`, `lr`, `pc`, `xpsr`. Its `pc` is the
        |  instruction that was about to execute, so on a precise fault that is the faulting instruction - the
        |  handler's own `pc` only points at the handler. Pass it to `xdebug_get_stack` reasoning or resolve it
        |  with `xdebug_evaluate_expression`; do not confuse it with the frame's live `pc`.
        |- `stack` says whether the frame was pushed on `MSP` or `PSP`, decoded from bit 2 of the `EXC_RETURN`
        |  value in the handler's `lr`, which is reported as `excReturn`.
        |- The section is absent whenever it could not be established, and `stackedFrameOmittedReason` then says
        |  why - the core is in Thread mode with no exception active, the handler has already overwritten `lr`,
        |  the debugger reports no frame for the thread, no `xpsr` / `lr` / stack pointer, or one at a width no
        |  32-bit core has, or the stack could not be read. It is never reconstructed from a guess.
        |
        |Next call:
        |- `xdebug_get_registers` for `pc`, `sp`, `lr` and `xpsr` in the fault handler's own frame.
        |- `xdebug_read_memory` for the memory a reported fault address points into, for the stack
        |  below the exception frame, or for any other peripheral register this tool does not decode.
        |- `xdebug_get_stack` to map an address to a source location.
    """)
  /**
   * The tool only reads memory and registers. It never writes CFSR/HFSR, so the sticky fault bits
   * survive the call.
   */
  @McpToolHints(readOnlyHint = McpToolHintValue.TRUE, openWorldHint = McpToolHintValue.FALSE)
  suspend fun get_fault_status(
    @McpDescription(description = "Debug session ID. Use the current ID returned by `xdebug_get_debugger_status` or `xdebug_start_debugger_session`. If a session has stopped, timed out, or disappeared, refresh the session list before reusing an old ID. Format: uses session name as ID by default; if multiple sessions share the same name, ID is `<sessionName>#<executionId>`. If null and exactly one active session exists, it is selected automatically. If multiple sessions are active and sessionId is omitted, the call fails. Default: null.")
    sessionId: String? = null,
    @McpDescription(description = "Thread ID as the debugger numbers threads (an integer, e.g. gdb's thread number) - not the thread display name that `xdebug_get_threads` / `xdebug_get_stack` use, and not the OS-level TID. Obtain it from the `threadId` of a previous `xdebug_get_registers` result. If null, uses the thread of the currently selected frame, which is what a single-threaded target such as a single-core MCU needs. Default: null.")
    threadId: Long? = null,
    @McpDescription(description = "Timeout in milliseconds")
    timeout: Int = 10000,
  ): FaultStatusResult {
    // A null sessionId resolves only when exactly one session is active.
    val session = currentCoroutineContext().project.resolveSession(sessionId)
    // Every read below needs a halted core, so this check runs before any frame is resolved or
    // memory is touched.
    session.requireSuspended()

    val request = MachineStateReadRequest(
      toolName = CortexMFaultTools.GET_FAULT_STATUS,
      memoryPurpose = "Cortex-M System Control Block",
    )
    // No frame index is passed because the state is core-global and the exception frame belongs to
    // the innermost frame. threadId null falls back to the selected frame's thread.
    val frame = session.resolveCidrStackFrame(threadId, null, request)
    val process = frame.process
    val thread = frame.thread
    // CFSR, HFSR, DFSR, MMFAR and BFAR: five consecutive 32-bit words starting at 0xE000ED28
    val faultRegisters = AddressUtil.toRange(Address.fromUnsignedLong(SCB_FAULT_BLOCK_START), SCB_FAULT_BLOCK_SIZE)
    // The description string names the exact range being read, so a driver-level failure points at
    // these registers.
    val read = process.readFromDriver(timeout,
                                      "the Cortex-M fault status registers at ${faultRegisters.toStringNoZeroPad()}"
            ) { driver ->
                readFaultState(driver, thread, faultRegisters)
            }
    // Gated and Decoded both carry a stacked frame. Only Decoded builds a Reported fault section
    // from memory; Failed reports its reason as the tool's failure.
    return when (read) {
      is FaultStateSnapshot.Failed -> mcpFail(read.reason)
      is FaultStateSnapshot.Gated -> FaultStatusResult.of(session.sessionId(), thread.id,
                  read.architecture, FaultSection.Omitted(read.support.unavailableRegisters, read.support.reason),
                  read.stackedFrame)
      is FaultStateSnapshot.Decoded -> FaultStatusResult.of(session.sessionId(), thread.id,
                  read.architecture, decodedFaultSection(read, faultRegisters), read.stackedFrame)
    }
  }

  private fun decodedFaultSection(read: FaultStateSnapshot.Decoded, faultRegisters: AddressRange): FaultSection.Reported {
    // read.bytes is the complete 20-byte block, because readMemoryFully returns null on a short
    // read and that path becomes Failed.
    val block = parseScbFaultBlock(read.bytes)
    return FaultSection.Reported(memoryRange = faultRegisters.toStringNoZeroPad(), registers = block.toRawRegisters(),
                                 fault = decodeCortexMFaultStatus(block.cfsr, block.hfsr, block.dfsr, block.mmfar,
                                                                  block.bfar), architectureNote = read.architectureNote)
  }

  /** Outcome of the read done on the driver, decoded afterwards. */
  private sealed interface FaultStateSnapshot {
    /**
     * The bytes stay raw here and are parsed by decodedFaultSection after the driver callback
     * returns, so the driver callback only reads.
     */
    class Decoded(
      val architecture: String?,
      val architectureNote: String?,
      val bytes: ByteArray,
      val stackedFrame: StackedFrameSection,
    ) : FaultStateSnapshot

    /** This core has no fault registers to decode, so reading them would be a guess. */
    class Gated(
      val architecture: String?,
      val support: CortexMFaultRegisterSupport.Unimplemented,
      val stackedFrame: StackedFrameSection,
    ) : FaultStateSnapshot

    /**
     * Only a non-Cortex-M target or a short fault-block read ends up here. Problems with the
     * stacked frame become StackedFrameSection.Omitted instead, so they never fail the call.
     */
    class Failed(val reason: String) : FaultStateSnapshot
  }

  // Runs on the driver: the reported architecture decides whether the fault block is read, skipped or refused.
  private fun readFaultState(
    driver: DebuggerDriver,
    thread: LLThread,
    faultRegisters: AddressRange,
  ): FaultStateSnapshot {
    // The architecture may be null. It is passed unchanged into every outcome, so it can be echoed
    // back or shown as "unknown" in messages.
    val architecture = driver.architecture
    // The match is exhaustive over CortexMFaultRegisterSupport. A new support kind must choose
    // between reading the block, gating it or failing.
    return when (val support = classifyCortexMFaultRegisters(architecture)) {
      // An ARMv6-M/ARMv8-M Baseline core has no fault registers to decode, and a non-Cortex-M core
      // has no SCB at all, so neither reads the fault block. The stacked frame is still read.
      is CortexMFaultRegisterSupport.Unimplemented -> FaultStateSnapshot.Gated(architecture, support,
                                                                               readStackedFrame(driver, thread))
      is CortexMFaultRegisterSupport.NotCortexM -> FaultStateSnapshot.Failed(notCortexMMessage(faultRegisters,
                                                                                               support.reason))
      // Readable is matched without `is`, so it is a single object. Only ReadableUnverified
      // carries a note, which is passed through to the reported section.
      CortexMFaultRegisterSupport.Readable -> readFaultBlock(driver, thread, faultRegisters,
                                                             architecture, architectureNote = null)
      is CortexMFaultRegisterSupport.ReadableUnverified -> readFaultBlock(driver, thread, faultRegisters,
                                                                          architecture, support.note)
    }
  }

  /**
   * Both Readable and ReadableUnverified reach this path. A null architectureNote means the
   * architecture was confirmed without reservation.
   */
  private fun readFaultBlock(
    driver: DebuggerDriver,
    thread: LLThread,
    faultRegisters: AddressRange,
    architecture: String?,
    architectureNote: String?,
  ): FaultStateSnapshot {
    // A short read yields null: a partial block cannot be told apart from cleared fault registers,
    // so nothing is decoded from it.
    val bytes = driver.readMemoryFully(faultRegisters)
                ?: return FaultStateSnapshot.Failed(partialFaultBlockReadMessage(faultRegisters, architecture))
    // The stacked frame is read only after the fault block has been read in full, so a short
    // fault-block read fails the whole call without ever touching the stack.
    return FaultStateSnapshot.Decoded(architecture, architectureNote, bytes, readStackedFrame(driver, thread))
  }

  // Reads the eight words the hardware pushed on exception entry, from the stack EXC_RETURN selects.
  private fun readStackedFrame(driver: DebuggerDriver, thread: LLThread): StackedFrameSection {
    // Having no innermost frame for the thread only omits this section. Any fault block that was
    // already read is still reported.
    val core = driver.readInnermostFrameRegisters(thread)
               ?: return StackedFrameSection.Omitted(noFramesReason(thread))
    // The exception number comes from xpsr and EXC_RETURN comes from lr. Thread mode, or an lr
    // that no longer holds EXC_RETURN, yields Unavailable and an omitted section.
    val source = when (val located = locateStackedExceptionFrame(core.cortexMWord("xpsr"),
                                                                 core.cortexMWord("lr"))) {
      is StackedFrameSource.Unavailable -> return StackedFrameSection.Omitted(located.reason)
      is StackedFrameSource.Available -> located
    }
    // Which register is read, MSP or PSP, follows the stack that EXC_RETURN selects, not the
    // frame's live sp.
    val stackPointer = when (val read = core.cortexMWord(source.stack.registerName)) {
      is CortexMWord.Unusable -> return StackedFrameSection.Omitted(unusableStackPointerReason(source, read.cause))
      is CortexMWord.Word -> read.value
    }
    // The stack pointer as an unsigned 32-bit address
    val frameRange = AddressUtil.toRange(Address.fromUnsignedLong(stackPointer.toLong()), STACKED_EXCEPTION_FRAME_SIZE)
    // The range runs from the stack pointer for 32 bytes. For example, an SP of 0x20001FE0 covers
    // 0x20001FE0 through 0x20001FFF.
    val frameBytes = driver.readMemoryFully(frameRange)
                     ?: return StackedFrameSection.Omitted(partialFrameReadReason(frameRange, source))
    // frameRange is passed along so each decoded word can be reported with the address it came
    // from.
    return StackedFrameSection.Reported(decodeStackedExceptionFrame(frameBytes, frameRange, source))
  }

  private fun notCortexMMessage(faultRegisters: AddressRange, reason: String): String {
    val nothingRead = "`xdebug_get_fault_status` decodes the ARM Cortex-M fault status registers at " +
                      "${faultRegisters.toStringNoZeroPad()}, which this target does not have, so nothing was read."
    // The message steers the caller to `xdebug_get_registers`, because this tool has nothing to
    // read on a core without the System Control Block.
    return "$nothingRead $reason Use `xdebug_get_registers` to read this target's core state instead."
  }

  private fun partialFaultBlockReadMessage(faultRegisters: AddressRange, architecture: String?): String {
    // The "20-byte" wording must stay in step with the range length set above: five 32-bit words
    // of 4 bytes each.
    return "Reading the Cortex-M fault status registers at ${faultRegisters.toStringNoZeroPad()} did not return " +
           "the whole 20-byte block, so nothing was decoded - a partial read cannot be " +
           "told apart from cleared fault registers. The debugger reports architecture `${architecture ?: "unknown"}`; " +
           "check with `xdebug_get_registers` that this is a Cortex-M target and still suspended."
  }

  private fun noFramesReason(thread: LLThread): String {
    // A missing frame usually means the target resumed after the suspend check, which is why the
    // message asks the caller to confirm the suspension.
    return "No stacked exception frame is reported: the debugger reports no frame for thread ${thread.id}, " +
           "so the handler's own `xpsr`, `lr` and stack pointer could not be read. Check with " +
           "`xdebug_get_registers` that the target is still suspended."
  }

  private fun unusableStackPointerReason(source: StackedFrameSource.Available, cause: String): String {
    // The message names both the cause and the stack EXC_RETURN picked, so the caller can tell a
    // missing MSP/PSP from a wrong selection.
    return "No stacked exception frame is reported: $cause, and EXC_RETURN " +
           "${hex(source.excReturn, 8)} selects `${source.stack.registerName}` as the stack the exception " +
           "frame was pushed on."
  }

  private fun partialFrameReadReason(frameRange: AddressRange, source: StackedFrameSource.Available): String {
    // The "32-byte" wording must stay in step with the range length used in readStackedFrame:
    // eight pushed words of 4 bytes each.
    return "Reading the 32-byte exception frame at ${frameRange.toStringNoZeroPad()} " +
           "(${source.stack.armName} = ${frameRange.start.toStringNoZeroPad()}) did not return every byte, " +
           "so no stacked register was decoded. The stack pointer may be corrupted or point outside mapped memory."
  }
}
