/*
 * Tests MyJob's table operators on small frames put into the cache, reading each result back by
 * step name. Several tests also cover the SQL chain. Once text is cached under <step>_sql,
 * operators on that step also build chained SQL. dataPreviewWithCount then returns that SQL as a
 * sql field, and parse feeds it to Spark's parser to prove it is well formed. Null or empty inputs
 * produce message strings instead of exceptions, and those messages are asserted as well.
 */
package com.quaralia.bigdata

import java.text.SimpleDateFormat
import java.util.Date

import com.quaralia.bigdata.LabTestSupport._
import com.quaralia.core.utils.date.EpointDateUtil
import org.junit.Assert._
import org.junit.Test

/** Table operations and inspection of MyJob on frames the tests make. */
class TableOperationsTest {
  /**
   * Importing implicits needs a stable identifier, so the lazy session is bound to a val.
   */
  private val s = spark
  import s.implicits._

  /**
   * Four rows, the last two identical (3, cat, 45), which the deduplication, set and grouping
   * tests rely on.
   */
  private def people(step: String): Unit =
    put(step, Seq((1, "ann", 31), (2, "bob", 18), (3, "cat", 45), (3, "cat", 45)).toDF("id", "name", "age"))

  @Test
  def renameFieldAndColumnFilter(): Unit = {
    people("rf")
    // Field lists are semicolon separated and paired by position, so name becomes n and age
    // becomes a, and the column order stays id, n, a.
    run("renameField", "step" -> "rf1", "tableName" -> "rf", "field" -> "name;age", "refield" -> "n;a", "whereFilter" -> "")
    assertEquals(List("id", "n", "a"), frame("rf1").columns.toList)
    assertEquals("步骤[none]的数据集为null", run("renameField", "step" -> "x", "tableName" -> "none", "field" -> "a",
      "refield" -> "b", "whereFilter" -> ""))
    // The filter keeps the listed columns in the order given, name before id, not in source order.
    run("tableColumnFilter", "step" -> "rf2", "table1" -> "rf", "field1" -> "name;id")
    assertEquals(List("name", "id"), frame("rf2").columns.toList)
  }

  @Test
  def tableJoinPrefixesColumnsByStep(): Unit = {
    // The step names matter: the expected columns combine f for the first table or s for the
    // second with the part of the step name before the hyphen, giving fa_ and sb_.
    put("a-1", Seq((1, "ann"), (2, "bob")).toDF("id", "name"))
    put("b-1", Seq((1, 90), (3, 70)).toDF("id", "score"))
    run("tableJoin", "step" -> "j-1", "table1" -> "a-1", "table2" -> "b-1", "field1" -> "id", "field2" -> "id",
      "jointype" -> "left", "allfield1" -> "id,name", "allfield2" -> "id,score", "filtertype" -> "0")
    assertEquals(List("fa_id", "fa_name", "sb_id", "sb_score"), frame("j-1").columns.toList)
    // A left join keeps bob, with nulls on the unmatched score side.
    assertEquals(List("1,ann,1,90", "2,bob,null,null"), rows("j-1"))
  }

  @Test
  def tableUnionMessagesAndModes(): Unit = {
    val t = Seq((1, "a"), (2, "b")).toDF("id", "v")
    put("u1", t)
    put("u2", Seq((2, "b"), (3, "c")).toDF("id", "v"))
    // u0 has u1's schema but no rows, and unull caches a null frame.
    put("u0", t.filter("1=0"))
    put("unull", null)
    // Two null inputs, one null input, or one empty input each produce a message; in the last two
    // cases the usable input is taken alone, so ux ends up equal to u1.
    assertEquals("步骤[unull]和步骤[unull]的数据集为null", run("tableUnion", "step" -> "ux", "table1" -> "unull", "table2" -> "unull",
      "distinct" -> "false", "field1" -> "", "field2" -> ""))
    assertEquals("步骤[unull]的数据集为null，只使用步骤[u2]的数据集", run("tableUnion", "step" -> "ux", "table1" -> "unull",
      "table2" -> "u2", "distinct" -> "false", "field1" -> "", "field2" -> ""))
    assertEquals("步骤[u0]的数据集为0条，只使用步骤[u1]的数据集", run("tableUnion", "step" -> "ux", "table1" -> "u1",
      "table2" -> "u0", "distinct" -> "false", "field1" -> "", "field2" -> ""))
    assertEquals(List("1,a", "2,b"), rows("ux"))
    // Non-empty field lists select only id from each side, and without distinct the shared id 2
    // appears twice.
    run("tableUnion", "step" -> "uall", "table1" -> "u1", "table2" -> "u2", "distinct" -> "false", "field1" -> "id", "field2" -> "id")
    assertEquals(List("1", "2", "2", "3"), rows("uall"))
    // With distinct set and empty field lists all columns are united and the duplicate (2, b) is
    // dropped.
    run("tableUnion", "step" -> "udist", "table1" -> "u1", "table2" -> "u2", "distinct" -> "true", "field1" -> "", "field2" -> "")
    assertEquals(List("1,a", "2,b", "3,c"), rows("udist"))
  }

