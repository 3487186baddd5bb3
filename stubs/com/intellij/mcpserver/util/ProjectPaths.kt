// Stand-in for the host IDE's MCP server path helper.
package com.intellij.mcpserver.util

import com.intellij.mcpserver.mcpFail
import com.intellij.openapi.project.Project
import java.nio.file.Path

/** [path] as given when absolute, else against the project's directory; outside it fails if [throwWhenOutside]. */
fun Project.resolveInProject(path: String, throwWhenOutside: Boolean): Path {
  val resolved = basePath.resolve(path).normalize()
  if (throwWhenOutside && !resolved.startsWith(basePath)) mcpFail("`$path` is outside the project.")
  return resolved
}
