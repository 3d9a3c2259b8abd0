/*
 * Null-tolerant blank checks and stripping of a repeated suffix.
 */
package com.quaralia.core.utils.string

object StringUtil {
  def isBlank(str: String): Boolean = str == null || str.trim.isEmpty

  /**
   * Any object is judged by its toString, so a value whose text is only whitespace counts as
   * blank.
   */
  def isNotBlank(obj: Any): Boolean = obj != null && !isBlank(obj.toString)

  /**
    * 去掉字符串末尾的（一个或多个）指定后缀
    */
  def trimEnd(str: String, suffix: String): String = {
    var result = str
    // Loops until the suffix no longer ends the string: trimEnd("a//", "/") gives "a". The
    // nonEmpty guard stops an endless loop on an empty suffix.
    while (result != null && suffix.nonEmpty && result.endsWith(suffix)) {
      result = result.substring(0, result.length - suffix.length)
    }
    result
  }
}
