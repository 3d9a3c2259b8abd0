/*
 * Gives the directory for external files on the Livy server, from the system property
 * livy.staticpath or else a fixed default.
 */
package com.quaralia.util

object LivyUtil2 {
  /**
    * livy所在服务器上存放外部文件（externfiles）的目录，由系统属性 livy.staticpath 指定
    */
  def getStaticPath(livyUrl: String): String = System.getProperty("livy.staticpath", "/opt/livy/static")
}
