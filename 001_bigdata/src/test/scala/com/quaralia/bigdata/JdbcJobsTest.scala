/*
 * Runs the JDBC steps against a MariaDB database through LabTestSupport's execute, query and
 * jdbcParam. The steps cover reading with renames, filters, code items and partitions; custom SQL;
 * filtering and error sorting; writing with a history date; and counting recent logins. Each test
 * builds its own person table, so tests do not share rows.
 */
package com.quaralia.bigdata

import java.text.SimpleDateFormat
import java.util.Date

import com.quaralia.bigdata.LabTestSupport._
import com.quaralia.bigdata.operators.DataSparkSQL
import com.quaralia.util.RDDCache
import com.quaralia.core.utils.date.EpointDateUtil
import org.junit.Assert._
import org.junit.Test

class JdbcJobsTest {

  /**
   * Recreates the table with five people, of whom bob and cat have a null city.
   */
  private def person(table: String): Unit = {
    execute(s"drop table if exists $table")
    execute(s"create table $table (id int, name varchar(20), age int, city varchar(20))")
    execute(s"insert into $table values (?, ?, ?, ?)",
      Seq(1, "ann", 31, "nj"), Seq(2, "bob", 18, null), Seq(3, "cat", 45, null), Seq(4, "dan", 22, "sh"), Seq(5, "eve", 60, "bj"))
  }

  @Test
  def readDataRenamesFiltersAndFillsCodeItems(): Unit = {
    person("rd_person")
    // refield "pid;;town" renames id and city and keeps name. The age filter drops bob.
    assertEquals("", run("readData", "step" -> "rd1", "jdbcUrl" -> jdbcParam, "tableName" -> "rd_person",
      "field" -> "id;name;city", "refield" -> "pid;;town", "whereFilter" -> "where age > 20",
      "codeitem" -> """[{"columnid":"town"}]""", "partitionColumn" -> "", "partitionRowNum" -> ""))
    val df = frame("rd1")
    // The code-item column comes first, and its null for cat is filled with a single space.
    assertEquals(List("town", "pid", "name"), df.columns.toList)
    assertEquals(List("nj,1,ann", " ,3,cat", "sh,4,dan", "bj,5,eve"),
      df.orderBy("pid").collect().map(_.mkString(",")).toList)
  }

  @Test
  def readDataSplitsByPartitionColumn(): Unit = {
    person("rd_part")
    // An empty field list reads all columns. Partitioning on id puts 2 rows in each partition.
    run("readData", "step" -> "rd2", "jdbcUrl" -> jdbcParam, "tableName" -> "rd_part", "field" -> "",
      "refield" -> "", "whereFilter" -> "", "partitionColumn" -> "id", "partitionRowNum" -> "2")
    val df = frame("rd2")
    // ids 1..5 by 2 rows a partition: (5 - 1) / 2 + 1 partitions
    assertEquals(3, df.rdd.getNumPartitions)
    assertEquals(5, df.count())
    execute("drop table if exists rd_empty")
    execute("create table rd_empty (id int)")
    // Called directly on an empty table, it returns null and stores an empty frame under rd3.
    assertNull(new DataSparkSQL().input4JDBCByPartitions(spark, RDDCache.getInstance(), "rd3", jdbcUrl, user, password,
      "rd_empty", "id", 2))
    assertEquals(0, frame("rd3").count())
  }

  @Test
  def likeConditionsFilterRowsReadFromMariaDB(): Unit = {
    person("lk_person")
    run("readData", "step" -> "lk1", "jdbcUrl" -> jdbcParam, "tableName" -> "lk_person", "field" -> "",
      "refield" -> "", "whereFilter" -> "", "partitionColumn" -> "", "partitionRowNum" -> "")
    run("tableFilter", "step" -> "lk2", "inputds" -> "lk1", "tableWhereFilter" -> "name like '%a%'")
    assertEquals(List("1,ann,31,nj", "3,cat,45,null", "4,dan,22,sh"), rows("lk2"))
    // Here conditions is a JSON array rather than a string. The name containing e (eve) goes to
    // lk3-error.
    assertNull(run("errorDataSort", "step" -> "lk3", "inputds" -> "lk1",
      "jsonstr" -> """{"type":"1","conditions":[{"field":"name","constraintFunction":"包含","constraintValue":"e"}]}"""))
    assertEquals(List("1,ann,31,nj", "2,bob,18,null", "3,cat,45,null", "4,dan,22,sh"), rows("lk3"))
    assertEquals(List("5,eve,60,bj"), rows("lk3-error"))
  }

