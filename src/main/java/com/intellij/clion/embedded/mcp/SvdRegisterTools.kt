/*
 * Holds one string constant, the `xdebug_read_svd_registers` tool name, for compile-time use.
 */
package com.intellij.clion.embedded.mcp

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object SvdRegisterTools {
  const val READ_SVD_REGISTERS: String = "xdebug_read_svd_registers"
}