  @Test
  def setOperationsAndFilter(): Unit = {
    people("so")
    put("so2", Seq((2, "bob", 18), (9, "zed", 1)).toDF("id", "name", "age"))
    // Deduplicating on id and name keeps only those two columns, so cat appears once.
    run("tableDeduplication", "step" -> "dd", "inputds" -> "so", "field1" -> "id;name")
    assertEquals(List("1,ann", "2,bob", "3,cat"), rows("dd"))
    // Except and intersect compare whole rows: bob is removed or kept, and the duplicated cat row
    // appears only once in the result.
    run("tableExcept", "step" -> "ex", "table1" -> "so", "table2" -> "so2")
    assertEquals(List("1,ann,31", "3,cat,45"), rows("ex"))
    run("tableIntersect", "step" -> "in", "table1" -> "so", "table2" -> "so2")
    assertEquals(List("2,bob,18"), rows("in"))
    // A missing first input gives a message and no frame.
    assertEquals("步骤[nothing]的数据集为null，差集为null", run("tableExcept", "step" -> "ex2", "table1" -> "nothing", "table2" -> "so"))
    run("tableFilter", "step" -> "tf", "inputds" -> "so", "tableWhereFilter" -> "age > 20 and name <> 'cat'")
    assertEquals(List("1,ann,31"), rows("tf"))
  }

  @Test
  def dateOperations(): Unit = {
    val day = new SimpleDateFormat("yyyy-MM-dd")
    // Two time pairs 6.5 and 48 hours apart, and a d column holding today and ten days ago for the
    // date filter.
    put("dt", Seq(("2024-01-01 00:00:00", "2024-01-01 06:30:00", day.format(new Date())),
      ("2024-01-01 00:00:00", "2024-01-03 00:00:00", day.format(EpointDateUtil.addDay(new Date(), -10)))).toDF("t1", "t2", "d"))
    run("onetabletimediff", "step" -> "td-1", "inputds" -> "dt", "datefield1" -> "t1", "datefield2" -> "t2",
      "resultunit" -> "小时", "startendscope" -> "秒")
    // The difference lands in ptd_diff_time as a double in the requested unit.
    assertEquals(List(6.5, 48.0), frame("td-1").select("ptd_diff_time").as[Double].collect().toList.sorted)
    // Keeping rows up to 3 days back at day precision leaves only today's row.
    run("datesubFilter", "step" -> "ds", "inputds" -> "dt", "datefield" -> "d", "beforetype" -> "天", "beforevalue" -> "3",
      "accurate" -> "天")
    assertEquals(1, frame("ds").count())
    // The current time is added as fct_currentdate in the given pattern, here just the year.
    run("addcolumncurrenttime", "step" -> "ct-1", "inputds" -> "dt", "dateformat" -> "yyyy")
    assertEquals(new SimpleDateFormat("yyyy").format(new Date()), frame("ct-1").select("fct_currentdate").as[String].first())
  }

  @Test
  def fieldSortAddColumnAndGroup(): Unit = {
    people("fs")
    // sorttype 0 sorts age descending, giving 45, 45, 31, 18 and so ids 3, 3, 1, 2.
    run("fieldSort", "step" -> "fs1", "inputds" -> "fs", "sortfield" -> "age,id", "sorttype" -> "0,1")
    assertEquals(List(3, 3, 1, 2), frame("fs1").select("id").as[Int].collect().toList)
    run("tableAddColumn", "step" -> "ac", "inputds" -> "fs", "addcolumns" -> """[{"field":"src","converttype":"fixed","value":"db"}]""")
    assertEquals(List("db"), frame("ac").select("src").distinct().as[String].collect().toList)
    // Grouped by name: cat's ages sum to 45 + 45 = 90, and concatenating its two ids of 3 yields a
    // single 3.
    run("tableGroup", "step" -> "g", "inputds" -> "fs", "groupcol" -> "name", "aggregatecol" -> "age,id",
      "groupcoltype" -> "sum,concat")
    assertEquals(List("ann,31,1", "bob,18,2", "cat,90,3"), rows("g"))
    // blank sort fields keep the rows, also along an SQL chain
    cacheText("fs_sql", """{"sql":"select * from t"}""")
    // Blank sort settings keep all 4 rows, and the chained SQL built for fs2 must still parse.
    run("fieldSort", "step" -> "fs2", "inputds" -> "fs", "sortfield" -> "", "sorttype" -> "")
    assertEquals(4, frame("fs2").count())
    parse(sqlOf("fs2"))
  }

