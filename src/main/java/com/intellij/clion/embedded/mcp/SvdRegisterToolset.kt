/*
 * Implements an MCP tool that reads memory-mapped peripheral registers named in a CMSIS-SVD file
 * from a suspended native debug session and decodes them. A call checks that the session is
 * suspended, reads the SVD file on the IO dispatcher and parses it, and collects the peripherals.
 * It resolves each requested name on its own, reads every distinct readable register in a single
 * debugger-driver call, and turns each resolution into one result entry. The SvdRegister objects
 * carry state between these steps: read stores the fetched bytes in the register, and toRead later
 * takes its displayValue and field bits, so reading must finish before results are built.
 */
package com.intellij.clion.embedded.mcp

import com.intellij.cidr.debugger.mcp.MachineStateReadRequest
import com.intellij.cidr.debugger.mcp.readFromDriver
import com.intellij.cidr.debugger.mcp.readMemoryFully
import com.intellij.cidr.debugger.mcp.resolveCidrStackFrame
import com.intellij.clion.embedded.debugger.peripheralview.Format
import com.intellij.clion.embedded.debugger.peripheralview.RegisterAccess
import com.intellij.clion.embedded.debugger.peripheralview.SvdField
import com.intellij.clion.embedded.debugger.peripheralview.SvdNode
import com.intellij.clion.embedded.debugger.peripheralview.SvdParseException
import com.intellij.clion.embedded.debugger.peripheralview.SvdParser
import com.intellij.clion.embedded.debugger.peripheralview.SvdPeripheral
import com.intellij.clion.embedded.debugger.peripheralview.SvdRegister
import com.intellij.clion.embedded.debugger.peripheralview.SvdRoot
import com.intellij.clion.embedded.mcp.model.SvdEnumRead
import com.intellij.clion.embedded.mcp.model.SvdFieldRead
import com.intellij.clion.embedded.mcp.model.SvdRegisterRead
import com.intellij.clion.embedded.mcp.model.SvdRegistersResult
import com.intellij.debuggerMcp.util.requireSuspended
import com.intellij.debuggerMcp.util.resolveSession
import com.intellij.debuggerMcp.util.sessionId
import com.intellij.mcpserver.McpToolset
import com.intellij.mcpserver.mcpFail
import com.intellij.mcpserver.project
import com.intellij.mcpserver.reportToolActivity
import com.intellij.mcpserver.annotations.McpDescription
import com.intellij.mcpserver.annotations.McpTool
import com.intellij.mcpserver.annotations.McpToolHintValue
import com.intellij.mcpserver.annotations.McpToolHints
import com.intellij.mcpserver.util.resolveInProject
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.backend.LLMemoryHunk
import com.jetbrains.cidr.execution.debugger.memory.AddressRange

import java.io.ByteArrayInputStream
import java.nio.file.Files

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext

/**
 * Reads CMSIS-SVD peripheral registers of the active embedded debug session via [DebuggerDriver] and
 * decodes them (width, named bitfields, enumerated values).
 */
