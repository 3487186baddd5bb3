package com.intellij.clion.embedded.mcp.model

import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

/**
 * Register read result for a session. [registers] holds one
 * [SvdRegisterRead] entry per requested name; a name that could not be
 * read yields an entry with `error` populated instead of failing the
 * whole result.
 */
@Serializable
@ApiStatus.Internal
data class SvdRegistersResult(
  val sessionId: String,
  val registers: List<SvdRegisterRead>,
)
