// Stand-in for the host IDE's message bundle: loads the named resource bundle and formats its messages.
package com.intellij

import java.text.MessageFormat
import java.util.ResourceBundle

open class DynamicBundle(owner: Class<*>, pathToBundle: String) {
  private val bundle = ResourceBundle.getBundle(pathToBundle, java.util.Locale.ROOT, owner.classLoader)

  fun getMessage(key: String, vararg params: Any): String = MessageFormat.format(bundle.getString(key), *params)
}
