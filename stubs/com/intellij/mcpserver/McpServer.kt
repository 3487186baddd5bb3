// Stand-in for the host IDE's MCP server: the toolset type, the failure a tool reports, and the
// call's coroutine context. Not the real server; it lets the toolsets run outside the IDE.
package com.intellij.mcpserver

import com.intellij.openapi.project.Project
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/** A class whose `@McpTool` functions the server offers as tools. */
interface McpToolset

/** The failure a tool reports; the server turns it into the tool's error reply. */
class McpExpectedError(message: String) : Exception(message)

fun mcpFail(message: String): Nothing = throw McpExpectedError(message)

/** What the server puts into the coroutine context of each tool call. */
class McpCallInfo(val project: Project) : AbstractCoroutineContextElement(McpCallInfo) {
  companion object Key : CoroutineContext.Key<McpCallInfo>
}

val CoroutineContext.project: Project
  get() = checkNotNull(this[McpCallInfo]) { "not called by the MCP server" }.project

/** Shows what the running tool is doing; the stand-in writes it to standard error. */
fun CoroutineContext.reportToolActivity(message: String) {
  System.err.println(message)
}
