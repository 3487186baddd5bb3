// Working replacement for the host IDE's CMSIS-SVD parser, reading what the MCP tool uses: peripherals
// (with derivedFrom), clusters, registers with their size and access, fields and enumerated values.
package com.intellij.clion.embedded.debugger.peripheralview

import com.jetbrains.cidr.execution.debugger.memory.Address
import java.io.InputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource
import org.xml.sax.SAXParseException
import org.xml.sax.helpers.DefaultHandler

class SvdParseException(message: String) : Exception(message)

object SvdParser {
  /** The device as one root node whose children are the peripherals. */
  fun parseFileThrowOnError(input: InputStream, fileName: String, path: String): List<SvdNode<*>> {
    val device = try {
      DocumentBuilderFactory.newInstance().newDocumentBuilder().apply { setErrorHandler(DefaultHandler()) }
        .parse(InputSource(input).apply { systemId = path }).documentElement
    }
    catch (e: SAXParseException) {
      throw SvdParseException("$fileName is not well-formed XML at line ${e.lineNumber}, column ${e.columnNumber}: ${e.message}")
    }
    val defaults = Properties(32, RegisterAccess.READ_WRITE).with(device, fileName)
    val elements = device.required("peripherals", fileName).all("peripheral")
    fun nameOf(element: Element) = element.required("name", "$fileName, a peripheral").textContent.trim()
    val peripherals = elements.map { element ->
      val name = nameOf(element)
      val where = "$fileName, peripheral `$name`"
      val base = element.getAttribute("derivedFrom").takeIf { it.isNotEmpty() }?.let {
        elements.firstOrNull { other -> nameOf(other) == it } ?: throw SvdParseException("$where: derivedFrom names no peripheral `$it`")
      }
      val properties = defaults.with(base, where).with(element, where)
      val registers = element.first("registers") ?: base?.first("registers")
      val baseAddress = number(element.required("baseAddress", where).textContent, where)
      SvdPeripheral(name, registers?.let { nodes(it, baseAddress, properties, where) }.orEmpty())
    }
    return listOf(SvdRoot(device.required("name", fileName).textContent.trim(), peripherals))
  }

  /** The registers and clusters directly inside [parent], at [base] plus their offsets. */
  private fun nodes(parent: Element, base: Long, inherited: Properties, where: String): List<SvdNode<*>> =
    parent.childElements().mapNotNull { element ->
      if (element.tagName != "register" && element.tagName != "cluster") return@mapNotNull null
      val name = element.required("name", "$where, a ${element.tagName}").textContent.trim()
      val here = "$where, ${element.tagName} `$name`"
      val address = base + number(element.required("addressOffset", here).textContent, here)
      val properties = inherited.with(element, here)
      // A dim element is not read here: a register or cluster array comes out as one node under
      // its written name, while the SVD format expands dim, dimIncrement and dimIndex into one
      // node per element.
      if (element.tagName == "cluster") SvdCluster(name, nodes(element, address, properties, here))
      else SvdRegister(name, Address.fromUnsignedLong(address), properties.size, properties.access,
                       element.first("fields")?.all("field").orEmpty().map { field(it, here) })
    }

  private fun field(element: Element, where: String): SvdField {
    val name = element.required("name", "$where, a field").textContent.trim()
    val here = "$where, field `$name`"
    val offset = element.int("bitOffset", here)
    val lsb = element.int("lsb", here)
    val msb = element.int("msb", here)
    val range = element.first("bitRange")?.textContent?.trim()
    val (low, width) = when {
      offset != null -> offset to (element.int("bitWidth", here) ?: 1)
      lsb != null && msb != null -> lsb to msb - lsb + 1
      range != null -> {
        val (high, rangeLow) = Regex("""\[\s*(\w+)\s*:\s*(\w+)\s*]""").matchEntire(range)?.destructured
                               ?: throw SvdParseException("$here: bitRange `$range` is not `[msb:lsb]`")
        val bottom = number(rangeLow, here).toInt()
        bottom to number(high, here).toInt() - bottom + 1
      }
      else -> throw SvdParseException("$here: missing bitOffset, lsb and msb, or bitRange")
    }
    // The derivedFrom attribute is not followed on enumeratedValues, fields, registers or clusters
    // here, although SVD allows it on all of them; only peripherals inherit.
    val values = element.all("enumeratedValues").flatMap { it.all("enumeratedValue") }.mapNotNull { value ->
      val valueName = value.required("name", "$here, an enumeratedValue").textContent.trim()
      // An enumeratedValue without a value is dropped, so an SVD isDefault entry, which covers
      // every value not listed, never matches here.
      val valueText = value.first("value")?.textContent ?: return@mapNotNull null
      SvdEnumValue(valueName, value.first("description")?.textContent?.trim().orEmpty(),
                   number(valueText, "$here, enumeratedValue `$valueName`"))
    }
    return SvdField(name, low, width, SvdEnumeratedValues(values))
  }

  /** Register size and access: the element's own, else the ones it inherits. */
  private class Properties(val size: Int, val access: RegisterAccess) {
    fun with(element: Element?, where: String): Properties {
      val access = element?.first("access")?.textContent?.trim()?.let { name ->
        RegisterAccess.entries.firstOrNull { it.svdName == name }
        ?: throw SvdParseException("$where: unknown access `$name`")
      }
      val size = element?.int("size", where)
      return Properties(size ?: this.size, access ?: this.access)
    }
  }

  /** A number as SVD writes it: decimal, `0x` hex or `#` binary. */
  private fun number(text: String, where: String): Long {
    val digits = text.trim().lowercase()
    val value = when {
      digits.startsWith("0x") -> digits.drop(2).toULongOrNull(16)
      // Binary with SVD's x don't-care bits, which enumerated values may use, fails here as not a
      // number.
      digits.startsWith("#") -> digits.drop(1).toULongOrNull(2)
      else -> digits.toULongOrNull()
    }
    return value?.toLong() ?: throw SvdParseException("$where: `${text.trim()}` is not a number")
  }

  private fun Element.childElements(): List<Element> =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>()

  private fun Element.all(tag: String): List<Element> = childElements().filter { it.tagName == tag }

  private fun Element.first(tag: String): Element? = all(tag).firstOrNull()

  private fun Element.int(tag: String, where: String): Int? = first(tag)?.let { number(it.textContent, where).toInt() }

  private fun Element.required(tag: String, where: String): Element =
    first(tag) ?: throw SvdParseException("$where: missing <$tag>")
}
