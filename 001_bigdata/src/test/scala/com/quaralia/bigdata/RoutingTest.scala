/*
 * Exercises operators that MyJob reaches through its routers, plus compose, the HDFS text rewrite
 * and the reply for an unknown name. The string utilities read their options from a params JSON,
 * take the frame cached under pstep and write to step. The datasparksql_ operators read, write and
 * reshape frames, returning null on success or a text result such as a schema or a count. compose
 * runs several stages in one call through the proxy JobContext.
 */
package com.quaralia.bigdata

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import com.quaralia.bigdata.LabTestSupport._
import com.quaralia.bigdata.LivySparkLab.MyJob
import org.junit.Assert._
import org.junit.Test

/** Operators reached through the routers (string utilities, datasparksql_*), compose, and the rest of MyJob. */
class RoutingTest {
  /**
   * Importing implicits needs a stable identifier, so the lazy session is bound to a val.
   */
  private val s = spark
  import s.implicits._

  /**
   * Every utility here writes step ru from step rs and returns null on success; the first value of
   * one column is read back.
   */
  private def util(method: String, options: String, column: String): String = {
    assertNull(run(method, "step" -> "ru", "pstep" -> "rs", "params" -> options))
    frame("ru").select(column).as[String].first()
  }

  @Test
  def stringUtilities(): Unit = {
    put("rs", Seq(("42", "abcdef", "a,b,c,d", "x")).toDF("n", "w", "l", "m"))
    // pad with index 1 inserts fill characters after the first character until the length is 5: 4
    // + 000 + 2 gives 40002; lpad and rpad fill at the start and end.
    assertEquals("40002", util("pad", """{"field":"n","index":1,"length":5,"char":"0"}""", "n"))
    assertEquals("00042", util("lpad", """{"field":"n","length":5,"char":"0"}""", "n"))
    assertEquals("42000", util("rpad", """{"field":"n","length":5,"char":"0"}""", "n"))
    assertEquals("<abcdef>", util("append", """{"field":"w","prefix":"<","suffix":">"}""", "w"))
    assertEquals("ab[X]cdef", util("insert", """{"field":"w","index":2,"substring":"X","prefix":"[","suffix":"]"}""", "w"))
    assertEquals("axbcdef", util("combine", """{"f1":"w","f2":"m","index":1}""", "w"))
    // remove from 1 to 3 drops b, c and d, so both ends count, while substring from 2 to 4 keeps
    // only c and d, end excluded.
    assertEquals("aef", util("remove", """{"field":"w","start":1,"end":3}""", "w"))
    assertEquals("cd", util("substring", """{"field":"w","start":2,"end":4}""", "w"))
    // With all set to 1, splitting a,b,c,d into three targets puts the rest into the last one: p
    // is a, q is b, r is c,d.
    assertEquals("b", util("splitcolumns", """{"field":"l","separator":",","target":"p,q,r","all":"1"}""", "q"))
    assertEquals("c,d", frame("ru").select("r").as[String].first())
    assertEquals("Y", util("matching", """{"f1":"m","f2":"m","target":"same","yes":"Y","no":"N"}""", "same"))
    assertEquals("42-x", util("concat", """{"separator":"-","target":"all","fields":"n,m"}""", "all"))
    // A missing pstep is reported as a message string rather than thrown.
    assertEquals("步骤[none]的数据集为null", run("pad", "step" -> "ru", "pstep" -> "none", "params" -> "{}"))
    // a null value is left alone, and a null second field inserts nothing
    put("rs", Seq(("42", null: String)).toDF("n", "w"))
    assertNull(util("pad", """{"field":"w","index":1,"length":5,"char":"0"}""", "w"))
    assertNull(util("append", """{"field":"w","prefix":"<","suffix":">"}""", "w"))
    assertEquals("42", util("combine", """{"f1":"n","f2":"w","index":1}""", "n"))
  }