  @Test
  def collisions(): Unit = {
    // Both tables share place p1; times are 10:00 against 10:30 and 13:00, and points are (0,0)
    // and (5,5) against (3,4) and (9,9).
    put("sa-1", Seq((1, "p1", "2024-01-01 10:00:00", 0.0, 0.0), (2, "p2", "2024-01-01 10:00:00", 5.0, 5.0))
      .toDF("id", "place", "t", "x", "y"))
    put("sb-1", Seq((7, "p1", "2024-01-01 10:30:00", 3.0, 4.0), (8, "p1", "2024-01-01 13:00:00", 9.0, 9.0))
      .toDF("id", "place", "t", "x", "y"))
    // A one-hour window before and after, with equal places: only rows 1 and 7 match, since 13:00
    // is three hours off and p2 has no partner.
    run("tableSpaceCollision", "step" -> "sc", "table1" -> "sa-1", "table2" -> "sb-1", "field1" -> "t", "field2" -> "t",
      "field3" -> "", "field4" -> "", "field5" -> "place", "field6" -> "place", "otherfilter" -> "等于",
      "istimecollision" -> "true", "timecollisiontype" -> "时间点前后", "beforetime" -> "1", "aftertime" -> "1",
      "beforetimetype" -> "小时", "aftertimetype" -> "小时", "isspacecollision" -> "false", "spacecollisiontype" -> "",
      "allfield1" -> "id", "allfield2" -> "id")
    assertEquals(List("1,7"), frame("sc").select("fsa_id", "ssb_id").collect().map(_.mkString(",")).toList)
    // With range 5 on x;y, (3,4) lies 5 from (0,0) and about 2.83 from (5,5), so both pair with 7;
    // (9,9) is over 5.6 away from each, matching a Euclidean bound.
    run("tableKjCollision", "step" -> "kc", "table1" -> "sa-1", "table2" -> "sb-1", "field1" -> "", "field2" -> "",
      "field3" -> "x;y", "field4" -> "x;y", "field5" -> "", "field6" -> "", "otherfilter" -> "",
      "istimecollision" -> "false", "timecollisiontype" -> "", "beforetime" -> "", "aftertime" -> "",
      "beforetimetype" -> "", "aftertimetype" -> "", "isspacecollision" -> "true", "spacecollisiontype" -> "坐标范围",
      "rangevalue" -> "5", "allfield1" -> "id", "allfield2" -> "id")
    assertEquals(List("1,7", "2,7"),
      frame("kc").select("fsa_id", "ssb_id").collect().map(_.mkString(",")).toList.sorted)
    // along SQL chains of both inputs, the latitude/longitude range gives SQL that parses
    put("la-1", frame("sa-1"))
    put("lb-1", frame("sb-1"))
    cacheText("la-1_sql", """{"sql":"select * from a1"}""")
    cacheText("lb-1_sql", """{"sql":"select * from b1"}""")
    // For the latitude/longitude range only the chained SQL is checked, by parsing it; the rows
    // are not.
    run("tableKjCollision", "step" -> "lc", "table1" -> "la-1", "table2" -> "lb-1", "field1" -> "", "field2" -> "",
      "field3" -> "x;y", "field4" -> "x;y", "field5" -> "", "field6" -> "", "otherfilter" -> "",
      "istimecollision" -> "false", "timecollisiontype" -> "", "beforetime" -> "", "aftertime" -> "",
      "beforetimetype" -> "", "aftertimetype" -> "", "isspacecollision" -> "true", "spacecollisiontype" -> "经纬度范围",
      "rangevalue" -> "1000", "allfield1" -> "id", "allfield2" -> "id")
    parse(sqlOf("lc"))
  }

