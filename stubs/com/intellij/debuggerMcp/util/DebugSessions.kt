// Stand-in for the host IDE's debugger sessions as the MCP tools find them: a session runs one
// process on a target device (see DebuggerDriver), and is named after the device's target file.
package com.intellij.debuggerMcp.util

import com.intellij.cidr.debugger.mcp.DebugProcess
import com.intellij.mcpserver.mcpFail
import com.intellij.openapi.project.Project

class DebugSession(val name: String, val process: DebugProcess)

/** The session [sessionId] names, or with none the only one there is. */
fun Project.resolveSession(sessionId: String?): DebugSession {
  if (sessionId != null) {
    return sessions.firstOrNull { it.name == sessionId }
           ?: mcpFail("No debug session `$sessionId`; active sessions: ${sessions.joinToString { "`${it.name}`" }}.")
  }
  return sessions.singleOrNull()
         ?: mcpFail("${sessions.size} debug sessions are active; pass `sessionId` to choose one.")
}

fun DebugSession.requireSuspended() {
  if (process.driver.running) mcpFail("Debug session `$name` is running; pause it first.")
}

fun DebugSession.sessionId(): String = name
