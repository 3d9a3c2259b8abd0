/*
 * Helpers for the step runner. One reads a class-relative resource into bytes; the other reduces a
 * wrapped exception chain to its innermost cause.
 */
package com.quaralia.execute

import java.net.URI

object Functions {
  /**
    * 读取类资源的内容（资源在class目录或jar包里均可）；相对名称按类所在的包解析，可含".."。找不到返回null
    */
  def getResContent(cls: Class[_], resName: String): Array[Byte] = {
    // A relative name is rooted at the class's package. From class a.b.C, "../x.sql" becomes
    // "/a/b/../x.sql", which normalize() turns into "/a/x.sql".
    val name = if (resName.startsWith("/")) resName
    else "/" + cls.getPackage.getName.replace('.', '/') + "/" + resName
    val in = cls.getResourceAsStream(new URI(name).normalize().getPath)
    if (in == null) {
      return null
    }
    // The stream is closed even when reading fails.
    try in.readAllBytes() finally in.close()
  }

  /**
    * 取出最内层的异常（Livy把远端的错误包在ExecutionException里），以其原因返回给调用方
    */
  def makeException(e: Exception): Exception = {
    var cause: Throwable = e
    // Stops at a cause that refers to itself as well as at a null cause, so a self-loop cannot
    // hang.
    while (cause.getCause != null && cause.getCause != cause) {
      cause = cause.getCause
    }
    cause match {
      case ex: Exception => ex
      // A throwable that is not an Exception, such as an Error, is wrapped with its message so the
      // return type still holds.
      case other => new Exception(other.getMessage, other)
    }
  }
}
