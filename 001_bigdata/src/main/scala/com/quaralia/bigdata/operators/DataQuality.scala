/*
 * Runs data-quality checks over DataFrames held in a shared RDDCache. Each check loads its input
 * frame by key, reads its settings from a JSON string, builds the set of flagged rows, stores that
 * set under stepId and returns an empty string. Some checks join the input against a second cached
 * frame named by "compareds". Others build a Spark SQL filter string from the configured field
 * names. Any frame a check reads must already be in the cache before it runs.
 */
package com.quaralia.bigdata.operators

import java.util.Date

import com.alibaba.fastjson.JSON
import com.quaralia.util.RDDCache
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.catalyst.expressions.Literal
import org.apache.spark.sql.types.StringType
import java.text.SimpleDateFormat

import com.quaralia.core.utils.date.EpointDateUtil

class DataQuality {

    /**
      * [一粒一码校验器]
      */
    def quoteCheck(spark: SparkSession, mycache: RDDCache, stepId: String, inputds: String, jsonStr: String): String = {
        val df = mycache.getValue(inputds).asInstanceOf[DataFrame]
        val jsonObject = JSON.parseObject(jsonStr)
        val compareds = jsonObject.getString("compareds")
        val comparedf = mycache.getValue(compareds).asInstanceOf[DataFrame]
        val checkField = jsonObject.getString("checkField")
        val compareField = jsonObject.getString("compareField")

        // Rows of the reference frame whose key is null or empty. Whether any exist decides how
        // blank input keys are handled below.
        val nullvaluecomparedf = comparedf.filter(s"${quoteName(compareField)} is null or ${quoteName(compareField)} =''")

        var nullvaluedf: DataFrame = null
        var notnullvaluedf: DataFrame = null

        // With no blank keys in the reference frame, every blank input key is an error in its own
        // right. Otherwise the whole input goes into the join: a null key matches nothing and gets
        // flagged, and an empty key matches a reference '' and passes.
        if (nullvaluecomparedf.count() == 0) {
            nullvaluedf = df.filter(s"${quoteName(checkField)} is null or ${quoteName(checkField)} =''")
            notnullvaluedf = df.filter(s"${quoteName(checkField)} is not null and ${quoteName(checkField)} !=''")
        } else {
            notnullvaluedf = df
        }

        // The left join keeps every input row. Rows without a match get a null compareField and
        // are kept. Extra copies of a key in the reference frame only multiply matched rows, which
        // this filter then drops.
        var errorCheckDF = notnullvaluedf.join(comparedf, notnullvaluedf(checkField) === comparedf(compareField), "left").filter(s"${quoteName(compareField)} is null")

        // Selecting by name drops the reference columns and puts the input columns back in their
        // order. The positional union below depends on that.
        val columns = df.columns
        if (columns.length == 1) {
            errorCheckDF = errorCheckDF.select(columns(0))
        } else if (columns.length > 1) {
            errorCheckDF = errorCheckDF.select(columns(0), columns.drop(1): _*)
        }

        var errorDF: DataFrame = null
        if (nullvaluedf == null) {
            errorDF = errorCheckDF
        } else {
            errorDF = nullvaluedf.union(errorCheckDF)
        }
        mycache.setValue(stepId, errorDF)
        ""
    }

    /**
      * [全量校验器]
      */
    def fullCheck(spark: SparkSession, mycache: RDDCache, stepId: String, inputds: String, jsonStr: String): String = {
        val df = mycache.getValue(inputds).asInstanceOf[DataFrame]
        val jsonObject = JSON.parseObject(jsonStr)

        val compareds = jsonObject.getString("compareds")
        val comparedf = mycache.getValue(compareds).asInstanceOf[DataFrame]
        val checkField = jsonObject.getString("checkField")
        val compareField = jsonObject.getString("compareField")

        var nullvaluedf = df.filter(s"${quoteName(checkField)} is null or ${quoteName(checkField)} =''")
        val notnullvaluedf = df.filter(s"${quoteName(checkField)} is not null and ${quoteName(checkField)} !=''")
        val comparenullvaluedf = comparedf.filter(s"${quoteName(compareField)} is null or ${quoteName(compareField)} =''")

        // Blank keys are only reported when the counts differ. For example, 2 blank input rows
        // against 2 blank reference rows report nothing, while 2 against 3 report both input rows.
        if (nullvaluedf.count() == comparenullvaluedf.count()) {
            nullvaluedf = null
        }

        // The full join keeps unmatched rows from both sides. A null checkField here can only come
        // from a reference-only row, because blank input keys were filtered out. Such a row
        // appears as input columns that are all null.
        var errorCheckDF = notnullvaluedf.join(comparedf, notnullvaluedf(checkField) === comparedf(compareField), "full")
            .filter(s"${quoteName(checkField)} is null or ${quoteName(compareField)} is null")

        val columns = df.columns
        if (columns.length == 1) {
            errorCheckDF = errorCheckDF.select(columns(0))
        } else if (columns.length > 1) {
            errorCheckDF = errorCheckDF.select(columns(0), columns.drop(1): _*)
        }

        var errorDF: DataFrame = null
        if (nullvaluedf == null) {
            errorDF = errorCheckDF
        } else {
            errorDF = nullvaluedf.union(errorCheckDF)
        }

        mycache.setValue(stepId, errorDF)
        ""

    }

