// Stand-in for the host IDE's debugger driver and the target device behind it. The device is read
// from a target file, one fact a line:
//   # an ARMv7E-M core stopped in its HardFault handler
//   architecture armv7e-m           the architecture the debugger reports; none without this line
//   running                         the session is not suspended
//   register xpsr 0x21000003 4      a register of the thread's innermost frame, with an optional width
//                                   in bytes; a value that is not a number is reported as it stands
//   memory 0xe000ed28 00 82 00 00   bytes at that address and on; a read past them comes back short
// With no register line the debugger reports no frame. The target has one thread, id 1.
package com.jetbrains.cidr.execution.debugger.backend

import com.intellij.cidr.debugger.mcp.RegisterRead
import com.jetbrains.cidr.execution.debugger.memory.AddressRange
import java.math.BigInteger
import java.nio.file.Files
import java.nio.file.Path

class DebuggerDriver(
  val architecture: String?,
  val running: Boolean,
  val registers: Map<String, RegisterRead>,
  private val memory: Map<Long, Byte>,
) {
  val thread: LLThread = LLThread(1)

  /** The bytes of [range] from its start up to the first one the target does not have. */
  fun readMemory(range: AddressRange): ByteArray {
    val start = range.start.unsignedLongValue
    return buildList { for (i in 0 until range.size) add(memory[start + i] ?: break) }.toByteArray()
  }

  companion object {
    fun load(target: Path): DebuggerDriver {
      var architecture: String? = null
      var running = false
      val registers = mutableMapOf<String, RegisterRead>()
      val memory = mutableMapOf<Long, Byte>()
      Files.readAllLines(target).forEachIndexed { index, line ->
        val words = line.substringBefore('#').trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val where = "$target:${index + 1}"
        when (words.firstOrNull()) {
          null -> {}
          "architecture" -> architecture = words.drop(1).joinToString(" ")
          "running" -> running = true
          "register" -> {
            require(words.size in 3..4) { "$where: expected `register NAME VALUE [WIDTH]`" }
            val width = words.getOrNull(3)?.let { requireNotNull(it.toIntOrNull()) { "$where: width `$it` is no number" } }
            registers[words[1]] = number(words[2])?.let { RegisterRead.Bits(it, width) } ?: RegisterRead.Opaque(words[2])
          }
          "memory" -> {
            val address = number(words.getOrNull(1) ?: "")?.toLong() ?: throw IllegalArgumentException("$where: no address")
            words.drop(2).forEachIndexed { offset, byte ->
              memory[address + offset] = requireNotNull(byte.toIntOrNull(16)) { "$where: `$byte` is no hex byte" }.toByte()
            }
          }
          else -> throw IllegalArgumentException("$where: unknown line `${words.first()}`")
        }
      }
      return DebuggerDriver(architecture, running, registers, memory)
    }

    /** Decimal, or hex after `0x`, either after an optional `-`. */
    private fun number(text: String): BigInteger? {
      val digits = text.removePrefix("-")
      val value = if (digits.startsWith("0x")) digits.drop(2).toBigIntegerOrNull(16) else digits.toBigIntegerOrNull()
      return if (text.startsWith("-")) value?.negate() else value
    }
  }
}

data class LLThread(val id: Long)

class LLMemoryHunk(val range: AddressRange, val bytes: ByteArray)
