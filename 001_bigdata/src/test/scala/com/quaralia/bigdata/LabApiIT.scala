/*
 * Drives steps the way the Lab API does: each call goes through ExecutorMain.Main with a method
 * name and Base64 JSON, and reaches a Livy server started in its own process on a free port. One
 * test runs a whole session from startLivy to endLivy. The other runs the LivySparkLab.Main demo,
 * configured through system properties.
 */
package com.quaralia.bigdata

import java.net.ServerSocket
import java.nio.file.Files

import com.alibaba.fastjson.{JSON, JSONObject}
import com.quaralia.bigdata.LabTestSupport._
import com.quaralia.bigdata.LivySparkLab.Main
import com.quaralia.core.utils.code.Base64Util
import com.quaralia.execute.ExecutorMain
import org.apache.hadoop.hbase.util.Bytes
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}
import stubs.livy.LivyServerProcess

import scala.collection.JavaConverters._

/**
  * Drives the Lab API (ExecutorMain → LivySparkLab.Main) over HTTP against the Livy stand-in of
  * stubs/, started in its own JVM with the stand-in's classpath.
  */
class LabApiIT {
  import LabApiIT._

  /**
   * Calls one step the way the Lab API does, with the JSON parameters Base64-encoded.
   */
  private def step(method: String, json: String): String =
    ExecutorMain.Main(Array("startStep", method, Base64Util.encode(json)))

  /**
   * readData parameters with no renames, filter or partitioning.
   */
  private def read(session: String, step: String, table: String): String =
    s"""{"livyUrl":"$livyUrl","sessionId":"$session","step":"$step","jdbcUrl":"$jdbcParam","tableName":"$table",
       |"field":"","refield":"","whereFilter":"","partitionColumn":"","partitionRowNum":""}""".stripMargin

  @Test(timeout = 300000)
  def labApiRunsStepsInOneSession(): Unit = {
    execute("drop table if exists lab_person")
    execute("create table lab_person (id int, name varchar(20), age int, city varchar(20))")
    execute("insert into lab_person values (?, ?, ?, ?)",
      Seq(1, "ann", 31, "nj"), Seq(2, "bob", 18, "sh"), Seq(3, "cat", 45, "nj"), Seq(4, "dan", 22, "sh"))
    // startLivy returns the session id that every later step of this test passes along.
    val session = step("startLivy", s"""{"livyUrl":"$livyUrl"}""")
    val common = s""""livyUrl":"$livyUrl","sessionId":"$session""""
    assertEquals("", step("readData", read(session, "1", "lab_person")))
    step("tableFilter", s"""{$common,"step":"2","inputds":"1","tableWhereFilter":"age > 20"}""")
    // After age > 20, ann (31, nj), cat (45, nj) and dan (22, sh) remain, so the grouped sums are
    // nj 76 and sh 22.
    step("tableGroup", s"""{$common,"step":"3","inputds":"2","groupcol":"city","aggregatecol":"age","groupcoltype":"sum"}""")
    val preview = JSON.parseObject(step("dataPreviewWithCount", s"""{$common,"pstep":"3","rowNumber":"10"}"""))
    assertEquals("2", preview.getString("count"))
    assertEquals(Set("nj" -> 76, "sh" -> 22), preview.getJSONArray("data").asScala
      .map { case row: JSONObject => row.getString("city") -> row.getIntValue("sumage") }.toSet)

    // writeChartData: value field as the row key, label field as a column of family info, in HBase
    createTable("LAB_CHART", "info")
    assertNull(step("writeChartData", s"""{$common,"ds":"3","outputtable":"lab_chart","valuefield":"city","labelfield":"sumage"}"""))
    assertEquals("76", Bytes.toString(cell("LAB_CHART", "nj", "info", "sumage")))

    // A failing step rethrows the remote error, and its message names the missing table.
    val failure = try {
      step("readData", read(session, "9", "no_such_table")); null
    } catch {
      case e: Exception => e
    }
    assertTrue(failure.getMessage, failure.getMessage.contains("no_such_table"))

    assertNull(step("endLivy", s"""{$common}"""))
    try {
      // After endLivy the session is gone, so a further step fails with "not found".
      step("dataPreviewWithCount", s"""{$common,"pstep":"3","rowNumber":"10"}""")
      fail("the session was deleted")
    } catch {
      case e: Exception => assertTrue(e.getMessage, e.getMessage.contains("not found"))
    }
  }

  @Test(timeout = 300000)
  def mainDemoCopiesTheMySqlTableToHBase(): Unit = {
    execute("drop table if exists testhw")
    execute("create table testhw (rowguid varchar(36), countid int)")
    execute("insert into testhw values (?, ?)", Seq("g1", 10), Seq("g2", 20))
    createTable("TEST0114", "info")
    val settings = Map("livyUrl" -> livyUrl, "mysqlUrl" -> jdbcUrl, "mysqlUser" -> user, "mysqlPassword" -> password)
    // The demo reads its settings from system properties, which are cleared afterwards even when
    // it throws.
    settings.foreach { case (k, v) => System.setProperty(k, v) }
    try Main.main(Array()) finally settings.keys.foreach(System.clearProperty)
    assertEquals("10", Bytes.toString(cell("TEST0114", "g1", "info", "countid")))
    assertEquals("20", Bytes.toString(cell("TEST0114", "g2", "info", "countid")))
  }
}

object LabApiIT {
  private var server: Process = _
  private var livyUrl: String = _

  @BeforeClass
  def startStandIn(): Unit = {
    // Binding port 0 and closing the socket picks a free port for the server to take.
    val port = { val socket = new ServerSocket(0); try socket.getLocalPort finally socket.close() }
    server = LivyServerProcess.start(port, Files.createTempDirectory("livy-standin").toFile)
    livyUrl = "http://127.0.0.1:" + port
  }

  @AfterClass
  def stopStandIn(): Unit = if (server != null) server.destroy()
}