  @Test
  def dataSparkSql(): Unit = {
    // One three-row JSON frame is written as JSON, Parquet and CSV into a temporary directory,
    // each copy is read back and compared, and the Parquet copy then feeds the reshaping
    // operators.
    val dir = Files.createTempDirectory("datasparksql").toFile
    def sql(method: String, params: (String, String)*): String = run("datasparksql_" + method, params: _*)
    assertNull(sql("input4Jsonstr", "step" -> "j", "json" -> """[{"a":1,"b":"x"},{"a":2,"b":"y"},{"a":3,"b":"z"}]"""))
    assertNull(sql("output2Json", "pstep" -> "j", "path" -> new File(dir, "json").getPath))
    assertNull(sql("output2Parquet", "pstep" -> "j", "path" -> new File(dir, "parquet").getPath))
    assertNull(sql("output", "pstep" -> "j", "params" ->
      s"""{"format":"csv","options":{"path":"${new File(dir, "csv").getPath}","header":"true"},"mode":"overwrite"}"""))
    assertNull(sql("input4Json", "step" -> "j2", "path" -> new File(dir, "json").getPath))
    assertNull(sql("input4Parquet", "step" -> "p2", "path" -> new File(dir, "parquet").getPath))
    assertNull(sql("input", "step" -> "c2", "params" ->
      s"""{"format":"csv","options":{"path":"${new File(dir, "csv").getPath}","header":"true"}}"""))
    assertEquals(List("1,x", "2,y", "3,z"), rows("j2"))
    assertEquals(List("1,x", "2,y", "3,z"), rows("p2"))
    assertEquals(List("1,x", "2,y", "3,z"), rows("c2"))

    assertEquals("a,b", sql("schema", "pstep" -> "p2"))
    assertEquals("3", sql("count", "pstep" -> "p2"))
    // A step that is not cached counts as 0 instead of failing.
    assertEquals("0", sql("count", "pstep" -> "none"))
    assertNull(sql("select", "step" -> "s1", "pstep" -> "p2", "fields" -> """["b"]"""))
    assertEquals(List("x", "y", "z"), rows("s1"))
    assertNull(sql("selectExpr", "step" -> "s2", "pstep" -> "p2", "expression" -> """["a * 10 as t"]"""))
    assertEquals(List("10", "20", "30"), rows("s2"))
    assertNull(sql("renamed", "step" -> "s3", "pstep" -> "p2", "renames" -> """[{"column":"b","newcolumn":"c"}]"""))
    assertEquals("a,c", sql("schema", "pstep" -> "s3"))
    assertNull(sql("drop", "step" -> "s4", "pstep" -> "p2", "columns" -> """["a"]"""))
    assertEquals("b", sql("schema", "pstep" -> "s4"))
    assertNull(sql("limit", "step" -> "s5", "pstep" -> "p2", "n" -> "2"))
    assertEquals("2", sql("count", "pstep" -> "s5"))
    assertNull(sql("persist", "step" -> "s6", "pstep" -> "p2", "storageLevel" -> "MEMORY_ONLY"))
    // persist stores the persisted frame under the new step, so its storage level reports memory
    // use.
    assertTrue(frame("s6").storageLevel.useMemory)
    assertEquals("""[{"a":1,"b":"x"}]""", sql("show", "pstep" -> "j", "rowNumbers" -> "1"))
    // Unknown datasparksql_ names get the same not-implemented reply as unknown operators.
    assertEquals("算子[datasparksql_nothing]尚未实现~~", sql("nothing"))
  }

  @Test
  def composeSharesTheCacheAndStopsAtAResult(): Unit = {
    // The stages share the cache: cp1 is read, cp2 keeps v > 1, and the first tableCount returns
    // cp2's count of 1; compose stops at that result, so cp1's count of 2 is never returned.
    val stages = """[{"method":"readFromJson","params":{"step":"cp1","jsonstr":"[{\"v\":1},{\"v\":2}]"}},
                   |{"method":"tableFilter","params":{"step":"cp2","inputds":"cp1","tableWhereFilter":"v > 1"}},
                   |{"method":"tableCount","params":{"pstep":"cp2"}},
                   |{"method":"tableCount","params":{"pstep":"cp1"}}]""".stripMargin
    val params = new java.util.HashMap[String, String]()
    params.put("stages", stages)
    // Goes through call with the proxy context, whose sparkSession is the only member that works,
    // instead of callSpark.
    assertEquals("[{\"数量\":\"1\"}]", new MyJob("compose", params).call(context))
    params.put("stages", "[]")
    // An empty stage list yields null.
    assertNull(new MyJob("compose", params).call(context))
  }

  @Test
  def hdfsFileAndUnknownOperator(): Unit = {
    val file = new File(Files.createTempDirectory("hdfs").toFile, "in.txt")
    // The file uses | between columns and # after rows; hdfsAnalyseHdfs rewrites it in place with
    // tabs and newlines and returns the empty string.
    Files.write(file.toPath, "a|b#c|d#".getBytes(StandardCharsets.UTF_8))
    assertEquals("", run("hdfsAnalyseHdfs", "path" -> file.getPath, "columnSeparator" -> "|", "rowSeparator" -> "#"))
    assertEquals("a\tb\nc\td\n", new String(Files.readAllBytes(file.toPath), StandardCharsets.UTF_8))
    assertEquals("算子[noSuchOperator]尚未实现~~", run("noSuchOperator"))
  }
}
