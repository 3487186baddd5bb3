/*
 * Serializable record of a field's name, bits and value as strings; its nested SvdEnumRead is left
 * out of the encoded output when null.
 */
package com.intellij.clion.embedded.mcp.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

@Serializable
@ApiStatus.Internal
data class SvdFieldRead(
  val name: String,
  val bits: String,
  val value: String,
  @EncodeDefault(EncodeDefault.Mode.NEVER)
  val enum: SvdEnumRead? = null,
)
