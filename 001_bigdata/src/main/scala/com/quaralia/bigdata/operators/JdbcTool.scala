package com.quaralia.bigdata.operators

import java.sql._

object JdbcTool {

  def executeminmax(conn_str: String, Username: String, password: String, Sql: String): (Integer, Integer) = {
    // connect to the database
    val conn = DriverManager.getConnection(conn_str, Username, password)
    try {
      // create the statement, and run the select query
      val statement = conn.createStatement()
      val rs = statement.executeQuery(Sql)
      while (rs.next()) {
        // Only the first row counts; getInt turns SQL NULL into 0.
        return (rs.getInt(1), rs.getInt(2))
      }
      return (0, 0)
    } catch {
      case e: Exception => e.printStackTrace
        // A failure goes on to the caller; only an empty result gives (0, 0).
        throw e
    }
    finally {
      conn.close
    }
  }
}
