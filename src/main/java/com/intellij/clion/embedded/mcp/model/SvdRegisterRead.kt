package com.intellij.clion.embedded.mcp.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

/**
 * One register result. On success [address]/[value]/[fields] are
 * populated; on a per-name failure [error] is populated instead.
 *
 * [address] and [value] are kept as hex strings rather than numbers.
 *
 * Optional properties are left out of the encoded output while they
 * hold their default value.
 */
@Serializable
@ApiStatus.Internal
data class SvdRegisterRead(
  val name: String,
  @EncodeDefault(EncodeDefault.Mode.NEVER) val address: String? = null,
  @EncodeDefault(EncodeDefault.Mode.NEVER) val value: String? = null,
  @EncodeDefault(EncodeDefault.Mode.NEVER) val access: String? = null,
  @EncodeDefault(EncodeDefault.Mode.NEVER) val fields: List<SvdFieldRead> = emptyList(),
  @EncodeDefault(EncodeDefault.Mode.NEVER) val error: String? = null,
)
