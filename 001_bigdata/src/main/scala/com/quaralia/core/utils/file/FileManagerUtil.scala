/*
 * Small file helpers: make sure a directory exists, write a UTF-8 string into a file there, delete
 * a path and read a file's bytes. writeContentToFile calls isExistFileDir first, so the parent
 * directory exists before Files.write runs.
 */
package com.quaralia.core.utils.file

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files

object FileManagerUtil {
  /**
    * 目录是否存在；create为true时不存在则创建
    */
  def isExistFileDir(dir: String, create: Boolean): Boolean = {
    val file = new File(dir)
    if (!file.isDirectory && create) file.mkdirs()
    // Checked again after mkdirs, so the result tells whether the directory exists now, including
    // when creating it failed.
    file.isDirectory
  }

  def writeContentToFile(dir: String, fileName: String, content: String): Unit = {
    isExistFileDir(dir, true)
    // With no open options, Files.write creates the file or truncates an existing one before
    // writing.
    Files.write(new File(dir, fileName).toPath, content.getBytes(StandardCharsets.UTF_8))
  }

  def deleteFile(path: String): Boolean = new File(path).delete()

  /**
    * 读取文件内容，文件不存在时返回null
    */
  def getContentFromSystem(path: String): Array[Byte] = {
    val file = new File(path)
    // null rather than an empty array marks a path that is missing or is a directory.
    if (file.isFile) Files.readAllBytes(file.toPath) else null
  }
}
