/*
 * Provides string-rewriting steps for a Spark pipeline whose intermediate DataFrames live in an
 * RDDCache keyed by step id. Each public method takes its parent step's DataFrame by pStepId,
 * reads its settings from a JSON params string, and adds or overwrites columns with a UDF or a
 * built-in Spark function. It then stores the new DataFrame under stepId and returns null, or
 * returns an error message if the parent has stored nothing. The parent step must therefore have
 * run and cached its result first. Private overloads hold the per-value string logic that the UDFs
 * call on executors.
 */
package com.quaralia.bigdata.operators

import java.util.UUID

import com.alibaba.fastjson.{JSON, JSONObject}
import com.quaralia.util.RDDCache
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.functions._

/**
 * Serializable is needed because every UDF closure calls a private method of this instance, so
 * Spark serializes the instance along with the closure.
 */
class DataSparkUtils extends Serializable {

    /**
     * Pads the "field" column in place with "char" up to "length" characters, at position "index"
     * (-1 end, 0 start, otherwise inside the string).
     */
    def pad(spark: SparkSession, mycache: RDDCache, stepId: String, pStepId: String, params: String): String = {

        //获取父步骤的数据集
        var df: DataFrame = mycache.getValue(pStepId).asInstanceOf[DataFrame]
        // A non-null return string is the failure signal to the caller, and nothing is written to
        // the cache for stepId.
        if(df == null)  return s"步骤[${pStepId}]的数据集为null"

        val paramsObj: JSONObject = JSON.parseObject(params)
        val field = paramsObj.getString("field")
        val index = paramsObj.getIntValue("index")
        val len = paramsObj.getLongValue("length")
        val padding_char = paramsObj.getString("char")

        // The lambda captures the parsed parameters, so they are fixed when the step is built and
        // are the same for every row.
        val udf1 = udf((str: String) => padding(str, index, padding_char, len))
        df = df.withColumn(field, udf1(col(field)))
        mycache.setValue(stepId, df)
        null
    }

    /**
     * Left padding, the same as pad with index fixed at 0.
     */
    def lpad(spark: SparkSession, mycache: RDDCache, stepId: String, pStepId: String, params: String): String = {

        //获取父步骤的数据集
        var df: DataFrame = mycache.getValue(pStepId).asInstanceOf[DataFrame]
        if(df == null)  return s"步骤[${pStepId}]的数据集为null"

        val paramsObj: JSONObject = JSON.parseObject(params)
        val field = paramsObj.getString("field")
        val len = paramsObj.getLongValue("length")
        val padding_char = paramsObj.getString("char")

        val udf1 = udf((str: String) => padding(str, 0, padding_char, len))
        df = df.withColumn(field, udf1(col(field)))
        mycache.setValue(stepId, df)
        null
    }

    /**
     * Right padding, the same as pad with index fixed at -1.
     */
    def rpad(spark: SparkSession, mycache: RDDCache, stepId: String, pStepId: String, params: String): String = {

        //获取父步骤的数据集
        var df: DataFrame = mycache.getValue(pStepId).asInstanceOf[DataFrame]
        if(df == null)  return s"步骤[${pStepId}]的数据集为null"

        val paramsObj: JSONObject = JSON.parseObject(params)
        val field = paramsObj.getString("field")
        val len = paramsObj.getLongValue("length")
        val padding_char = paramsObj.getString("char")

        val udf1 = udf((str: String) => padding(str, -1, padding_char, len))
        df = df.withColumn(field, udf1(col(field)))
        mycache.setValue(stepId, df)
        null
    }

    // index -1 pads at the end, 0 at the start, any other value inserts the padding at that position
    private[this] def padding(str: String, index: Int, c: String, len: Long): String = {
        // Null and strings already at or beyond the target length are returned unchanged, never truncated.
        if(str == null || str.length() >= len)  return str

        val substring: StringBuilder = new StringBuilder()
        // The target length is a Long, so the range is Long as well. It appends c once per missing
        // character, and a multi-character c yields a result longer than len.
        for(x <- 0L until (len - str.length())) {
            substring.append(c)
        }
        val pad = substring.toString()

        if(index == -1)  str + pad
        else if(index == 0)  pad + str
        else {
            // For example, "42" with len 5, c "0" and index 1 gives "4" + "000" + "2" = "40002".
            // Index 0 gives "00042", and an index of 2 or more gives "42000".
            if(index >= str.length())  str + pad
            else {
                val s1 = str.substring(0, index)
                val s2 = str.substring(index)
                s1 + pad + s2
            }
        }
    }

