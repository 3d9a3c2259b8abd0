/*
 * Runs the cleansing steps on small DataFrames put into the shared cache, then checks the rows
 * each step stores under its own step id. The helpers run, put, rows and frame come from
 * LabTestSupport; run returns the step's result string, which holds the error text when a type is
 * invalid. Input ids are reused, so a later put replaces the earlier frame before the next step
 * reads it.
 */
package com.quaralia.bigdata

import com.quaralia.bigdata.LabTestSupport._
import com.quaralia.bigdata.operators.DataCleansing
import com.quaralia.util.RDDCache
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

/** The cleansing operators of MyJob (DataCleansing). */
class CleansingTest {
  /**
   * A stable value is needed to import the implicits that provide toDF and as[...].
   */
  private val s = spark
  import s.implicits._

  /**
   * Runs caseConversion from input into step and returns that step's rows as comma-joined strings.
   */
  private def convert(step: String, input: String, json: String): List[String] = {
    run("caseConversion", "step" -> step, "inputds" -> input, "jsonstr" -> json)
    rows(step)
  }

  @Test
  def caseConversionTypes(): Unit = {
    put("cc", Seq(("hello world", "一万零三", 120034L)).toDF("t", "cn", "n"))
    // Type 1 uppercases only the listed field t; cn and n keep their values.
    assertEquals(List("HELLO WORLD,一万零三,120034"), convert("cc1", "cc", """{"type":1,"fields":"t"}"""))
    // Mixed-case input, so lowercasing (type 2) changes it, while type 3 leaves "Hello World" as
    // it is.
    put("cc", Seq(("Hello World", "一万零三", 120034L)).toDF("t", "cn", "n"))
    assertEquals(List("hello world,一万零三,120034"), convert("cc2", "cc", """{"type":2,"fields":"t"}"""))
    assertEquals(List("Hello World,一万零三,120034"), convert("cc3", "cc", """{"type":3,"fields":"t"}"""))
    // Type 4 writes the number 120034 in column n as Chinese numerals. Type 5 turns the Chinese
    // numerals in cn back into the digits 10003.
    assertEquals(List("Hello World,一万零三,一十二万零三十四"), convert("cc4", "cc", """{"type":4,"fields":"n"}"""))
    assertEquals(List("Hello World,10003,120034"), convert("cc5", "cc", """{"type":5,"fields":"cn"}"""))
    put("cc", Seq(("x", "y", 1050000L)).toDF("t", "cn", "n"))
    // 1050000 checks a number whose lower digits are all zero.
    assertEquals(List("x,y,一百零五万"), convert("cc6", "cc", """{"type":4,"fields":"n"}"""))
    // An invalid type returns an error message instead of throwing.
    assertEquals("转换类型参数conversionType：[9]非有效值，请检查",
      run("caseConversion", "step" -> "cc9", "inputds" -> "cc", "jsonstr" -> """{"type":9,"fields":"t"}"""))
  }

  @Test
  def dateConversionParsesAndFormats(): Unit = {
    // The second row holds an unparseable string and a null timestamp. Both come out as null.
    put("dc", Seq(("2024/3/5", java.sql.Timestamp.valueOf("2024-03-05 07:08:09")), ("nonsense", null)).toDF("s", "t"))
    // Type 1 parses the string column and rewrites it with the pattern. Type 2, below, formats a
    // timestamp column.
    run("dateConversion", "step" -> "dc1", "inputds" -> "dc", "jsonstr" -> """{"field":"s","type":1,"format":"yyyy-MM-dd"}""")
    assertEquals(List("2024-03-05", null), frame("dc1").select("s").as[String].collect().toList)
    run("dateConversion", "step" -> "dc2", "inputds" -> "dc", "jsonstr" -> """{"field":"t","type":2,"format":"HH:mm"}""")
    assertEquals(List("07:08", null), frame("dc2").select("t").as[String].collect().toList)
  }

