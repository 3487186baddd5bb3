/*
 * Runs the SVD register tool end to end. Each test writes an SVD file and a target file into a
 * temporary directory, asks for registers by `PERIPHERAL.REGISTER` name, and checks the
 * per-register entries of the JSON reply. A name that cannot be resolved or read fails only its
 * own entry, while a missing or unparseable SVD file fails the whole call. The companion SVD has
 * bit ranges in both lsb/msb and bitRange form, an enumerated value, a write-only register, a
 * duplicate register name inside a cluster, and two derived peripherals.
 */
package com.intellij.clion.embedded.mcp

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.json.JsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SvdRegisterToolsetTest {
  @TempDir
  lateinit var dir: Path

  /**
   * The names go into the JSON arguments unescaped, so they must contain no quote or backslash.
   */
  private fun read(vararg names: String, svd: String = SVD): JsonObject {
    val svdFile = Files.writeString(dir.resolve("device.svd"), svd)
    val registers = names.joinToString(",") { "\"$it\"" }
    return runOnTarget(dir, TARGET, SvdRegisterTools.READ_SVD_REGISTERS, """{"registers":[$registers],"svdPath":"$svdFile"}""")
  }

  @Test
  fun `decodes a register with its fields and enum beside a name that fails on its own`() {
    // Lower-case `uart0.cr` resolves to UART0.CR, while `UART0.NOPE` fails only its own entry.
    val reply = read("uart0.cr", "UART0.NOPE")
    assertEquals("board", reply.text("sessionId"))
    // The memory at 0x40000000 is d0 00 00 00, so CR reads as 0x000000d0, padded to the default 32
    // bits.
    assertEquals("0x000000d0", reply.text("registers.0.value"))
    assertEquals("0x40000000", reply.text("registers.0.address"))
    assertEquals("read-write", reply.text("registers.0.access"))
    assertEquals(listOf("MODE", "EN"), reply.names("registers.0.fields"))
    // 0xd0 is 1101_0000. Bits 6:4 hold 0b101 = 0x5, which matches FAST, written as #101. Bit 7
    // holds 1.
    assertEquals(listOf("[6:4]", "0x5", "FAST", "Fast mode"),
                 listOf("bits", "value", "enum.name", "enum.description").map { reply.text("registers.0.fields.0.$it") })
    assertEquals(listOf("[7]", "0x1"), listOf("bits", "value").map { reply.text("registers.0.fields.1.$it") })
    // EN has no enumerated values, so its entry has no enum key.
    assertNull(reply.at("registers.0.fields.1.enum"))
    assertEquals("No register `NOPE` in peripheral `UART0`.", reply.text("registers.1.error"))
  }

  @Test
  fun `a name that cannot be read gets its own error`() {
    // The entries keep the order of the names, and each fails differently: no dot, unknown
    // peripheral, unknown register, duplicate name, write-only access, and unreadable memory.
    val reply = read("CR", "UART9.CR", "UART0.NOPE", "UART0.STATUS", "UART0.TX", "UART2.CR")
    val errors = (0..5).map { reply.text("registers.$it.error") }
    assertTrue(errors[0]!!.startsWith("Not a qualified `PERIPHERAL.REGISTER` name"))
    assertEquals("No peripheral `UART9` in the SVD.", errors[1])
    assertEquals("No register `NOPE` in peripheral `UART0`.", errors[2])
    // STATUS appears at UART0 offset 8 and again inside cluster CH0. The lookup counts registers
    // inside clusters, so it finds two.
    assertEquals("Register `STATUS` is ambiguous in `UART0`: 2 registers share that name.", errors[3])
    assertEquals("Register is write-only and cannot be read.", errors[4])
    // A write-only register still reports its address and access, but no value.
    assertEquals(listOf("0x40000004", "write-only"), listOf(reply.text("registers.4.address"), reply.text("registers.4.access")))
    // UART2 derives from UART0 at 0x40002000, where the target holds no bytes.
    assertEquals("Could not read memory at 0x40002000; the address may be unmapped on this target.", errors[5])
    assertTrue((0..5).all { reply.at("registers.$it.value") == null })
  }

  @Test
  fun `a derived peripheral and a register inside a cluster resolve`() {
    // UART1 takes UART0's registers at its own base, 0x40001000. COUNT sits in CH0 at 0x40000000 +
    // 0x10 + 4 = 0x40000014.
    val reply = read("UART1.CR", "UART0.COUNT")
    // 0x70 puts 0b111 = 0x7 in bits 6:4. No enumerated value matches it, so there is no enum key.
    assertEquals(listOf("0x40001000", "0x00000070"), listOf(reply.text("registers.0.address"), reply.text("registers.0.value")))
    assertEquals("0x7", reply.text("registers.0.fields.0.value"))
    assertNull(reply.at("registers.0.fields.0.enum"))
    // COUNT has size 16, so the two bytes 34 12 read little-endian as 0x1234, padded to four hex
    // digits.
    assertEquals(listOf("0x40000014", "0x1234"), listOf(reply.text("registers.1.address"), reply.text("registers.1.value")))
  }

  @Test
  fun `a missing or unparseable SVD file fails the whole call`() {
    val missing = failureOf {
      // The SVD path points at a file that was never written.
      runOnTarget(dir, TARGET, SvdRegisterTools.READ_SVD_REGISTERS, """{"registers":["UART0.CR"],"svdPath":"$dir/none.svd"}""")
    }
    assertTrue(missing.startsWith("SVD file not found: `$dir/none.svd`"), missing)
    // An unclosed document fails with the parser's not-well-formed message.
    val malformed = failureOf { read("UART0.CR", svd = "<device><name>T</name>") }
    assertTrue(malformed.startsWith("Failed to parse SVD file") && "not well-formed XML" in malformed, malformed)
    // The replace removes the offsets of both CR and CH0's STATUS. CR comes first in the document,
    // so its error is the one reported.
    val incomplete = failureOf { read("UART0.CR", svd = SVD.replace("<addressOffset>0</addressOffset>", "")) }
    assertTrue(incomplete.endsWith("peripheral `UART0`, register `CR`: missing <addressOffset>"), incomplete)
  }

  private companion object {
    /**
     * Only TX and COUNT override the default register size or access.
     */
    const val SVD = """<device><name>T</name><peripherals>
      <peripheral><name>UART0</name><baseAddress>0x40000000</baseAddress><registers>
        <register><name>CR</name><addressOffset>0</addressOffset><fields>
          <field><name>MODE</name><bitRange>[6:4]</bitRange><enumeratedValues>
            <enumeratedValue><name>FAST</name><description>Fast mode</description><value>#101</value></enumeratedValue>
          </enumeratedValues></field>
          <field><name>EN</name><lsb>7</lsb><msb>7</msb></field>
        </fields></register>
        <register><name>TX</name><addressOffset>4</addressOffset><access>write-only</access></register>
        <register><name>STATUS</name><addressOffset>8</addressOffset></register>
        <cluster><name>CH0</name><addressOffset>0x10</addressOffset>
          <register><name>STATUS</name><addressOffset>0</addressOffset></register>
          <register><name>COUNT</name><addressOffset>4</addressOffset><size>16</size></register>
        </cluster>
      </registers></peripheral>
      <peripheral derivedFrom="UART0"><name>UART1</name><baseAddress>0x40001000</baseAddress></peripheral>
      <peripheral derivedFrom="UART0"><name>UART2</name><baseAddress>0x40002000</baseAddress></peripheral>
    </peripherals></device>"""

    /**
     * The target has bytes only for UART0.CR, CH0.COUNT and UART1.CR. A read at any other address
     * fails, including UART2.CR at 0x40002000.
     */
    const val TARGET = """
      architecture armv7e-m
      memory 0x40000000 d0 00 00 00
      memory 0x40000014 34 12
      memory 0x40001000 70 00 00 00
      """
  }
}