    /**
     * Wraps the "field" column with optional "prefix" and "suffix" strings. A missing key leaves
     * that side unchanged.
     */
    def append(spark: SparkSession, mycache: RDDCache, stepId: String, pStepId: String, params: String): String = {

        //获取父步骤的数据集
        var df: DataFrame = mycache.getValue(pStepId).asInstanceOf[DataFrame]
        if(df == null)  return s"步骤[${pStepId}]的数据集为null"

        val paramsObj: JSONObject = JSON.parseObject(params)
        val field = paramsObj.getString("field")
        val prefix = paramsObj.getString("prefix")
        val suffix = paramsObj.getString("suffix")

        val udf2 = udf((str: String) => append(str, prefix, suffix))
        df = df.withColumn(field, udf2(col(field)))
        mycache.setValue(stepId, df)
        null
    }

    private[this] def append(str: String, prefix: String, suffix: String): String = {
        // Null cells stay null rather than becoming the prefix or suffix alone.
        if(str == null)  return str
        var s = str
        if(prefix != null)  s = prefix + s
        if(suffix != null)  s = s + suffix
        s
    }

    /**
     * Inserts "substring", framed by optional "prefix" and "suffix", into the "field" column at
     * "index". It uses the same position rules as the private insert below.
     */
    def insert(spark: SparkSession, mycache: RDDCache, stepId: String, pStepId: String, params: String): String = {

        //获取父步骤的数据集
        var df: DataFrame = mycache.getValue(pStepId).asInstanceOf[DataFrame]
        if(df == null)  return s"步骤[${pStepId}]的数据集为null"

        val paramsObj: JSONObject = JSON.parseObject(params)
        val field = paramsObj.getString("field")
        val index = paramsObj.getIntValue("index")
        val substring = paramsObj.getString("substring")
        val prefix = paramsObj.getString("prefix")
        val suffix = paramsObj.getString("suffix")

        val udf7 = udf((str: String) => insert(str, index, substring, prefix, suffix))
        df = df.withColumn(field, udf7(col(field)))
        mycache.setValue(stepId, df)
        null
    }

    def combine(spark: SparkSession, mycache: RDDCache, stepId: String, pStepId: String, params: String): String = {

        //获取父步骤的数据集
        var df: DataFrame = mycache.getValue(pStepId).asInstanceOf[DataFrame]
        if(df == null)  return s"步骤[${pStepId}]的数据集为null"

        val paramsObj: JSONObject = JSON.parseObject(params)
        val f1 = paramsObj.getString("f1")
        val f2 = paramsObj.getString("f2")
        val index = paramsObj.getIntValue("index")
        val prefix = paramsObj.getString("prefix")
        val suffix = paramsObj.getString("suffix")

        // A null s1 passes through insert and stays null.
        val udf7 = udf((s1: String, s2: String) => if(s2 == null) s1 else insert(s1, index, s2, prefix, suffix))
        // The value of f2 is inserted into f1, and the result overwrites f1; a null f2 leaves f1 as
        // it is. f2 itself is left untouched.
        df = df.withColumn(f1, udf7(col(f1), col(f2)))
        mycache.setValue(stepId, df)
        null
    }

    private[this] def insert(str: String, index: Int, substring: String, prefix: String, suffix: String): String = {
        if(str == null) str
        else {
            val pre = if(prefix == null) "" else prefix
            val suf = if(suffix == null) "" else suffix
            // For example, "abcd" with index 2, substring "-" and no prefix or suffix gives
            // "ab-cd". An index of 4 or more appends, and -1 also appends.
            if(index == -1)  str + pre + substring + suf
            else if(index == 0)  pre + substring + suf + str
            else if(index >= str.length())  str + pre + substring + suf
            else {
                val s1 = str.substring(0, index)
                val s2 = str.substring(index)
                s1 + pre + substring + suf + s2
            }
        }
    }

