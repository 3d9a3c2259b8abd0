/*
 * Looks up the registered JDBC driver that accepts a connection string and returns its class name.
 * It returns null instead of throwing when no driver takes the URL.
 */
package com.quaralia.bigdata.LivySparkLab

import java.sql.DriverManager

object JdbcUtil {
  /**
    * 根据jdbc连接串取得驱动类名，找不到驱动时返回null
    */
  def getJdbcDriver(url: String): String = {
    try {
      DriverManager.getDriver(url).getClass.getName
    } catch {
      case _: Exception => null
    }
  }
}