  @Test
  def emptyFillRandomSampleSkipAndJson(): Unit = {
    // Option values make a nullable column, so row 2 holds null.
    put("ef", Seq((1, Some("a")), (2, None)).toDF("id", "v"))
    run("emptyFill", "step" -> "ef1", "inputds" -> "ef", "emptyfilljson" -> """[{"columnid":"v","replacevalue":"-"}]""")
    assertEquals(List("1,a", "2,-"), rows("ef1"))
    // The listed columns are filled with random doubles in [0, 1): v is overwritten and r is
    // added.
    run("generateRandomValue", "step" -> "rv", "inputds" -> "ef", "randomcolumnsjson" -> """[{"columnid":"v"},{"columnid":"r"}]""")
    val random = frame("rv").select("v", "r").as[(Double, Double)].collect()
    assertTrue(random.forall { case (v, r) => v >= 0 && v < 1 && r >= 0 && r < 1 })
    people("sp")
    // sampletype 0 takes a fixed count of 2 rows; sampletype 1 takes a percentage, and 100 keeps
    // all 4.
    run("dataSample", "step" -> "sp1", "inputds" -> "sp", "sampletype" -> "0", "samplevalue" -> "2")
    assertEquals(2, frame("sp1").count())
    run("dataSample", "step" -> "sp2", "inputds" -> "sp", "sampletype" -> "1", "samplevalue" -> "100")
    assertEquals(4, frame("sp2").count())
    // skipStep returns null, passes every row on to sk, and stores an empty frame with the same
    // columns under sk-error.
    assertNull(run("skipStep", "step" -> "sk", "inputds" -> "sp", "jsonstr" -> """{"isError":"1"}"""))
    assertEquals(4, frame("sk").count())
    assertEquals(0, frame("sk-error").count())
    assertEquals(List("id", "name", "age"), frame("sk-error").columns.toList)
    run("readFromJson", "step" -> "js", "jsonstr" -> """[{"a":1,"b":"x"},{"a":2,"b":"y"}]""")
    assertEquals(List("1,x", "2,y"), rows("js"))
    // along an SQL chain the SQL fills the same values
    frame("ef").createOrReplaceTempView("ef_view")
    cacheText("ef_sql", """{"sql":"select * from ef_view"}""")
    run("emptyFill", "step" -> "ef2", "inputds" -> "ef", "emptyfilljson" -> """[{"columnid":"v","replacevalue":"-"}]""",
      "allcolumns" -> "id,v")
    assertEquals(rows("ef2"), s.sql(sqlOf("ef2")).collect().map(_.mkString(",")).toList.sorted)
  }

