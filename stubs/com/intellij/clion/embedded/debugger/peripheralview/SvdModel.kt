// Working replacement for the host IDE's CMSIS-SVD model: the device, its peripherals, clusters,
// registers and fields as SvdParser builds them, and the register value read into them.
package com.intellij.clion.embedded.debugger.peripheralview

import com.jetbrains.cidr.execution.debugger.backend.LLMemoryHunk
import com.jetbrains.cidr.execution.debugger.memory.Address

/** A node of the device tree; each kind overrides [children] with its own child type [T]. */
abstract class SvdNode<out T>(val name: String) {
  abstract val children: List<SvdNode<*>>
}

/** The device; its children are the peripherals. */
class SvdRoot(name: String, override val children: List<SvdPeripheral>) : SvdNode<SvdPeripheral>(name) {
  companion object {
    fun addressToString(address: Address): String = "0x%08x".format(address.unsignedLongValue)
  }
}

/** Its children are its registers and clusters. */
class SvdPeripheral(name: String, override val children: List<SvdNode<*>>) : SvdNode<SvdNode<*>>(name)

/** A group of registers, and of further clusters, inside a peripheral. */
class SvdCluster(name: String, override val children: List<SvdNode<*>>) : SvdNode<SvdNode<*>>(name)

class SvdRegister(
  name: String,
  val address: Address,
  val bitSize: Int,
  val access: RegisterAccess,
  override val children: List<SvdField>,
) : SvdNode<SvdField>(name) {
  val byteSize: Int get() = (bitSize + 7) / 8

  /** The value last read, as [processValue] formats it. */
  lateinit var displayValue: String
    private set

  /** Takes this register's bytes from [hunks], little-endian, as its value; [format] is hex when null. */
  fun processValue(hunks: List<LLMemoryHunk>, format: Format?) {
    val bytes = hunks.firstNotNullOfOrNull { hunk ->
      val offset = address.unsignedLongValue - hunk.range.start.unsignedLongValue
      if (offset < 0 || offset + byteSize > hunk.bytes.size) null
      else hunk.bytes.copyOfRange(offset.toInt(), offset.toInt() + byteSize)
    } ?: return
    val value = bytes.foldRight(0L) { byte, value -> (value shl 8) or (byte.toLong() and 0xFF) }
    displayValue = (format ?: Format.HEX).format(value, bitSize)
    for (field in children) field.bits = value and ((-1L ushr (64 - field.bitSize)) shl field.bitOffset)
  }
}

class SvdField(
  name: String,
  val bitOffset: Int,
  val bitSize: Int,
  val svdEnumRead: SvdEnumeratedValues,
) : SvdNode<Nothing>(name) {
  override val children: List<Nothing> get() = emptyList()

  /** The register's value masked to this field, in place. */
  var bits: Long = 0
    internal set
}

class SvdEnumeratedValues(private val values: List<SvdEnumValue>) {
  fun getEnumValue(value: Long): SvdEnumValue? = values.firstOrNull { it.value == value }
}

class SvdEnumValue(val displayValue: String, val description: String, val value: Long)

enum class RegisterAccess(val svdName: String, val isReadable: Boolean) {
  READ_ONLY("read-only", true),
  WRITE_ONLY("write-only", false),
  READ_WRITE("read-write", true),
  WRITEONCE("writeOnce", false),
  READ_WRITEONCE("read-writeOnce", true),
}

enum class Format {
  HEX;

  /** `0x`-prefixed, zero-padded to [bitSize] bits. */
  fun format(value: Long, bitSize: Int): String = "0x" + java.lang.Long.toHexString(value).padStart((bitSize + 3) / 4, '0')
}