internal class SvdRegisterToolset : McpToolset {
  /**
   * Only three things fail the whole call: an unsuspended session, a missing SVD file, or an SVD
   * that does not parse. Every name-level problem becomes an error on that name's own entry.
   */
  @McpTool(name = SvdRegisterTools.READ_SVD_REGISTERS)
  @McpDescription(
    description = """
        |Reads memory-mapped peripheral registers of a paused embedded debug session and decodes them through a
        |CMSIS-SVD file: raw value, named bitfields, and the enumerated value each field resolves to. Use this
        |instead of hand-computing a peripheral register's address and reading it with `xdebug_read_memory`, or
        |casting a pointer through `xdebug_evaluate_expression` - the SVD names the address, the width, the
        |fields and their meanings.
        |
        |Preconditions:
        |- The session must be suspended; pause it first with `xdebug_control_session(action=WAIT_FOR_PAUSE)` or `action=PAUSE`.
        |- The target must be a native (C/C++) session. Peripheral registers are physical memory, so the values
        |  reflect the target at the moment it is read, not a scope or a frame.
        |
        |Register names:
        |- Each entry in `registers` must be a fully qualified `PERIPHERAL.REGISTER`, e.g. `SSI0.CR0` or
        |  `GPIO_PORTB.DIR`. A bare register name is rejected: the same name (`RIS`, `ICR`, `CR0`, `DATA`, ...) is
        |  defined by many peripherals, so it does not identify a register on its own. Matching is
        |  case-insensitive.
        |
        |Format:
        |- One `registers[]` entry is returned per requested name, in the requested order.
        |- A successful read has `value` (raw, `0x`-prefixed, zero-padded to the register width), `address`,
        |  `access`, and `fields[]`. Each field carries its `bits` (`[msb:lsb]`), its extracted `value`, and - when
        |  the field's value names an SVD `<enumeratedValue>` - an `enum` with that value's `name` and `description`.
        |- A name that cannot be read carries an `error` instead of a `value`, and never sinks the other names:
        |  an unqualified name, an unknown peripheral, an unknown register, or a write-only register (whose
        |  `address`/`access` are still reported) each fail on their own entry. Only a missing or unparseable SVD
        |  file, or a session that is not suspended, fails the whole call.
        |
        |Next call:
        |- `xdebug_evaluate_expression` or `xdebug_read_memory` to cross-check a value against the raw address.
        |- `xdebug_get_fault_status` for the Cortex-M fault registers, which this tool does not special-case.
    """,
  )
  @McpToolHints(readOnlyHint = McpToolHintValue.TRUE, openWorldHint = McpToolHintValue.FALSE)
  suspend fun xdebug_read_svd_registers(
    @McpDescription(
      description = """
          |Fully qualified `PERIPHERAL.REGISTER` names to read, e.g. `["SSI0.CR0", "GPIO_PORTB.DIR"]`. Each is
          |resolved against the SVD; a bare or malformed name is reported as a per-entry error, not a failure of
          |the call.
      """,
    ) registers: List<String>,
    @McpDescription(
      description = """
          |Path to the CMSIS-SVD (`.svd`) file describing the registers. Absolute, or relative to the project
          |root. Required.
      """,
    ) svdPath: String,
    @McpDescription(description = "Debug session ID. Use the current ID returned by `xdebug_get_debugger_status` or `xdebug_start_debugger_session`. If a session has stopped, timed out, or disappeared, refresh the session list before reusing an old ID. Format: uses session name as ID by default; if multiple sessions share the same name, ID is `<sessionName>#<executionId>`. If null and exactly one active session exists, it is selected automatically. If multiple sessions are active and sessionId is omitted, the call fails. Default: null.") sessionId: String? = null,
    @McpDescription(description = "Timeout in milliseconds") timeout: Int = 10000,
  ): SvdRegistersResult {
    // The suspension check comes before any file access, so a running session fails fast without
    // the SVD being read or parsed.
    val project = currentCoroutineContext().project
    val session = project.resolveSession(sessionId)
    session.requireSuspended()
    val svdFile = project.resolveInProject(svdPath, false)

    // The existence check and the byte read run on the IO dispatcher; mcpFail inside the block
    // ends the whole tool call.
    val raw = withContext(Dispatchers.IO) {
      if (!Files.isRegularFile(svdFile)) {
        mcpFail("SVD file not found: `$svdPath` (resolved to `$svdFile`).")
      }
      Files.readAllBytes(svdFile)
    }
    // Parsing works on the bytes already in memory, and a parse error is turned into a whole-call
    // failure carrying the parser's message.
    val roots = try {
      SvdParser.parseFileThrowOnError(ByteArrayInputStream(raw), svdFile.fileName.toString(), svdFile.toString())
    }
    catch (e: SvdParseException) {
      mcpFail("Failed to parse SVD file `$svdPath`: ${e.message}")
    }

    // Peripherals are taken from two places: roots that are peripherals themselves, and the direct
    // children of any other root. A peripheral nested deeper than that is not collected and cannot
    // be resolved.
    val peripherals = roots.flatMap { node ->
      when (node) {
        is SvdPeripheral -> listOf(node)
        else -> node.children.filterIsInstance<SvdPeripheral>()
      }
    }

    // The reported count is the number of requested names, duplicates and malformed names
    // included.
    currentCoroutineContext().reportToolActivity(EmbeddedMcpBundle.message("tool.activity.reading.svd.registers", registers.size))

    // One entry per requested name, in order - a bad name is a per-entry error, not a whole-call failure.
    val resolutions = registers.map { name -> resolve(name, peripherals) }

    // Read only what resolved. A register whose bytes cannot be read fails on its own entry;
    // it must not sink the other names.
    val readable = resolutions.filterIsInstance<Resolution.Ok>().map { it.register }.distinct()
    // If no name resolved to a readable register, the stack frame is never resolved and the driver
    // is never touched, so a call made up only of bad names still returns per-entry errors. The
    // distinct() above makes a register requested twice, for example `SSI0.CR0` and `ssi0.cr0`,
    // get read once, and both entries then share its value.
    val unmapped = if (readable.isEmpty()) emptySet<SvdRegister>()
    else {
      // The frame is needed only to reach its process, which gives access to the driver.
      val frame = session.resolveCidrStackFrame(
        null,
        null,
        MachineStateReadRequest(SvdRegisterTools.READ_SVD_REGISTERS, "peripheral registers"),
      )
      // The block returns the registers whose bytes could not be read; those become the unmapped
      // set and get a per-entry error instead of a value.
      frame.process.readFromDriver(
        timeout,
        "${readable.size} SVD register(s) from ${svdFile.fileName}",
      ) { driver ->
        readable.filterNot { it.read(driver) }.toSet()
      }
    }

    // Results follow the order of resolutions, which in turn follows the order of the requested
    // names.
    return SvdRegistersResult(
      sessionId = session.sessionId(),
      registers = resolutions.map { it.toRead(unmapped) },
    )
  }

