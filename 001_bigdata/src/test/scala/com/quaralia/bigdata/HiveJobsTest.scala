/*
 * Runs the Hive-backed steps against Spark's own catalog: writing a cached frame into a Hive
 * table, reading and querying through a jdbc:hive2 URL, counting recent logins, and repairing
 * values from a lookup table. Each test drops its tables first, so a rerun starts from nothing.
 */
package com.quaralia.bigdata

import java.text.SimpleDateFormat
import java.util.Date

import com.quaralia.bigdata.LabTestSupport._
import com.quaralia.core.utils.date.EpointDateUtil
import org.junit.Assert._
import org.junit.Test

/** Jobs on Spark's Hive support: writeTempData_hive and the jdbc:hive2 branches. */
class HiveJobsTest {
  private val s = spark
  import s.implicits._

  /**
   * The jdbc:hive2 URL passed as jdbcUrl to the reading steps.
   */
  private val hive2 = "jdbc:hive2://127.0.0.1:10000/default★hive★hive"

  @Test
  def writeTempDataHiveCreatesAppendsAndRecreates(): Unit = {
    s.sql("drop table if exists h_out")
    put("hw", Seq((1, "ann", 31), (2, "bob", 18), (3, "cat", 45)).toDF("id", "name", "age"))
    // Writes the listed fields of cached frame hw into h_out with a fixed writecurrentdate.
    def write(fields: String, mode: String): String = run("writeTempData_hive", "step" -> "hw1", "ds" -> "hw",
      "outputtable" -> "h_out", "fields" -> fields, "writeMode" -> mode, "writecurrentdate" -> "2026-12-15")
    // The first write creates the table with only the listed fields and reports the number of rows
    // saved.
    assertEquals("SaveTODataBase:3", write("name;age", "normal"))
    assertEquals(List("name", "age"), s.table("h_out").columns.toList)
    // Writing again adds the historydate column and still leaves 3 rows. The write after that
    // appends, giving 6.
    write("name;age", "normal")
    assertEquals(List("name", "age", "historydate"), s.table("h_out").columns.toList)
    assertEquals(3, s.table("h_out").count())
    write("name;age", "normal")
    assertEquals(6, s.table("h_out").count())
    assertEquals(List("2026-12-15"), s.table("h_out").select("historydate").distinct().as[String].collect().toList)
    // A different field list rebuilds the table, back to 3 rows.
    write("id;name;age", "normal")
    assertEquals(List("id", "name", "age", "historydate"), s.table("h_out").columns.toList)
    assertEquals(3, s.table("h_out").count())
    // overwrite replaces the table with just the id column.
    write("id", "overwrite")
    assertEquals(List("1", "2", "3"), s.table("h_out").as[String].collect().toList.sorted)
    // a one-column table: historydate is added without reading a second target column
    write("id", "normal")
    assertEquals(List("id", "historydate"), s.table("h_out").columns.toList)
  }

  @Test
  def readDataAndCustomSqlOnHiveLeaveTheirSql(): Unit = {
    s.sql("drop table if exists h_src")
    Seq((1, "ann", 31), (2, "bob", 18), (3, "cat", 45)).toDF("id", "name", "age").write.saveAsTable("h_src")
    // refield ";who" keeps the first name and renames the second. The where clause keeps ages over
    // 20.
    run("readData", "step" -> "hr", "jdbcUrl" -> hive2, "tableName" -> "h_src", "field" -> "id;name", "refield" -> ";who",
      "whereFilter" -> "where age > 20", "partitionColumn" -> "", "partitionRowNum" -> "")
    assertEquals(List("1,ann", "3,cat"), rows("hr"))
    // A preview of a Hive read returns the generated SQL rather than rows.
    assertEquals("""{"sql":"select id,name as who from h_src where age > 20"}""",
      run("dataPreviewWithCount", "pstep" -> "hr", "rowNumber" -> "10"))
    run("customSQL", "step" -> "hc", "jdbcUrl" -> hive2, "customsqlstr" -> "select max(age) m from h_src")
    assertEquals(List("45"), rows("hc"))
    assertEquals("""{"sql":"select max(age) m from h_src"}""", run("dataPreviewWithCount", "pstep" -> "hc", "rowNumber" -> "10"))
  }

  @Test
  def lastinternetCountsLoginsFromHive(): Unit = {
    val format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    // ago(n) is the moment n days before now, as a timestamp string.
    def ago(n: Int) = format.format(EpointDateUtil.addDay(new Date(), -n))
    s.sql("drop table if exists h_login")
    s.sql("create table h_login (id_code string, id_name string, login_at timestamp)")
    // a logged in 0, 1 and 9 days ago, and b 2 days ago.
    Seq(("a", "ann", ago(0)), ("a", "ann", ago(1)), ("a", "ann", ago(9)), ("b", "bob", ago(2)))
      .toDF("id_code", "id_name", "t").selectExpr("id_code", "id_name", "cast(t as timestamp)").write.insertInto("h_login")
    // lastdaycount 3 counts only logins of the last 3 days, so a has 2 and b has 1.
    run("lastinternet", "step" -> "hl", "jdbcUrl" -> hive2, "tableName" -> "h_login", "lastdaycount" -> "3")
    assertEquals(List("a,2", "b,1"), rows("hl"))
  }

  @Test
  def errorDataRepairReadsTheHiveTable(): Unit = {
    s.sql("drop table if exists h_dept")
    Seq(("d1", "Sales"), ("d2", "Ops")).toDF("code", "name").write.saveAsTable("h_dept")
    put("he", Seq((1, "d1", "wrong"), (2, "d2", "bad")).toDF("id", "dept_code", "dept_name"))
    // Type 2 looks up each dept_name in h_dept by matching dept_code to code, so wrong names are
    // replaced by the table's names.
    run("errorDataRepair", "step" -> "he1", "inputds" -> "he", "jsonstr" ->
      """{"type":"2","repairs":[{"url":"jdbc:hive2://127.0.0.1:10000/default","sTable":"he","tTable":"h_dept",
        |"sourceConField":"dept_code","targetConField":"code","targetField":"name","sourceField":"dept_name"}]}""".stripMargin)
    assertEquals(List("1,d1,Sales", "2,d2,Ops"), rows("he1"))
  }
}
