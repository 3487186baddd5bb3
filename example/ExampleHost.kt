// Example host: does the IDE's part for this plug-in and no more. It opens a debug session on a
// target file (its format is in stubs/.../backend/DebuggerDriver.kt), loads the toolsets that
// META-INF/plugin.xml registers, runs one tool with the JSON arguments an MCP client sends, in the
// MCP server's coroutine context, and prints the reply as JSON.
// Usage: TARGET_FILE TOOL_NAME JSON_ARGUMENTS
package com.intellij.clion.embedded.mcp.example

import com.intellij.cidr.debugger.mcp.DebugProcess
import com.intellij.debuggerMcp.util.DebugSession
import com.intellij.mcpserver.McpCallInfo
import com.intellij.mcpserver.McpExpectedError
import com.intellij.mcpserver.McpToolset
import com.intellij.mcpserver.annotations.McpTool
import com.intellij.mcpserver.mcpFail
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import java.lang.reflect.InvocationTargetException
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.reflect.KParameter
import kotlin.reflect.full.callSuspendBy
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.memberFunctions
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.serializer
import org.w3c.dom.Element

fun main(args: Array<String>) {
  if (args.size != 3) {
    System.err.println("usage: TARGET_FILE TOOL_NAME JSON_ARGUMENTS, e.g. example/hardfault.target xdebug_get_fault_status '{}'")
    exitProcess(2)
  }
  try {
    println(runTool(Path.of(args[0]), args[1], args[2]))
  }
  catch (e: Exception) {
    // A tool's failure, or arguments or a target file that cannot be read.
    if (e !is McpExpectedError && e !is IllegalArgumentException) throw e
    System.err.println("error: ${e.message}")
    exitProcess(1)
  }
}

private val json = Json { prettyPrint = true }

/** The reply of tool [toolName] as JSON, run on a session of [target] in a project in the working directory. */
fun runTool(target: Path, toolName: String, arguments: String): String {
  val session = DebugSession(target.fileName.toString().substringBeforeLast('.'), DebugProcess(DebuggerDriver.load(target)))
  val project = Project(Path.of("").toAbsolutePath(), listOf(session))
  val (toolset, tool) = registeredToolsets()
    .flatMap { toolset -> toolset::class.memberFunctions.map { toolset to it } }
    .singleOrNull { (_, function) -> function.findAnnotation<McpTool>()?.name == toolName }
    ?: mcpFail("No tool `$toolName`.")
  val given = json.parseToJsonElement(arguments).jsonObject
  val call = buildMap {
    for (parameter in tool.parameters) {
      val value = given[parameter.name]
      when {
        parameter.kind == KParameter.Kind.INSTANCE -> put(parameter, toolset)
        value != null -> put(parameter, json.decodeFromJsonElement(serializer(parameter.type), value))
        !parameter.isOptional -> mcpFail("Missing argument `${parameter.name}`.")
      }
    }
  }
  val result = runBlocking(McpCallInfo(project)) {
    try {
      tool.callSuspendBy(call)
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
  }
  return json.encodeToString(serializer(tool.returnType), result)
}

/** The toolsets the plug-in's descriptor registers, as the host creates them. */
private fun registeredToolsets(): List<McpToolset> {
  val descriptor = McpToolset::class.java.classLoader.getResourceAsStream("META-INF/plugin.xml")
  val extensions = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(descriptor)
    .getElementsByTagName("mcpServer.mcpToolset")
  return (0 until extensions.length).map {
    val implementation = (extensions.item(it) as Element).getAttribute("implementation")
    Class.forName(implementation).getDeclaredConstructor().newInstance() as McpToolset
  }
}