  // -- Resolution ---------------------------------------------------------------------------------

  /** A `PERIPHERAL.REGISTER` name after resolution, before anything is read. */
  private sealed interface Resolution {
    /**
     * The name exactly as the client wrote it, echoed back without normalising case.
     */
    val name: String

    /**
     * Resolved to exactly one register that allows reading.
     */
    data class Ok(override val name: String, val register: SvdRegister) : Resolution
    /**
     * Resolved to one register whose access does not allow reading; the register is kept so that
     * its address and access can still be reported.
     */
    data class Unreadable(override val name: String, val register: SvdRegister, val reason: String) : Resolution
    /**
     * Could not be resolved to a single register; no address is known.
     */
    data class Failed(override val name: String, val error: String) : Resolution
  }

  private fun resolve(name: String, peripherals: List<SvdPeripheral>): Resolution {
    // Exactly one dot is required: `A.B.C` gives three parts, and `.CR0` or `SSI0.` gives a blank
    // part, so both are rejected.
    val parts = name.split('.')
    if (parts.size != 2 || parts[0].isBlank() || parts[1].isBlank()) {
      return Resolution.Failed(name, "Not a qualified `PERIPHERAL.REGISTER` name. Use e.g. `SSI0.CR0`.")
    }
    val peripheralName = parts[0]
    val registerName = parts[1]
    // Peripheral matching ignores case and takes the first match, so if two peripherals differ
    // only in case, the one that comes first in the list wins.
    val peripheral = peripherals.firstOrNull { it.name.equals(peripheralName, ignoreCase = true) }
                     ?: return Resolution.Failed(name, "No peripheral `$peripheralName` in the SVD.")
    val matches = mutableListOf<SvdRegister>()
    collectRegisters(peripheral, registerName, matches) // also finds registers in nested nodes
    // More than one match means the name appears in several nested nodes of the peripheral. That
    // is reported as ambiguous rather than guessing which one was meant.
    return when (matches.size) {
      0 -> Resolution.Failed(name, "No register `$registerName` in peripheral `${peripheral.name}`.")
      1 -> {
        val found = matches.single()
        if (found.access.isReadable) Resolution.Ok(name, found)
        else Resolution.Unreadable(name, found, "Register is ${found.access.accessName()} and cannot be read.")
      }
      else -> Resolution.Failed(
        name,
        "Register `$registerName` is ambiguous in `${peripheral.name}`: " +
        "${matches.size} registers share that name.",
      )
    }
  }