  @Test
  def customSQLReadsTheQueryResult(): Unit = {
    person("cs_person")
    run("customSQL", "step" -> "cs1", "jdbcUrl" -> jdbcParam,
      "customsqlstr" -> "select city, count(*) n from cs_person where city is not null group by city")
    assertEquals(List("bj,1", "nj,1", "sh,1"), frame("cs1").orderBy("city").collect().map(_.mkString(",")).toList)
  }

  @Test
  def writeDataOverwritesWithoutHistoryDateAndAppendsWithIt(): Unit = {
    person("wd_src")
    execute("drop table if exists wd_out")
    execute("create table wd_out (x int)")
    run("readData", "step" -> "wd1", "jdbcUrl" -> jdbcParam, "tableName" -> "wd_src", "field" -> "",
      "refield" -> "", "whereFilter" -> "where age < 30", "partitionColumn" -> "", "partitionRowNum" -> "")
    // fieldmap renames name to pname and age to page. Since wd_out only had x, the first write
    // must replace its layout.
    val params = Seq("inputds" -> "wd1", "outputds" -> jdbcParam, "outputtable" -> "wd_out",
      "fieldmap" -> """[{"inputid":"name","targetid":"pname"},{"inputid":"age","targetid":"page"}]""",
      "writecurrentdate" -> "2026-12-15")
    assertEquals("", run("writeData", params: _*))
    assertEquals(List(List("bob", "18", "2026-12-15"), List("dan", "22", "2026-12-15")),
      query("select pname, page, historydate from wd_out order by pname"))
    // The second write appends the same 2 rows, giving 4.
    run("writeData", params: _*)
    assertEquals(List(List("4")), query("select count(*) from wd_out"))
    // An input step with no dataset returns this message instead of throwing.
    assertEquals("步骤[nothing]的数据集为null", run("writeData", "inputds" -> "nothing", "outputds" -> jdbcParam,
      "outputtable" -> "wd_out", "fieldmap" -> "", "writecurrentdate" -> ""))
  }

  @Test
  def writeTempDataCustomWritesListedFields(): Unit = {
    person("wc_src")
    execute("drop table if exists wc_out")
    // The table has only name and age, yet the query sees the date as a third column.
    execute("create table wc_out (name varchar(20), age int)")
    run("readData", "step" -> "wc1", "jdbcUrl" -> jdbcParam, "tableName" -> "wc_src", "field" -> "",
      "refield" -> "", "whereFilter" -> "", "partitionColumn" -> "", "partitionRowNum" -> "")
    val params = Seq("ds" -> "wc1", "outputds" -> jdbcParam, "outputtable" -> "wc_out", "fields" -> "name;age",
      "writecurrentdate" -> "2026-12-15")
    run("writeTempData_Custom", params: _*)
    assertEquals(List("ann", "31", "2026-12-15"), query("select * from wc_out order by name").head)
    run("writeTempData_Custom", params: _*)
    // Two runs of 5 rows each make 10.
    assertEquals(List(List("10")), query("select count(*) from wc_out"))
  }

  @Test
  def lastinternetCountsRecentLoginsPerId(): Unit = {
    val day = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    def ago(n: Int) = day.format(EpointDateUtil.addDay(new Date(), -n))
    execute("drop table if exists li_login")
    execute("create table li_login (id_code varchar(20), login_at datetime)")
    // a logged in 0, 1 and 10 days ago, and b 20 and 2 days ago, so in the last 3 days a has 2 and
    // b has 1.
    execute("insert into li_login values (?, ?)", Seq("a", ago(0)), Seq("a", ago(1)), Seq("a", ago(10)),
      Seq("b", ago(20)), Seq("b", ago(2)))
    run("lastinternet", "step" -> "li1", "jdbcUrl" -> jdbcParam, "tableName" -> "li_login", "lastdaycount" -> "3")
    assertEquals(List("a,2", "b,1"), frame("li1").orderBy("id_code").collect().map(_.mkString(",")).toList)
  }
}
