// Stand-in for the host IDE's native-debugger helpers that the MCP tools read machine state with:
// the frame and process of a session, memory and register reads on its driver, address formats.
package com.intellij.cidr.debugger.mcp

import com.intellij.debuggerMcp.util.DebugSession
import com.intellij.mcpserver.mcpFail
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.backend.LLThread
import com.jetbrains.cidr.execution.debugger.memory.Address
import com.jetbrains.cidr.execution.debugger.memory.AddressRange
import java.math.BigInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull

/** Which tool reads the machine state, and what its memory read is for. */
data class MachineStateReadRequest(val toolName: String, val memoryPurpose: String)

class DebugProcess(val driver: DebuggerDriver)

class CidrStackFrame(val process: DebugProcess, val thread: LLThread)

/** The innermost frame of thread [threadId], or of the current thread when null; the target has one thread. */
fun DebugSession.resolveCidrStackFrame(threadId: Long?, frameIndex: Int?, request: MachineStateReadRequest): CidrStackFrame {
  val thread = process.driver.thread
  if (threadId != null && threadId != thread.id) {
    mcpFail("`${request.toolName}`: no thread $threadId in session `$name`; its thread is ${thread.id}.")
  }
  return CidrStackFrame(process, thread)
}

/** Runs [read] on the process's driver, failing when it takes longer than [timeout] milliseconds. */
suspend fun <T> DebugProcess.readFromDriver(timeout: Int, description: String, read: (DebuggerDriver) -> T): T =
  withTimeoutOrNull(timeout.toLong()) { runInterruptible(Dispatchers.IO) { read(driver) } }
  ?: mcpFail("Timed out after $timeout ms reading $description.")

/** The bytes of [range], or null unless every one of them was read. */
fun DebuggerDriver.readMemoryFully(range: AddressRange): ByteArray? =
  readMemory(range).takeIf { it.size.toLong() == range.size }

/** The registers of [thread]'s innermost frame, or null when the debugger reports no frame. */
fun DebuggerDriver.readInnermostFrameRegisters(thread: LLThread): CoreRegisters? =
  registers.takeIf { it.isNotEmpty() }?.let(::CoreRegisters)

class CoreRegisters(private val values: Map<String, RegisterRead>) {
  fun read(name: String): RegisterRead = values[name] ?: RegisterRead.Absent
}

/** A register as the debugger reports it. */
sealed interface RegisterRead {
  data object Absent : RegisterRead

  /** Not a number: a flag list, a float or a compound value, as the debugger presents it. */
  data class Opaque(val presentation: String) : RegisterRead

  /** A number, with the width in bytes the debugger reports it at, if any. */
  data class Bits(val value: BigInteger, val sizeBytes: Int?) : RegisterRead {
    /** The value as unsigned when it fits [bytes] bytes read signed or unsigned, else null. */
    fun unsignedAt(bytes: Int): BigInteger? {
      val modulus = BigInteger.ONE.shiftLeft(8 * bytes)
      return if (value >= modulus.shiftRight(1).negate() && value < modulus) value.mod(modulus) else null
    }
  }
}

fun Address.toStringNoZeroPad(): String = "0x" + java.lang.Long.toUnsignedString(unsignedLongValue, 16)

fun AddressRange.toStringNoZeroPad(): String = "${start.toStringNoZeroPad()}-${endInclusive.toStringNoZeroPad()}"
