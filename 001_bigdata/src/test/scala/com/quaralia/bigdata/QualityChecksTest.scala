/*
 * Drives the DataQuality checks of MyJob through run. Each check reads the frame cached under
 * inputds (qc by default) and takes its settings from jsonstr. It stores the rows it flags as
 * errors under step q_<method>, which check reads back sorted. A successful check returns the
 * empty string. Reference and logic checks compare against a second cached frame; range, time and
 * standard checks test values against bounds, periods or a regex.
 */
package com.quaralia.bigdata

import java.text.SimpleDateFormat
import java.util.Date

import com.quaralia.bigdata.LabTestSupport._
import com.quaralia.core.utils.date.EpointDateUtil
import org.junit.Assert._
import org.junit.Test

/** The quality checks of MyJob (DataQuality): each leaves its error rows under the step. */
class QualityChecksTest {
  /**
   * Importing implicits needs a stable identifier, so the lazy session is bound to a val.
   */
  private val s = spark
  import s.implicits._

  /**
   * The empty result is asserted first, so a failing check shows its message instead of a
   * mismatched row list.
   */
  private def check(method: String, json: String, input: String = "qc"): List[String] = {
    assertEquals("", run(method, "step" -> ("q_" + method), "inputds" -> input, "jsonstr" -> json))
    rows("q_" + method)
  }

  @Test
  def referenceChecks(): Unit = {
    // Row 3 holds null and row 5 an empty string, so both kinds of missing code are covered; c9 is
    // the only code absent from qref.
    put("qc", Seq((1, "c1"), (2, "c9"), (3, null), (4, "c2"), (5, "")).toDF("id", "code"))
    put("qref", Seq(("c1", "x"), ("c2", "y"), ("c3", "z")).toDF("code2", "label"))
    // quoteCheck: codes missing from the referenced table, and empty codes (each row once)
    assertEquals(List("2,c9", "3,null", "5,"), check("quoteCheck", """{"compareds":"qref","checkField":"code","compareField":"code2"}"""))
    // fullCheck: rows on one side only
    assertEquals(List("3,null", "5,", "null,null", "2,c9").sorted,
      check("fullCheck", """{"compareds":"qref","checkField":"code","compareField":"code2"}"""))
  }

  @Test
  def logicAndRepeatChecks(): Unit = {
    // ann/30 occurs twice, so repeartCheck on name and age flags rows 1 and 3; bob's age differs
    // from qperson and cat has no partner there.
    put("qc", Seq((1, "ann", 30), (2, "bob", 40), (3, "ann", 30), (4, "cat", 50)).toDF("id", "name", "age"))
    put("qperson", Seq(("ann", 30), ("bob", 41)).toDF("pname", "page"))
    // logicCheck: a different value, or no related row at all (left join)
    assertEquals(List("2,bob,40", "4,cat,50"), check("logicCheck",
      """{"compareds":"qperson","checkField":"age","compareField":"page","relateField":"name","relateCompareField":"pname"}"""))
    assertEquals(List("1,ann,30", "3,ann,30"), check("repeartCheck", """{"checkFields":"name,age"}"""))
  }

  @Test
  def rangeChecks(): Unit = {
    // rangeType 0 is checked numerically (12 exceeds max 10), 1 against a value list (empty fails
    // notNull, C is not in A,B), and 2 as a time window (times outside January 2024 are flagged).
    put("qc", Seq((1, "A", "2024-01-05 00:00:00"), (2, "B", "2023-12-31 23:00:00"), (3, "", "2024-02-01 00:00:00"),
      (12, "C", "2024-01-20 00:00:00")).toDF("n", "e", "t"))
    assertEquals(List("12,C,2024-01-20 00:00:00"), check("rangeCheck", """{"checkFields":"n","rangeType":"0","min":1,"max":10}"""))
    assertEquals(List("12", "3"), check("rangeCheck",
      """{"checkFields":"e","rangeType":"1","validValues":"A,B","notNull":"true"}""").map(_.split(",")(0)))
    assertEquals(List("2", "3"), check("rangeCheck",
      """{"checkFields":"t","rangeType":"2","min":"2024-01-01 00:00:00","max":"2024-01-31 00:00:00"}""").map(_.split(",")(0)))
  }

  @Test
  def timeCheckKeepsTheCurrentPeriod(): Unit = {
    // today is midnight of the current date, made by formatting and reparsing with a date-only
    // pattern.
    val format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    val day = new SimpleDateFormat("yyyy-MM-dd")
    val today = day.parse(day.format(new Date()))
    def at(days: Int) = format.format(EpointDateUtil.addDay(today, days))
    // Rows from today, 3 days ago and 20 days ago. 70 is a multiple of 7, so a weekly period
    // starts exactly today and only row 1 lies inside it.
    put("qc", Seq((1, at(0)), (2, at(-3)), (3, at(-20))).toDF("id", "t"))
    // weekly periods from 70 days ago, no tolerance: the rows of the period now running, [today, today + 7 days), stay
    assertEquals(List("1"), check("timeCheck",
      s"""{"checkField":"t","timelyDate":"${day.format(EpointDateUtil.addDay(today, -70))}","timelyCycle":7,"timeMistakeNum":0}""")
      .map(_.split(",")(0)))
  }

  @Test
  def standardCheckNeedsARegexLiteral(): Unit = {
    // The regex accepts only lowercase letters: a1 fails it and the empty value fails notNull,
    // while abc passes.
    put("qc", Seq((1, "abc"), (2, "a1"), (3, "")).toDF("id", "code"))
    assertEquals(List("2,a1", "3,"), check("standardCheck", """{"checkFields":"code","regex":"'^[a-z]+$'","notNull":"true"}"""))
    // The regex has to arrive quoted as an SQL string literal; a bare word such as code must raise
    // IllegalArgumentException with the message shown.
    try {
      check("standardCheck", """{"checkFields":"code","regex":"code"}""")
      fail("a regex that is not a string literal is rejected")
    } catch {
      case e: IllegalArgumentException => assertEquals("regex must be a string literal: code", e.getMessage)
    }
  }
}