  @Test
  def numericalConversionTypes(): Unit = {
    // One string row with a column per conversion; allcolumns names them all, ending in a comma.
    put("nc", Seq(("7", " a b ", "2024-01-05", "A", "abcdef", "12")).toDF("n", "s", "d", "c", "w", "m"))
    // Each call overwrites nc1, so every assertion reads only its own conversion.
    def convert(json: String): org.apache.spark.sql.Row = {
      run("numericalConversion", "step" -> "nc1", "inputds" -> "nc", "numericalconversionjson" -> json, "allcolumns" -> "n,s,d,c,w,m,")
      frame("nc1").first()
    }
    // isreplacecolumn true writes the result to the new column out; false replaces the source
    // column itself, as inPlace checks below.
    def added(json: String): Any = convert(s"""{"isreplacecolumn":"true","newcolumnid":"out",$json}""").getAs[Any]("out")
    assertEquals("7", added(""""columnid":"n","converttype":0"""))
    // targettype 0, 1 and 2 yield a double, an int and a long.
    assertEquals(7.0, added(""""columnid":"n","converttype":1,"targettype":0"""))
    assertEquals(7, added(""""columnid":"n","converttype":1,"targettype":1"""))
    assertEquals(7L, added(""""columnid":"n","converttype":1,"targettype":2"""))
    assertEquals(java.sql.Timestamp.valueOf("2024-01-05 00:00:00"),
      added(""""columnid":"d","converttype":2,"dateformat":"yyyy-MM-dd""""))
    // Type 5 removes every space, while type 6 swaps a substring and leaves the other spaces
    // alone.
    assertEquals("ab", added(""""columnid":"s","converttype":5"""))
    assertEquals(" a-b ", added(""""columnid":"s","converttype":6,"replacestrold":" b","replacestrnew":"-b""""))
    assertEquals("Alpha", added(""""columnid":"c","converttype":8,"codeitemname":{"A":"Alpha"},"nonmatchdefault":"?""""))
    // Positions are 1-based and inclusive: 2 to 4 of abcdef gives bcd, and a start of 0 acts like
    // 1, giving abc for 0 to 3.
    assertEquals("bcd", added(""""columnid":"w","converttype":9,"startindex":2,"endindex":4"""))
    assertEquals("abc", added(""""columnid":"w","converttype":9,"startindex":0,"endindex":3"""))
    assertEquals("<abcdef>", added(""""columnid":"w","converttype":10,"prefix":"<","suffix":">""""))
    // 12 lies outside the interval 1 to 10, and the result is -.
    assertEquals("-", added(""""columnid":"m","converttype":11,"startinterval":"1","endinterval":"10""""))
    // 12 divided by 5 gives the long 2, so the division truncates.
    assertEquals(2L, added(""""columnid":"m","converttype":12,"divisor":"5""""))
    // in place: the converted column replaces the original
    val inPlace = convert("""{"isreplacecolumn":"false","columnid":"n","converttype":1,"targettype":1}""")
    assertEquals(7, inPlace.getAs[Int]("n"))
    // Type 4 turns a timestamp back into text, so the input here is a timestamp column.
    put("nc", Seq(java.sql.Timestamp.valueOf("2024-01-05 10:00:00")).toDF("d"))
    assertEquals("2024/01/05", added(""""columnid":"d","converttype":4,"dateformat":"yyyy/MM/dd""""))
    // along an SQL chain the casts to double and to long give SQL that parses
    cacheText("nc_sql", """{"sql":"select * from t"}""")
    // Targets 0 and 2 with two decimals on a timestamp column; only the parse of the chained SQL
    // is checked.
    for (target <- Seq(0, 2)) {
      added(s""""columnid":"d","converttype":1,"targettype":$target,"decimalstr":"2"""")
      parse(sqlOf("nc1"))
    }
  }

  @Test
  def inspection(): Unit = {
    people("ins")
    // Counts come back as JSON text; a missing step counts as 0.
    assertEquals("[{\"数量\":\"4\"}]", run("tableCount", "pstep" -> "ins"))
    assertEquals("[{\"数量\":\"0\"}]", run("tableCount", "pstep" -> "nothing"))
    assertEquals("""[{"id":1,"name":"ann","age":31}]""", run("dataPreview", "pstep" -> "ins", "rowNumber" -> "1"))
    assertEquals("数据集中不包含[nothing]步骤的数据集", run("dataPreview", "pstep" -> "nothing", "rowNumber" -> "1"))
    assertEquals("""{"count":"4","data":[{"id":1,"name":"ann","age":31}]}""",
      run("dataPreviewWithCount", "pstep" -> "ins", "rowNumber" -> "1"))
    // once a step has an SQL chain, the preview returns the chained SQL unless forcespark is set
    cacheText("ins_sql", """{"sql":"select * from t"}""")
    run("tableFilter", "step" -> "ins2", "inputds" -> "ins", "tableWhereFilter" -> "age > 20")
    // The chain wraps the parent SQL as subquery a and appends the filter after where 1=1.
    assertEquals("""{"sql":" select a.*  from (select * from t) a where 1=1 and age > 20"}""",
      run("dataPreviewWithCount", "pstep" -> "ins2", "rowNumber" -> "1"))
    // forcespark runs the preview on Spark, giving count 3 for the ages 31, 45 and 45.
    assertTrue(run("dataPreviewWithCount", "pstep" -> "ins2", "rowNumber" -> "1", "forcespark" -> "true").startsWith("{\"count\":\"3\""))
    // getAccuracy returns the text cached under <step>_accuracy.
    cacheText("ins_accuracy", "0.75")
    assertEquals("[{\"准确率\":\"0.75\"}]", run("getAccuracy", "pstep" -> "ins"))
  }

  /**
   * Reads the sql field of the preview, which is present only once the step has a chain.
   */
  private def sqlOf(step: String): String =
    com.alibaba.fastjson.JSON.parseObject(run("dataPreviewWithCount", "pstep" -> step, "rowNumber" -> "1")).getString("sql")

  /**
   * Only parses, without analysis, so unknown tables such as t do not fail; the check covers
   * syntax alone.
   */
  private def parse(sql: String): Unit = s.sessionState.sqlParser.parsePlan(sql)

  /**
   * Stores plain text in the cache, the form the _sql and _accuracy keys take.
   */
  private def cacheText(key: String, value: String): Unit = com.quaralia.util.RDDCache.getInstance().setValue(key, value)
}