    /**
     * Deletes the character range start..end from the "field" column. A value of -1 means from the
     * beginning or to the end.
     */
    def remove(spark: SparkSession, mycache: RDDCache, stepId: String, pStepId: String, params: String): String = {

        //获取父步骤的数据集
        var df: DataFrame = mycache.getValue(pStepId).asInstanceOf[DataFrame]
        if(df == null)  return s"步骤[${pStepId}]的数据集为null"

        val paramsObj: JSONObject = JSON.parseObject(params)
        val field = paramsObj.getString("field")
        val start = paramsObj.getIntValue("start")
        val end = paramsObj.getIntValue("end")

        val udf5 = udf((str: String) => remove(str, start, end))
        df = df.withColumn(field, udf5(col(field)))
        mycache.setValue(stepId, df)
        null
    }

    private[this] def remove(str: String, start: Int, end: Int): String = {
        if(str == null) str
        else {
            var startIndex = 0
            // An end at or past the length falls back to the length, so every character from start
            // on is removed.
            var endIndex = str.length
            if(start > -1)  startIndex = start
            if(end > -1 && end < endIndex)  endIndex = end

            // Keeps only the indices outside the range, and the end index itself is removed too.
            // For example, "abcdef" with start 1 and end 3 keeps indices 0, 4 and 5, giving "aef".
            0.until(str.length).seq.filter(i => {
                if(i < startIndex || i > endIndex)  true
                else false
            }).map((i: Int) => {
                str(i)
            }).mkString("")
        }
    }

    /**
     * Replaces the "field" column with the slice from "start" to "end" (exclusive). The value -1
     * means from the start or to the end.
     */
    def substring(spark: SparkSession, mycache: RDDCache, stepId: String, pStepId: String, params: String): String = {

        //获取父步骤的数据集
        var df: DataFrame = mycache.getValue(pStepId).asInstanceOf[DataFrame]
        if(df == null)  return s"步骤[${pStepId}]的数据集为null"

        val paramsObj: JSONObject = JSON.parseObject(params)
        val field = paramsObj.getString("field")
        val start = paramsObj.getIntValue("start")
        val end = paramsObj.getIntValue("end")

        val udf3 = udf((str: String) => substring(str, start, end))
        df = df.withColumn(field, udf3(col(field)))
        mycache.setValue(stepId, df)
        null
    }

    private[this] def substring(str: String, start: Int, end: Int): String = {
        if(str == null) str
        else {
            var startIndex = 0
            var endIndex = str.length
            if(start > -1)  startIndex = start
            if(end > -1 && end < endIndex)  endIndex = end

            // The resolved start must not exceed the resolved end. For example, "abcdef" with 1
            // and 3 gives "bc", and with 2 and -1 gives "cdef".
            str.substring(startIndex, endIndex)
        }
    }

    /**
     * Splits the "field" column on "separator" into new columns named by the comma-separated
     * "target" list.
     */
    def splitcolumns(spark: SparkSession, mycache: RDDCache, stepId: String, pStepId: String, params: String): String = {
        //获取父步骤的数据集
        var df: DataFrame = mycache.getValue(pStepId).asInstanceOf[DataFrame]
        if(df == null)  return s"步骤[${pStepId}]的数据集为null"

        val paramsObj: JSONObject = JSON.parseObject(params)
        val field = paramsObj.getString("field")
        val separator = paramsObj.getString("separator")
        val all = paramsObj.getString("all")
        val target = paramsObj.getString("target").split(",")

        var excludes = List[Int]()
        // The temporary array column gets a random UUID name so it cannot collide with an existing
        // column. It is dropped once the targets are filled.
        val splitColName = UUID.randomUUID().toString
        df = df.withColumn(splitColName, split(col(field), separator))
        for(i <- 0 until target.length) {
            df = df.withColumn(target(i), col(splitColName).getItem(i))
            if(i != target.length - 1)
                // Every index except the last is collected, so the last target can later receive
                // everything after the earlier pieces.
                excludes :+= i
        }
        df = df.drop(splitColName)

        // With all = "1", "a,b,c,d" split on "," into targets x,y,z gives x=a and y=b. Excludes is
        // 0,1, so z becomes "c,d" instead of just "c".
        if("1".equals(all)) {
            val udf4 = udf((str: String) => splitAndSubstring(str, separator, null, excludes.mkString(",")))
            df = df.withColumn(target(target.length - 1), udf4(col(field)))
        }

        mycache.setValue(stepId, df)
        null
    }

