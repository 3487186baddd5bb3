package com.intellij.clion.embedded.mcp

import com.intellij.clion.embedded.mcp.example.runTool
import com.intellij.mcpserver.McpExpectedError
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.assertThrows

/** Runs [tool] as the example host does, on a session of a target file that holds [target]; the reply parsed. */
fun runOnTarget(dir: Path, target: String, tool: String, arguments: String = "{}"): JsonObject {
  val file = Files.writeString(dir.resolve("board.target"), target.trimIndent())
  return Json.parseToJsonElement(runTool(file, tool, arguments)).jsonObject
}

/** The message the tool fails with. */
fun failureOf(run: () -> Unit): String = assertThrows<McpExpectedError>(run).message!!

/** The element at a dotted [path] of keys and list indexes, or null. */
fun JsonElement.at(path: String): JsonElement? = path.split('.').fold(this as JsonElement?) { element, key ->
  when (element) {
    is JsonObject -> element[key]
    is JsonArray -> element.getOrNull(key.toInt())
    else -> null
  }
}

fun JsonElement.text(path: String): String? = (at(path) as? JsonPrimitive)?.content

fun JsonElement.names(path: String): List<String?> = (at(path) as JsonArray).map { it.text("name") }