    /**
      * [逻辑校验器]
      */
    def logicCheck(spark: SparkSession, mycache: RDDCache, stepId: String, inputds: String, jsonStr: String): String = {
        val df = mycache.getValue(inputds).asInstanceOf[DataFrame]
        val jsonObject = JSON.parseObject(jsonStr)
        val compareds = jsonObject.getString("compareds")
        val comparedf = mycache.getValue(compareds).asInstanceOf[DataFrame]
        val checkField = jsonObject.getString("checkField")
        val compareField = jsonObject.getString("compareField")
        val relateField = jsonObject.getString("relateField")
        val relateCompareField = jsonObject.getString("relateCompareField")

        //关联主表
        val compareResult = df.join(comparedf, df(relateField) === comparedf(relateCompareField), "left")
        // The null-safe <=> flags rows where exactly one side is null as well as rows whose values
        // differ. An input row with no matching relate key is flagged unless its checkField is
        // also null. Columns are resolved through df so the output keeps only the input schema.
        mycache.setValue(stepId, compareResult.filter(!(df(checkField) <=> comparedf(compareField))).select(df.columns.map(df(_)): _*))
        ""
    }

    /**
      * [值域校验器]
      * 1、数值值域
      * 2、枚举值值域
      * 3、时间值域
      */
    def rangeCheck(spark: SparkSession, mycache: RDDCache, stepId: String, inputds: String, jsonStr: String): String = {
        var df = mycache.getValue(inputds).asInstanceOf[DataFrame]
        val jsonObject = JSON.parseObject(jsonStr)
        val checkFields = jsonObject.getString("checkFields").split(",").map(quoteName)
        val rangeType = jsonObject.getString("rangeType")
        val notNullParam = jsonObject.getString("notNull")

        var where = ""
        // The blank-value clause goes first, and each range clause is ORed after it. With fields a
        // and b, min 1, max 10 and notNull "true", the filter is: (`a` is null or `a`='' or `b` is
        // null or `b`='') or (`a`<1 or `a`>10) or (`b`<1 or `b`>10).
        if (notNullParam == "true" && checkFields.length > 0) {
            where = where + " ("
            for (i <- 0 until checkFields.length) {
                if (i > 0) {
                    where = where + " or "
                }
                where = where + s"${checkFields(i)} is null or ${checkFields(i)}=''"
            }
            where = where + ")"
        }

        if (rangeType == "0") {
            //数值
            val min = jsonObject.getInteger("min")
            val max = jsonObject.getInteger("max")

            for (i <- 0 until checkFields.length) {
                if (where.nonEmpty) {
                    where = where + " or "
                }
                where = where + s"(${checkFields(i)}<$min or ${checkFields(i)}>$max)"
            }
        } else if (rangeType == "1") {
            //枚举值
            val validValues = jsonObject.getString("validValues").split(",")

            for (i <- 0 until checkFields.length) {
                if (where.nonEmpty) {
                    where = where + " or "
                }
                where = where + "("
                // A value is out of range only when it differs from every allowed value. For "A,B"
                // the clause is (`s`!='A' and `s`!='B'). A null field makes != null, so nulls are
                // caught only by the notNull clause.
                for (j <- 0 until validValues.length) {
                    if (j > 0) {
                        where = where + " and "
                    }
                    where = where + s"${checkFields(i)}!=${quoteValue(validValues(j))}"
                }
                where = where + ")"
            }
        } else if (rangeType == "2") {
            //时间
            val sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            // Both bounds are formatted to second precision and inserted as quoted strings, so the
            // field is compared against text timestamps.
            val min = sdf.format(jsonObject.getDate("min"))
            val max = sdf.format(jsonObject.getDate("max"))

            for (i <- 0 until checkFields.length) {
                if (where.nonEmpty) {
                    where = where + " or "
                }
                where = where + s"(${checkFields(i)}<'$min' or ${checkFields(i)}>'$max')"
            }
        }

        df = df.filter(where)

        mycache.setValue(stepId, df)
        ""
    }

