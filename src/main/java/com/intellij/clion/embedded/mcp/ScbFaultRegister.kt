package com.intellij.clion.embedded.mcp

import org.jetbrains.annotations.ApiStatus

/**
 * offset counts bytes from SCB_FAULT_BLOCK_START; offset 16 gives the address "0xe000ed38".
 */
@ApiStatus.Internal
data class ScbFaultRegister(
  val name: String,
  val offset: Int,
) {
  /** The register's absolute address, in hex. */
  val address: String get() = "0x${(SCB_FAULT_BLOCK_START + offset).toString(16)}"
}
