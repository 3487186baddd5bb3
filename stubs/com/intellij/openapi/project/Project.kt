// Stand-in for the host IDE's project: its directory and the debug sessions open in it.
package com.intellij.openapi.project

import com.intellij.debuggerMcp.util.DebugSession
import java.nio.file.Path

class Project(val basePath: Path, val sessions: List<DebugSession>)
