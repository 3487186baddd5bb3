/*
 * Serializable name and optional description of an enum value; a null description is left out of
 * the encoded output.
 */
package com.intellij.clion.embedded.mcp.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

@Serializable
@ApiStatus.Internal
data class SvdEnumRead(
  val name: String,
  @EncodeDefault(EncodeDefault.Mode.NEVER)
  val description: String? = null,
)