    /**
      * [及时性校验器]
      */
    def timeCheck(spark: SparkSession, mycache: RDDCache, stepId: String, inputds: String, jsonStr: String): String = {
        var df = mycache.getValue(inputds).asInstanceOf[DataFrame]
        val jsonObject = JSON.parseObject(jsonStr)

        val checkField = jsonObject.getString("checkField")
        //基准时间
        val timelyDate = jsonObject.getDate("timelyDate")
        //周期
        val timelyCycle = jsonObject.getInteger("timelyCycle")
        //容错天数
        val timeMistakeNum = jsonObject.getInteger("timeMistakeNum")
        val operateDate = new Date()

        // Before the base time there is no period yet, so the always-false filter stores an empty
        // frame that keeps the input schema.
        if (operateDate.getTime < timelyDate.getTime) {
            mycache.setValue(stepId, df.filter("1!=1"))
            return ""
        }
        //当前时间应该是第几期
        val cycle = Math.ceil((operateDate.getTime - timelyDate.getTime) / (1000.0 * 60 * 60 * 24) / timelyCycle).asInstanceOf[Int]
        //起始日期
        val startDate = EpointDateUtil.addDay(timelyDate, (cycle - 1) * timelyCycle)
        //容错开始日期
        val mistakestartDate = EpointDateUtil.addDay(startDate, timeMistakeNum)
        //结束日期
        val endDate = EpointDateUtil.addDay(startDate, timelyCycle)

        val sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        // Keeps rows whose field falls in the half-open window from the tolerance start up to the
        // period end.
        df = df.filter(s"${quoteName(checkField)}>='${sdf.format(mistakestartDate)}' and ${quoteName(checkField)}<'${sdf.format(endDate)}'")

        mycache.setValue(stepId, df)
        ""
    }

    /**
      * [重复性校验器]
      */
    def repeartCheck(spark: SparkSession, mycache: RDDCache, stepId: String, inputds: String, jsonStr: String): String = {
        var df = mycache.getValue(inputds).asInstanceOf[DataFrame]
        var jsonObject = JSON.parseObject(jsonStr)
        val checkFields = jsonObject.getString("checkFields").split(",")
        // Groups on the checked fields and keeps the key combinations seen more than once. For
        // example, keys (x,1),(x,1),(y,2) leave only (x,1).
        val repeated = df.groupBy(checkFields.head, checkFields.tail: _*).count().filter("count > 1")
        // The left-semi join returns each matching input row once, and only with input columns.
        // Rows with a null key never match. The select restores the input column order.
        mycache.setValue(stepId, df.join(repeated, checkFields.toSeq, "left_semi").select(df.columns.head, df.columns.tail: _*))
        ""
    }


    /**
      * [规范性校验器]
      */
    def standardCheck(spark: SparkSession, mycache: RDDCache, stepId: String, inputds: String, jsonStr: String): String = {
        var df = mycache.getValue(inputds).asInstanceOf[DataFrame]
        var jsonObject = JSON.parseObject(jsonStr)
        val checkFields = jsonObject.getString("checkFields").split(",").map(quoteName)
        // The regex text, quotes included, is inserted into the filter unchanged once it has been
        // confirmed to be a string literal.
        val regex = regexLiteral(jsonObject.getString("regex"))
        val notNullParam = jsonObject.getString("notNull")

        //过滤条件
        var where = ""
        for (i <- 0 until checkFields.length) {
            if (i > 0) {
                where = where + " or "
            }
            where = where + "("
            if (notNullParam == "true") {
                where = where + s" ${checkFields(i)} is null or ${checkFields(i)} ='' or "
            }
            // The negated regexp flags values that fail the pattern. Per-field clauses are ORed,
            // so one failing field flags the row.
            where = where + s" !${checkFields(i)} regexp $regex"
            where = where + ")"
        }

        df = df.filter(where)
        mycache.setValue(stepId, df)
        ""
    }

    /**
     * Trims the name and doubles any backtick before wrapping it in backticks. For example, a`b
     * becomes `a``b`.
     */
    private def quoteName(name: String): String = "`" + name.trim.replace("`", "``") + "`"

    /**
     * Backslashes are escaped before quotes so that the backslashes added for quotes are not
     * doubled. For example, O'Neil becomes 'O\'Neil'.
     */
    private def quoteValue(value: String): String =
        "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'"

    private def regexLiteral(regex: String): String = {
        // Parses the text as a Spark expression and accepts it only if the result is a string
        // literal such as '^[0-9]+$'. Anything else, including column references or function
        // calls, raises IllegalArgumentException.
        org.apache.spark.sql.functions.expr(String.valueOf(regex)).expr match {
            case Literal(_, StringType) => regex
            case _ => throw new IllegalArgumentException(s"regex must be a string literal: $regex")
        }
    }
}