  @Test
  def errorDataRepairAndSort(): Unit = {
    // Row 2 has an empty name, row 3 a two-digit phone, and row 4 null name and phone.
    put("er", Seq((1, "ann", "13800000001"), (2, "", "13800000002"), (3, "bob", "12"), (4, null, null)).toDF("id", "name", "phone"))
    run("errorDataRepair", "step" -> "er1", "inputds" -> "er",
      "jsonstr" -> """{"type":"1","repairs":[{"name":"phone","fixedvalue":"0"}]}""")
    // Type 1 sets every phone to the fixed value, the null one included, so only one distinct
    // value remains.
    assertEquals(List("0"), frame("er1").select("phone").distinct().as[String].collect().toList)

    // Runs errorDataSort into step es. Returns the sorted ids of the rows kept under es and of the
    // rows stored under es-error.
    def sort(json: String, input: String = "er"): (List[Int], List[Int]) = {
      assertNull(run("errorDataSort", "step" -> "es", "inputds" -> input, "jsonstr" -> json))
      (frame("es").select("id").as[Int].collect().toList.sorted, frame("es-error").select("id").as[Int].collect().toList.sorted)
    }
    // a null name is no error of type 1: it stays with the ok rows
    assertEquals((List(1, 2, 4), List(3)),
      sort("""{"type":"1","conditions":"[{\"field\":\"name\",\"constraintFunction\":\"等于\",\"constraintValue\":\"bob\"}]"}"""))
    // Type 2 lists required fields: both the empty name and the null name go to the error rows.
    assertEquals((List(1, 3), List(2, 4)), sort("""{"type":"2","conditions":"[\"name\"]"}"""))
    // Type 3 tests each value against the regex. The two-digit phone and the null phone fail it.
    assertEquals((List(1, 2), List(3, 4)),
      sort("""{"type":"3","conditions":"[{\"field\":\"phone\",\"regular\":\"^1[0-9]{10}$\"}]"}"""))
    assertEquals("错误数据的条件方式参数conditionType：[7]非有效值，请检查",
      run("errorDataSort", "step" -> "es", "inputds" -> "er", "jsonstr" -> """{"type":"7","conditions":"[]"}"""))
  }

  @Test
  def stringCleansing(): Unit = {
    put("sc", Seq((" a b ", " x ", "banana")).toDF("a", "b", "c"))
    // Type 1 removes every space in fields a and b. Type 2 only trims the ends of the listed
    // field.
    run("removeSpaces", "step" -> "sc1", "inputds" -> "sc", "jsonstr" -> """{"type":1,"fields":"a;b"}""")
    assertEquals(List("ab,x,banana"), rows("sc1"))
    run("removeSpaces", "step" -> "sc2", "inputds" -> "sc", "jsonstr" -> """{"type":2,"fields":"a"}""")
    assertEquals(List("a b, x ,banana"), rows("sc2"))
    // Each text in changeFileds is replaced in turn: "banana" becomes "b__a" after "an", then
    // "___a" after "b".
    run("replace", "step" -> "sc3", "inputds" -> "sc", "jsonstr" ->
      """{"fields":"c","replacements":[{"changeFileds":["an","b"],"changeResult":"_"}]}""")
    assertEquals(List(" a b , x ,___a"), rows("sc3"))
    put("sn", Seq((1, null: String)).toDF("id", "c"))
    run("replace", "step" -> "sn1", "inputds" -> "sn", "jsonstr" ->
      """{"fields":"c","replacements":[{"changeFileds":["an"],"changeResult":"_"}]}""")
    // A null field stays null instead of failing the replacement.
    assertEquals(List("1,null"), rows("sn1"))
    // valueMap is called directly and returns null on success. The mapped value then replaces
    // "banana" in step sc5.
    assertNull(new DataCleansing().valueMap(spark, RDDCache.getInstance(), "sc5", "sc", """{"field":"c","codeitems":{"banana":"fruit"}}"""))
    assertEquals(List(" a b , x ,fruit"), rows("sc5"))
    // The result goes to the new column bb, and the source column b is dropped. " x " is trimmed
    // to "x", uppercased to "X", then left-padded with * to length 4, giving "***X".
    run("stringOperations", "step" -> "sc4", "inputds" -> "sc", "jsonstr" ->
      """{"inStreamField":"b","outStreamField":"bb","trimType":"both","lowerOrUpper":"upper","padding":"left","padChar":"*","padLength":4}""")
    assertEquals(List("a", "c", "bb"), frame("sc4").columns.toList)
    assertEquals("***X", frame("sc4").select("bb").as[String].first())
  }

  @Test
  def columnsAndStatusLog(): Unit = {
    put("co", Seq((1, "x", "y")).toDF("id", "p", "q"))
    // transStatusLog returns null and passes the rows through unchanged.
    assertNull(run("transStatusLog", "step" -> "co1", "inputds" -> "co"))
    assertEquals(List("1,x,y"), rows("co1"))
    // A UUID column holds 36-character strings, and a fixed column repeats the given value.
    run("AddColumn", "step" -> "co2", "inputds" -> "co",
      "addcolumns" -> """[{"field":"uid","converttype":"UUID"},{"field":"src","converttype":"fixed","value":"db"}]""")
    val added = frame("co2").select("uid", "src").as[(String, String)].first()
    assertEquals(36, added._1.length)
    assertEquals("db", added._2)
    // p and q are gathered into a JSON object column pq. RemoveCol drops the two source columns.
    run("CollapseColumn", "step" -> "co3", "inputds" -> "co", "newcolumn" -> "pq", "colColumns" -> "p,q", "RemoveCol" -> "true")
    assertEquals(List("id", "pq"), frame("co3").columns.toList)
    assertEquals(Map("p" -> "x", "q" -> "y"), com.alibaba.fastjson.JSON.parseObject(frame("co3").select("pq").as[String].first())
      .getInnerMap.asInstanceOf[java.util.Map[String, String]].asScala.toMap)
  }
}
