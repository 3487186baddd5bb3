/*
 * Describes one register's value as a serializable record, with a validity flag and a note.
 */
package com.intellij.clion.embedded.mcp.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

/**
 * With EncodeDefault NEVER, an address left at its null default is omitted from output.
 */
@Serializable
@ApiStatus.Internal
data class FaultAddress(val register: String, val hexValue: String, val valid: Boolean, @EncodeDefault(EncodeDefault.Mode.NEVER) val address: String? = null, val note: String)