    /**
     * The separator is used as a regular expression when splitting but joined back as a literal
     * string. Includes is a comma-separated list of indices to keep, and excludes is a list of
     * indices to drop afterwards.
     */
    private[this] def splitAndSubstring(str: String, separator: String, includes: String, excludes: String): String = {
        if(str == null) str
        else {
            //字符串分割
            val ss: Array[String] = str.split(separator)
            //实际保留哪些下标
            var indexs = List[Int]()

            if(includes != null && !"".equals(includes)) {
                val includeIndexs = includes.split(",").map(_.toInt).toList
                // Included indices beyond the number of pieces are dropped, so ss(index) below
                // cannot go out of range.
                indexs = includeIndexs.filter((p: Int) => {
                    if(p < ss.length) true else false
                })
            } else {
                // With no includes, every piece index is kept before the excludes are applied.
                0.until(ss.length).foreach((x: Int) => indexs :+= x)
            }

            if(excludes != null && !"".equals(excludes)) {
                val excludeIndexs = excludes.split(",").map(_.toInt)
                indexs = indexs.filter((d: Int) => {
                    if(excludeIndexs.contains(d)) false else true
                })
            }

            // For example, "a|b|c" with includes "0,2,5" and excludes "2" keeps index 0 only and
            // returns "a".
            val ss1 = indexs.map((index: Int) => {
                ss(index)
            })
            ss1.mkString(separator)
        }
    }

    /**
     * Writes "yes" or "no" into the "target" column depending on whether the f1 and f2 values are
     * equal.
     */
    def matching(spark: SparkSession, mycache: RDDCache, stepId: String, pStepId: String, params: String): String = {
        //获取父步骤的数据集
        var df: DataFrame = mycache.getValue(pStepId).asInstanceOf[DataFrame]
        if(df == null)  return s"步骤[${pStepId}]的数据集为null"

        val paramsObj: JSONObject = JSON.parseObject(params)
        val f1 = paramsObj.getString("f1")
        val f2 = paramsObj.getString("f2")
        val target = paramsObj.getString("target")
        val yes = paramsObj.getString("yes")
        val no = paramsObj.getString("no")

        val udf6 = udf((s1: String, s2: String) => matching(s1, s2, yes, no))
        df = df.withColumn(target, udf6(col(f1), col(f2)))
        mycache.setValue(stepId, df)
        null
    }

    private[this] def matching(s1: String, s2: String, yes: String, no: String): String = {
        // Scala == is null-safe here, so two nulls count as a match and a single null does not.
        if(s1 == s2)  yes else no
    }

    /**
     * Joins the comma-listed "fields" with "separator" into the "target" column. concat_ws skips
     * null values instead of making the whole result null.
     */
    def concat(spark: SparkSession, mycache: RDDCache, stepId: String, pStepId: String, params: String): String = {
        //获取父步骤的数据集
        var df: DataFrame = mycache.getValue(pStepId).asInstanceOf[DataFrame]
        if(df == null)  return s"步骤[${pStepId}]的数据集为null"

        val paramsObj: JSONObject = JSON.parseObject(params)
        val separator = paramsObj.getString("separator")
        val target = paramsObj.getString("target")
        val fields = paramsObj.getString("fields").split(",")
        df = df.withColumn(target, concat_ws(separator, fields.map(col(_)): _*))
        mycache.setValue(stepId, df)
        null
    }


}
