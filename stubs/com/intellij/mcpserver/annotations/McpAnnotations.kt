// Stand-in for the host IDE's MCP server annotations, which mark a toolset's functions as tools.
package com.intellij.mcpserver.annotations

@Target(AnnotationTarget.FUNCTION)
annotation class McpTool(val name: String)

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.VALUE_PARAMETER)
annotation class McpDescription(val description: String)

enum class McpToolHintValue { TRUE, FALSE }

@Target(AnnotationTarget.FUNCTION)
annotation class McpToolHints(val readOnlyHint: McpToolHintValue, val openWorldHint: McpToolHintValue)
