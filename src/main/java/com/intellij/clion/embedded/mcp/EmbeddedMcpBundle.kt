/*
 * Resolves localized strings by key from one resource bundle, filling in any given parameters.
 */
package com.intellij.clion.embedded.mcp

import com.intellij.DynamicBundle
import org.jetbrains.annotations.PropertyKey

object EmbeddedMcpBundle {
  private const val BUNDLE = "messages.EmbeddedMcpBundle"

  private val bundle = DynamicBundle(EmbeddedMcpBundle::class.java, BUNDLE)

  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = bundle.getMessage(key, *params)
}
