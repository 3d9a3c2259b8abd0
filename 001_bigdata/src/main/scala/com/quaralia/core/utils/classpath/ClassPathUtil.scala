/*
 * Finds the classes directory from the context class loader's root resource, or from the working
 * directory when that resource is absent. It then derives the lib directory beside it. Both
 * results end with the platform file separator, so callers can append a file name directly.
 */
package com.quaralia.core.utils.classpath

import java.io.File
import java.net.URLDecoder

object ClassPathUtil {
  /**
    * 类路径上第一个class目录（以分隔符结尾）
    */
  def getClassesPath(): String = {
    val url = Thread.currentThread().getContextClassLoader.getResource("")
    // URL-decoding turns escapes such as %20 in the resource path back into the characters of the
    // real directory name.
    val dir = if (url != null) new File(URLDecoder.decode(url.getFile, "utf-8"))
    else new File(System.getProperty("user.dir"))
    dir.getAbsolutePath + File.separator
  }

  /**
    * 与class目录同级的lib目录
    */
  def getLibPath(): String = new File(getClassesPath(), "../lib").getCanonicalPath + File.separator
}