  /** Recursively collects registers named [registerName], descending into non-register children. */
  private fun collectRegisters(node: SvdNode<*>, registerName: String, acc: MutableList<SvdRegister>) {
    // Recursion goes into every child that is not a register, such as nested groups, but never
    // into a register's own children, so fields are never compared against the name.
    for (child in node.children) {
      when (child) {
        is SvdRegister -> if (child.name.equals(registerName, ignoreCase = true)) acc += child
        else -> collectRegisters(child, registerName, acc)
      }
    }
  }

  /**
   * Unreadable and unmapped entries still carry address and access, and only a successful read
   * carries value and fields.
   */
  private fun Resolution.toRead(unmapped: Set<SvdRegister>): SvdRegisterRead = when (this) {
    is Resolution.Failed ->
      SvdRegisterRead(name = name, error = error)

    is Resolution.Unreadable ->
      SvdRegisterRead(name = name, address = register.addressOf(), access = register.access.accessName(), error = reason)

    is Resolution.Ok ->
      if (register in unmapped) {
        SvdRegisterRead(
          name = name,
          address = register.addressOf(),
          access = register.access.accessName(),
          error = "Could not read memory at ${register.addressOf()}; the address may be unmapped on this target.",
        )
      }
      else {
        // displayValue and the field values come from the bytes stored by read, so this branch
        // depends on that read having succeeded for this same register object.
        SvdRegisterRead(
          name = name,
          address = register.addressOf(),
          value = register.displayValue,
          access = register.access.accessName(),
          fields = register.children.map { it.decodeField() },
        )
      }
  }

  // -- Driver access & decoding -------------------------------------------------------------------

  /** Pulls this register's bytes into its value. `false` when they could not be read. */
  private fun SvdRegister.read(driver: DebuggerDriver): Boolean {
    // The range is inclusive and spans byteSize bytes. For example, address 0x40008000 with
    // byteSize 4 gives 0x40008000..0x40008003.
    val range = range()
    // A null result means the range could not be read in full; the caller then adds the register
    // to the unmapped set.
    val bytes = driver.readMemoryFully(range) ?: return false
    // The hunk covers exactly the register's range, so processValue receives precisely the
    // register's bytes.
    processValue(listOf(LLMemoryHunk(range, bytes)), null)
    return true
  }

  private fun SvdField.decodeField(): SvdFieldRead {
    // Shifting right by bitOffset moves the field down to bit 0. For example, bits 0x30 with
    // bitOffset 4 gives 0x3.
    val extracted = bits ushr bitOffset
    // A null here means no enumerated value matches, and the `enum` entry is then left out.
    val enumValue = svdEnumRead.getEnumValue(extracted)
    // A blank enum description is sent as null rather than as an empty string.
    return SvdFieldRead(
      name = name,
      bits = bitsOf(),
      value = Format.HEX.format(extracted, bitSize),
      enum = enumValue?.let { SvdEnumRead(name = it.displayValue, description = it.description.ifBlank { null }) },
    )
  }

  /** `[msb:lsb]`, or `[bit]` for a single-bit field. */
  private fun SvdField.bitsOf(): String {
    // For example, bitOffset 4 with bitSize 3 gives msb 6, printed as `[6:4]`. bitOffset 5 with
    // bitSize 1 is printed as `[5]`.
    val lsb = bitOffset
    val msb = bitOffset + bitSize - 1
    return if (bitSize == 1) "[$lsb]" else "[$msb:$lsb]"
  }

  /**
   * The end address is inclusive, which is why byteSize - 1 is added rather than byteSize.
   */
  private fun SvdRegister.range(): AddressRange =
    AddressRange(address, address + byteSize - 1)

  private fun SvdRegister.addressOf(): String =
    SvdRoot.addressToString(address)

  /**
   * The when has no else branch, so a new RegisterAccess constant will not compile until it gets a
   * name here; these strings are what clients see as `access`.
   */
  private fun RegisterAccess.accessName(): String = when (this) {
    RegisterAccess.READ_ONLY       -> "read-only"
    RegisterAccess.WRITE_ONLY      -> "write-only"
    RegisterAccess.READ_WRITE      -> "read-write"
    RegisterAccess.WRITEONCE       -> "writeOnce"
    RegisterAccess.READ_WRITEONCE  -> "read-writeOnce"
  }
}
