// Stand-in for the host IDE's debugger memory addresses.
package com.jetbrains.cidr.execution.debugger.memory

data class Address(val unsignedLongValue: Long) {
  operator fun plus(offset: Int): Address = Address(unsignedLongValue + offset)
  operator fun minus(offset: Int): Address = Address(unsignedLongValue - offset)

  companion object {
    fun fromUnsignedLong(value: Long): Address = Address(value)
  }
}

data class AddressRange(val start: Address, val endInclusive: Address) {
  val size: Long get() = endInclusive.unsignedLongValue - start.unsignedLongValue + 1
}

object AddressUtil {
  fun toRange(start: Address, length: Int): AddressRange = AddressRange(start, start + (length - 1))
}
