package com.quaralia.execute

import java.net.URLDecoder
import java.util.jar.JarFile

import com.quaralia.core.utils.file.FileManagerUtil

object Functions {
  /**
    * 读取类资源的内容：资源在jar包里时，按名称到jar包根目录查找；否则从文件系统读取。找不到返回null
    */
  def getResCotnet(cls: Class[_], resName: String): Array[Byte] = {
    val fileURL = cls.getResource(resName)
    if (fileURL == null) {
      return null
    }
    var path = URLDecoder.decode(fileURL.getFile, "utf-8")
    if (path.contains(".jar")) {
      path = path.substring(0, path.indexOf(".jar") + 4)
      if (path.startsWith("file:")) {
        path = path.substring("file:".length)
      }
      val jar = new JarFile(path)
      try {
        val entry = jar.getJarEntry(resName.substring(resName.lastIndexOf("/") + 1))
        if (entry == null) null else jar.getInputStream(entry).readAllBytes()
      } finally {
        jar.close()
      }
    } else {
      FileManagerUtil.getContentFromSystem(path)
    }
  }

  /**
    * 取出最内层的异常（Livy把远端的错误包在ExecutionException里），以其原因返回给调用方
    */
  def makeException(e: Exception): Exception = {
    var cause: Throwable = e
    while (cause.getCause != null && cause.getCause != cause) {
      cause = cause.getCause
    }
    cause match {
      case ex: Exception => ex
      case other => new Exception(other.getMessage, other)
    }
  }
}
