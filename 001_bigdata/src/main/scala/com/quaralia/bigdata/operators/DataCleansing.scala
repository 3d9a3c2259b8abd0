/*
 * Spark DataFrame cleansing steps that share one RDDCache: most methods read the DataFrame stored
 * under inputds, parse their JSON parameter string, rewrite columns with Spark SQL expressions,
 * built-in functions or UDFs, and store the result under stepId so a later step can read it. A
 * null or empty input is written back under stepId unchanged, and a message comes back. Success
 * returns null, except AddColumn and CollapseColumn, which return an empty string. A bad type
 * value returns a message before anything is written under stepId. The private helpers at the end
 * convert between Chinese numerals and Long values.
 */
package com.quaralia.bigdata.operators

import java.text.SimpleDateFormat
import java.util.UUID

import com.alibaba.fastjson.{JSON, JSONObject}
import com.quaralia.util.RDDCache
import org.apache.commons.lang3.StringUtils
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{Row, SQLContext, SparkSession}

/**
  * 数据清洗类
  *
  */
class DataCleansing {

  /**
    * 错误数据分拣
    *
    * @param spark
    * @param mycache
    * @param stepId    组件ID
    * @param inputds   输入数据集
    * @param jsonStr   逻辑处理JSON字符串参数
    * @return 执行结果，如果成功，返回null,否则返回错误信息
    */
  def errorDataSort(spark: SparkSession, mycache: RDDCache, stepId: String, inputds: String, jsonStr: String): String = {
    // Casting a null cache entry gives null, so a missing dataset reaches the null check instead
    // of failing here.
    var df = mycache.getValue(inputds).asInstanceOf[org.apache.spark.sql.DataFrame]
    if (df == null) {
      mycache.setValue(stepId, df)
      return s"[$inputds]的数据集为空";
    }
    // count() runs a full Spark job over the input before any cleansing is planned.
    if (df.count() == 0) {
      mycache.setValue(stepId, df)
      return s"[$inputds]的数据集为空";
    }
    val jsonObject = JSON.parseObject(jsonStr);
    val conditionType = jsonObject.getString("type")
    val conditions = JSON.parseArray(jsonObject.getString("conditions"))

    // The seed expression is always false, so each condition can be added with a leading " or ".
    // With no conditions no row is an error. For example, field name with the contains function
    // and value ab gives " 1!=1 or name like '%ab%'".
    val errorfilter = new StringBuilder(" 1!=1")
    if ("1".equals(conditionType)) {
      for (i <- 0 until conditions.size()) {
        val condition = conditions.getJSONObject(i)
        val field = condition.getString("field")
        val constraintFunction = condition.getString("constraintFunction")
        val constraintValue = condition.getString("constraintValue")
        // Field names and values are spliced into the SQL text as given: string values go inside
        // single quotes, and the three length comparisons insert the value unquoted, so it must
        // read as a number. Any other constraintFunction adds nothing.
        if ("包含".equals(constraintFunction)) {
          errorfilter ++= s" or ${field} like '%${constraintValue}%'";
        } else if ("等于".equals(constraintFunction)) {
          errorfilter ++= s" or ${field}=='${constraintValue}'";
        } else if ("不等于".equals(constraintFunction)) {
          errorfilter ++= s" or ${field}!='${constraintValue}'";
        } else if ("开始字符串等于".equals(constraintFunction)) {
          errorfilter ++= s" or ${field} like '${constraintValue}%'";
        } else if ("结尾字符串等于".equals(constraintFunction)) {
          errorfilter ++= s" or ${field} like '%${constraintValue}'";
        } else if ("长度等于".equals(constraintFunction)) {
          errorfilter ++= s" or length(${field})==${constraintValue}";
        } else if ("长度小于".equals(constraintFunction)) {
          errorfilter ++= s" or length(${field})<${constraintValue}";
        } else if ("长度大于".equals(constraintFunction)) {
          errorfilter ++= s" or length(${field})>${constraintValue}";
        }
      }
    } else if ("2".equals(conditionType)) {
      for (i <- 0 until conditions.size()) {
        // Type 2 expects a plain array of column names; a row is an error when any listed column
        // is null or an empty string.
        val condition = conditions.getString(i);
        errorfilter ++= s" or ${condition} is null or ${condition}=''";
      }
    } else if ("3".equals(conditionType)) {
      for (i <- 0 until conditions.size()) {
        val condition = conditions.getJSONObject(i)
        val field = condition.getString("field")
        val regular = condition.getString("regular")
        // Type 3 marks a row as an error when the field is null, empty, or does not match the
        // pattern; Spark's regexp matches when the pattern is found anywhere in the value unless
        // it is anchored.
        errorfilter ++= s" or ${field} is null or ${field}='' or !(${field} regexp '$regular')";
      }
    } else {
      // Returns before anything is written under stepId.
      return s"错误数据的条件方式参数conditionType：[${conditionType}]非有效值，请检查"
    }

    val df4error = df.filter(errorfilter.toString())
    // A like or comparison on a null column yields SQL null, and filter drops null rows, so those
    // rows are not errors. coalesce turns null into false before negating, so they land in the ok
    // set, and each row goes to exactly one of the two outputs.
    val df4ok = df.filter(s"!coalesce(${errorfilter.toString()}, false)")
    mycache.setValue(stepId, df4ok)
    // Rejected rows are stored under a derived key, e.g. step s1 gives s1-error.
    mycache.setValue(s"${stepId}-error", df4error)

    return null
  }

  /**
    * 错误数据修复
    *
    * @param spark
    * @param mycache
    * @param stepId    组件ID
    * @param inputds   输入数据集
    * @param jsonStr   逻辑处理JSON字符串参数
    * @return 执行结果，如果成功，返回null,否则返回错误信息
    */
  def errorDataRepair(spark: SparkSession, mycache: RDDCache, stepId: String, inputds: String, jsonStr: String): String = {
    // Only the JDBC branch of type 2 uses this context.
    var sqlContext = new SQLContext(spark.sparkContext)
    var df = mycache.getValue(inputds).asInstanceOf[org.apache.spark.sql.DataFrame]
    if (df == null) {
      mycache.setValue(stepId, df)
      return s"[$inputds]的数据集为空";
    }
    if (df.count() == 0) {
      mycache.setValue(stepId, df)
      return s"[$inputds]的数据集为空";
    }
    val jsonObject = JSON.parseObject(jsonStr);
    val repairType = jsonObject.getString("type")
    val repairs = jsonObject.getJSONArray("repairs")

    // Type 1: each repairs entry names a column and a fixedvalue, and every row of that column,
    // null included, becomes the fixed value because the UDF ignores its argument.
    if ("1".equals(repairType)) {
      for (i <- 0 until repairs.size()) {
        val repair = repairs.getJSONObject(i);

        //将字段值替换为固定值
        val setValue = (x: String) => {
          repair.getString("fixedvalue");
        }

        val udf_setValue = udf(setValue)

        // df(name) must resolve to an existing column; withColumn then replaces that column in
        // place.
        df = df.withColumn(repair.getString("name"), udf_setValue(df(repair.getString("name"))))
      }

      mycache.setValue(stepId, df)
    } else if ("2".equals(repairType)) {
      // Type 2 is a lookup repair built from the first repairs entry only: the target table
      // supplies new values for sourceField, keyed by targetConField matched against the input's
      // sourceConField.
      val repair = repairs.getJSONObject(0);
      val url = repair.getString("url")
      val user = repair.getString("username")
      val password = repair.getString("password")
      val sTable = repair.getString("sTable")
      val tTable = repair.getString("tTable")
      val sourceConField = repair.getString("sourceConField")
      val targetConField = repair.getString("targetConField")
      val targetField = repair.getString("targetField")
      val sourceField = repair.getString("sourceField")
      // Every key value of the input is collected to the driver to build the isin filter, so
      // driver memory grows with the row count.
      var sourceConValues = df.select(df(sourceConField)).collect().map(d => d.get(0))
      // For example, targetField label, sourceField name, targetConField id and tTable t give
      // "select * from (select label as name,id as id_target from t) as t_temp"; the _target
      // suffix keeps the key from clashing with input columns.
      var sqlstr = s"select * from (select ${targetField} as ${sourceField},${targetConField} as ${targetConField}_target  from ${tTable}) as ${tTable}_temp"

      var df2: org.apache.spark.sql.DataFrame = null
      // A null, empty or hive2 url reads through the session catalog with spark.sql; any other url
      // is read over JDBC using the same SQL as its query option.
      if (url == null || url == "" || url.contains("jdbc:hive2")) {
        df2 = spark.sql(sqlstr)
      } else {
        df2 = sqlContext.read.format("jdbc").options(Map("url" -> url, "user" -> user, "password" -> password, "query" -> sqlstr)).load()
      }
      df2 = df2.where(df2(s"${targetConField}_target").isin(sourceConValues: _*))

      // The input's column order is captured before the join so that the select below restores it
      // and leaves out the joined _target key.
      var cols = df.columns
      var col_one: String = null;
      var col_other: Array[String] = null;
      if (cols.length == 1) {
        col_one = cols(0);
      } else if (cols.length > 1) {
        col_one = cols(0);
        col_other = cols.drop(1)
      }

      // The old sourceField is dropped so the lookup's column of the same name takes its place.
      // The inner join drops input rows with no match and repeats rows whose key matches several
      // lookup rows.
      df = df.drop(sourceField).join(df2, df(sourceConField) === df2(s"${targetConField}_target" ), "inner");
      df = df.select(col_one, col_other: _*)
      mycache.setValue(stepId, df)
    } else if ("3".equals(repairType)) {

    } else {
      return s"错误数据的修复方式参数repairType：[${repairType}]非有效值，请检查"
    }

    return null
  }

  /**
    * 剔除空格（包含首尾空格、中间空格和所有空格）
    *
    * @param spark
    * @param mycache
    * @param stepId    组件ID
    * @param inputds   输入数据集
    * @param jsonStr   逻辑处理JSON字符串参数
    * @return 执行结果，如果成功，返回null,否则返回错误信息
    */
  def removeSpaces(spark: SparkSession, mycache: RDDCache, stepId: String, inputds: String, jsonStr: String): String = {
    var df = mycache.getValue(inputds).asInstanceOf[org.apache.spark.sql.DataFrame]
    if (df == null) {
      mycache.setValue(stepId, df)
      return s"[$inputds]的数据集为空";
    }
    if (df.count() == 0) {
      mycache.setValue(stepId, df)
      return s"[$inputds]的数据集为空";
    }
    val jsonObject = JSON.parseObject(jsonStr);
    val conversionType = jsonObject.getInteger("type")
    val fields = jsonObject.getString("fields")
    // Fields may be separated by ';' or ','; the set removes duplicates, e.g. "a;b,a" gives a and
    // b.
    val fieldsSet = fields.replace(';', ',').split(",").toSet

    // conversionType is a boxed Integer; a missing type compares unequal to every case and ends in
    // the error message.
    if (conversionType == 1) {
      //去除所有空格
      val removeAllSpaces = udf((str: String) => {
        var ret: String = null
        if (str != null && str != "") {
          ret = str.toArray.filter(_ != ' ').mkString("")
        }
        ret
      })
      for (field <- fieldsSet) {
        df = df.withColumn(field, removeAllSpaces(df(field)))
      }
    } else if (conversionType == 2) {
      //只去除首尾空格
      val removeHeadAndTail = udf((str: String) => { if (str != null) str.trim else null })
      for (field <- fieldsSet) {
        df = df.withColumn(field, removeHeadAndTail(df(field)))
      }
    } else {
      return s"删除空格方式参数conversionType：[${conversionType}]非有效值，请检查"
    }

    mycache.setValue(stepId, df)

    return null
  }

  /**
    * 字符串替换
    *
    * @param spark
    * @param mycache
    * @param stepId    组件ID
    * @param inputds   输入数据集
    * @param jsonStr   逻辑处理JSON字符串参数
    * @return 执行结果，如果成功，返回null,否则返回错误信息
    */
  def replace(spark: SparkSession, mycache: RDDCache, stepId: String, inputds: String, jsonStr: String): String = {
    var df = mycache.getValue(inputds).asInstanceOf[org.apache.spark.sql.DataFrame]
    if (df == null) {
      mycache.setValue(stepId, df)
      return s"[$inputds]的数据集为空";
    }
    if (df.count() == 0) {
      mycache.setValue(stepId, df)
      return s"[$inputds]的数据集为空";
    }

    val jsonObject = JSON.parseObject(jsonStr);

    val fields = jsonObject.getString("fields")
    val fieldsSet = fields.replace(';', ',').split(",").toSet
    val replacements = jsonObject.getJSONArray("replacements")
    // Replacements run in array order, and each changeFileds entry in its own order, so later
    // rules see earlier output. For example,
    // [{changeFileds:[a,b],changeResult:x},{changeFileds:[x],changeResult:y}] turns "ab" into "xx"
    // and then into "yy". A null value stays null.
    val replacefunction = (str: String) => {
      var ret = str
      for (i <- 0 until replacements.size()) {
        val replacement = replacements.getJSONObject(i);
        val oldArr = replacement.getJSONArray("changeFileds")
        val newStr = replacement.getString("changeResult")

        for (i <- 0 until oldArr.size()) {
          val oldStr = oldArr.getString(i)
          if (ret != null) ret = ret.replace(oldStr, newStr)
        }
      }
      ret
    }

    val sparkReplacefunction = udf(replacefunction)
    for (field <- fieldsSet) {
      df = df.withColumn(field, sparkReplacefunction(df(field)))
    }

    mycache.setValue(stepId, df)

    return null
  }

  /**
    * 大小写转换
    *
    * @param spark
    * @param mycache
    * @param stepId    组件ID
    * @param inputds   输入数据集
    * @param jsonStr   逻辑处理JSON字符串参数
    * @return 执行结果，如果成功，返回null,否则返回错误信息
    */
  def caseConversion(spark: SparkSession, mycache: RDDCache, stepId: String, inputds: String, jsonStr: String): String = {
    var df = mycache.getValue(inputds).asInstanceOf[org.apache.spark.sql.DataFrame]
    if (df == null) {
      mycache.setValue(stepId, df)
      return s"[$inputds]的数据集为空";
    }
    if (df.count() == 0) {
      mycache.setValue(stepId, df)
      return s"[$inputds]的数据集为空";
    }
    val jsonObject = JSON.parseObject(jsonStr);
    val conversionType = jsonObject.getInteger("type")
    val fields = jsonObject.getString("fields")
    val fieldsSet = fields.replace(';', ',').split(",").toSet

    if (conversionType == 1) {
      //转换为大写
      for (field <- fieldsSet) {
        df = df.withColumn(field, upper(df(field)))
      }
    } else if (conversionType == 2) {
      //转换为小写
      for (field <- fieldsSet) {
        df = df.withColumn(field, lower(df(field)))
      }
    } else if (conversionType == 3) {
      //首字母大写
      for (field <- fieldsSet) {
        // initcap raises the first letter of each word and lowers the rest, e.g. "sPark sql" gives
        // "Spark Sql".
        df = df.withColumn(field, initcap(df(field)))
      }
    } else if (conversionType == 4) {
      //转化为中文数字
      for (field <- fieldsSet) {
        // The Long parameter is primitive, so Spark returns null for a null cell without calling
        // this function.
        val toChineseCol = udf((number: Long) => {
          // Digits are reversed so that index i holds the digit for 10^i, and numtype(i) is its
          // unit word.
          val count = number.toString().reverse.toList.map(_.toString.toInt) //按位转化为list
          val num = List("零", "一", "二", "三", "四", "五", "六", "七", "八", "九")
          val numtype = List("", "十", "百", "千", "万", "十", "百", "千", "亿", "十", "百", "千")
          var ch = List[String]()
          // Trace for 105: digits [5,0,1]; at i=0 the next digit is zero, so "零五" is added; at i=1
          // the digit is zero and nothing is added; the top digit adds "一百"; reversed and joined,
          // this gives "一百零五".
          for (i <- 0 until count.length - 1) {
            if (count(i + 1) == 0 && count(i) != 0) {
              ch :+= "零" + num(count(i)) + numtype(i) //此位不为零而下一位为零，前面补零
            }
            else if (count(i + 1) != 0 && count(i) != 0) {
              ch :+= num(count(i)) + numtype(i) //此位与下一位均不为零
            }
            else {
              // At the ten-thousands position, when this and the next digit are not both nonzero,
              // the unit for ten thousand is still added if the number has at most seven digits or
              // any of digits 4 to 7 is nonzero. The length test short-circuits before count(7) is
              // read. For 100000000 all of digits 4 to 7 are zero, so the number becomes just
              // "一亿".
              if (i == 4 && (count.length <= 7
                || count(4) != 0 || count(5) != 0 || count(6) != 0 || count(7) != 0)) {
                ch :+= "万" //补上万位单位
              }
              else if (i == 8) ch :+= "亿" //补上亿位单位
            }
          }
          ch :+= num(count.last) + numtype(count.length - 1) //添加最高位
          ch.reverse.mkString("") //反转后拼接为中文数字
        })
        df = df.withColumn(field, toChineseCol(df(field)))
      }
    } else if (conversionType == 5) {
      //中文数字转化为数字
      for (field <- fieldsSet) {
        // A null or empty cell yields 0, since the result is a primitive Long.
        val toNumberCol = udf((str: String) => {
          var ret: Long = 0
          if (str != null && str != "") {
            val simpleNum = scala.collection.immutable.Map("零" -> 0, "一" -> 1, "二" -> 2, "三" -> 3, "四" -> 4, "五" -> 5
              , "六" -> 6, "七" -> 7, "八" -> 8, "九" -> 9)

            val simpleUnits = scala.collection.immutable.Map("十" -> 10, "百" -> 100, "千" -> 1000, "万" -> 10000, "亿" -> 100000000)

            // Each match is a digit, optionally followed by ten, hundred or thousand; a lone digit
            // adds its value, and a pair adds digit times unit. Other characters are ignored.
            val getNum = (chnNum: String) => {
              var number: BigInt = 0
              val pattern =
                """[一二三四五六七八九][十百千]?""".r
              for (m <- pattern findAllIn chnNum) {
                if (m.length == 1) {
                  number += simpleNum.get(m).get
                } else if (m.length == 2) {
                  number += simpleNum.get(m(0).toString).get * simpleUnits.get(m(1).toString).get
                }
              }
              number
            }

            var sum: BigInt = 0
            // A ten with no digit before it gets an explicit one, so "十五" reads as "一十五", and zero
            // characters are removed because they carry no value.
            var chn = str.replaceAll("""(?<![一二三四五六七八九])十""", "一十").replaceAll("零", "");
            val pattern2 =
              """[万亿]""".r
            val matchs2 = pattern2.findAllIn(chn)
            // The matches come from the original string, while indexOf works on the shrinking
            // remainder. Each unit multiplies the part before it, e.g. "三万二千零五" becomes "三万二千五",
            // giving 3 × 10000 plus 2000 plus 5, which is 32005.
            for (m <- matchs2) {
              var numpart = chn.substring(0, chn.indexOf(m))
              chn = chn.substring(chn.indexOf(m) + 1)
              sum += getNum(numpart) * simpleUnits.get(m).get
            }
            sum += getNum(chn)
            ret = sum.toLong
          }
          ret
        })
        df = df.withColumn(field, toNumberCol(df(field)))
      }
    } else {
      return s"转换类型参数conversionType：[${conversionType}]非有效值，请检查"
    }

    mycache.setValue(stepId, df)

    return null
  }

  /**
    * 字符串操作
    *
    * @param spark
    * @param mycache
    * @param stepId    组件ID
    * @param inputds   输入数据集
    * @param jsonStr   逻辑处理JSON字符串参数
    * @return 执行结果，如果成功，返回null,否则返回错误信息
    */
  def stringOperations(spark: SparkSession, mycache: RDDCache, stepId: String, inputds: String, jsonStr: String): String = {
    var df = mycache.getValue(inputds).asInstanceOf[org.apache.spark.sql.DataFrame]
    if (df == null) {
      mycache.setValue(stepId, df)
      return s"[$inputds]的数据集为空";
    }
    if (df.count() == 0) {
      mycache.setValue(stepId, df)
      return s"[$inputds]的数据集为空";
    }
    val jsonObject = JSON.parseObject(jsonStr);
    // The operations below run in a fixed order on inStreamField: trim, case, padding, initial
    // capitals, then the optional rename.
    val inStreamField = jsonObject.getString("inStreamField")
    val outStreamField = jsonObject.getString("outStreamField")
    val trimType = jsonObject.getString("trimType")
    val lowerOrUpper = jsonObject.getString("lowerOrUpper")
    val padding = jsonObject.getString("padding")
    val padChar = jsonObject.getString("padChar")
    val padLength = jsonObject.getInteger("padLength")
    val initCap = jsonObject.getString("initCap")
    val escape = jsonObject.getString("escape")
    val digits = jsonObject.getString("digits")
    val removeSpecialCharacter = jsonObject.getString("removeSpecialCharacter")

    //去掉字符串两端空格 both:两边空格，left:左边空格，right:右边空格
    if ("both".equals(trimType)) {
      df = df.withColumn(inStreamField, trim(df(inStreamField)))
    } else if ("left".equals(trimType)) {
      df = df.withColumn(inStreamField, ltrim(df(inStreamField)))
    } else if ("right".equals(trimType)) {
      df = df.withColumn(inStreamField, rtrim(df(inStreamField)))
    }

    //转换为大小写 none:不做转换，lower:转换为小写，upper:转换为大写
    if ("lower".equals(lowerOrUpper)) {
      df = df.withColumn(inStreamField, lower(df(inStreamField)))
    } else if ("upper".equals(lowerOrUpper)) {
      df = df.withColumn(inStreamField, upper(df(inStreamField)))
    }
    //填充 none:不填充 left:左填充，right:右填充
    if ("left".equals(padding)) {
      // lpad and rpad also cut values longer than padLength down to that length, e.g. lpad of "7"
      // to 3 with "0" gives "007".
      df = df.withColumn(inStreamField, lpad(df(inStreamField), padLength, padChar))
    } else if ("right".equals(padding)) {
      df = df.withColumn(inStreamField, rpad(df(inStreamField), padLength, padChar))
    }

    //首字母大写
    if ("yes".equals(initCap)) {
      df = df.withColumn(inStreamField, initcap(df(inStreamField)))
    }

    if (outStreamField != null && outStreamField.trim != "") {
      // The value is copied to outStreamField and the input column is dropped, so the result
      // column moves to the end of the schema.
      df = df.withColumn(outStreamField, df(inStreamField)).drop(inStreamField);
    }

    mycache.setValue(stepId, df)

    return null
  }

  /**
    * 日期转换
    *
    * @param spark
    * @param mycache
    * @param stepId    组件ID
    * @param inputds   输入数据集
    * @param jsonStr   逻辑处理JSON字符串参数
    * @return 执行结果，如果成功，返回null,否则返回错误信息
    */
  def dateConversion(spark: SparkSession, mycache: RDDCache, stepId: String, inputds: String, jsonStr: String): String = {
    var df = mycache.getValue(inputds).asInstanceOf[org.apache.spark.sql.DataFrame]
    if (df == null) {
      mycache.setValue(stepId, df)
      return s"[$inputds]的数据集为空";
    }
    if (df.count() == 0) {
      mycache.setValue(stepId, df)
      return s"[$inputds]的数据集为空";
    }
    val jsonObject = JSON.parseObject(jsonStr);
    val field = jsonObject.getString("field")
    val conversionType = jsonObject.getInteger("type")
    val format = jsonObject.getString("format")

    if (conversionType == 1) {
      //字段值转换为指定格式的日期:对具有日期含义的字符串格式化为日期字符串
      var parsePatterns = Array("yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy/MM/dd",
        "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyyMMdd", "yyyy年MM月dd日",
        "MM/dd/yyyy", "MM/dd/yyyy HH:mm:ss",
        "MM-dd-yyyy", "MM-dd-yyyy HH:mm:ss", "MM-dd-yy", "MM/dd/yy",
        "dd-MM-yyyy", "dd/MM/yyyy")

      if (jsonObject.containsKey("formatPatterns")) {
        // List.toArray fills the given array when the list fits. A shorter custom list fills the
        // front of the array, the next slot is set to null, and the rest of the defaults stay
        // after it. The null pattern throws inside isMatchPattern and counts as no match.
        parsePatterns = jsonObject.getJSONArray("formatPatterns").toArray(parsePatterns)
      }

      val changeDate = (str: String) => {
        // SimpleDateFormat is lenient and parse reads only a prefix, so a match is confirmed by
        // formatting the parsed date back and comparing. If the texts differ, the numeric runs are
        // compared by value: "2020-1-5" against yyyy-MM-dd gives "2020-01-05" with the same
        // numbers and matches. A lenient "2020-13-01" becomes "2021-01-01" and does not.
        def isMatchPattern(str: String, pattern: String): Boolean = {
          try {
            val sdf = new SimpleDateFormat(pattern)
            val date = sdf.parse(str)
            val str2 = sdf.format(date)
            if (str == str2) {
              return true
            } else {
              val intPattern = """[0-9]+""".r
              val strMatchs = intPattern.findAllIn(str).toArray
              val str2Matchs = intPattern.findAllIn(str2).toArray
              if (strMatchs.length != str2Matchs.length) {
                return false
              } else {
                var flag = true
                for (i <- 0 until strMatchs.length if flag) {
                  if (strMatchs(i).toInt != str2Matchs(i).toInt) {
                    flag = false
                  }
                }

                return flag;
              }
            }
          } catch {
            // Parse errors and any other throwable count as no match, so the next pattern is
            // tried.
            case ex: Throwable => false
          }
        }

        var result: String = null
        if (!StringUtils.isBlank(str)) {
          var matchPattern: String = null
          var isMatch = false

          // For "2020-01-05 10:30", yyyy-MM-dd parses only the date but leaves five numbers
          // against three, the seconds pattern fails to parse, and yyyy-MM-dd HH:mm matches.
          for (parsePattern <- parsePatterns if (!isMatch)) {
            isMatch = isMatchPattern(str, parsePattern)
            // The loop guard stops right after a match, so matchPattern then holds the pattern
            // that matched.
            matchPattern = parsePattern
          }

          if (isMatch) {
            val finalDate = new SimpleDateFormat(matchPattern).parse(str)
            // Blank values and values that match no pattern stay null.
            result = new SimpleDateFormat(format).format(finalDate)
          }
        }
        result
      }

      val udf_changeDate = udf(changeDate)

      df = df.withColumn(field, udf_changeDate(df(field)))
    } else if (conversionType == 2) {
      // Type 2 lets Spark cast the column to a timestamp; values that cannot be cast come out
      // null.
      df = df.withColumn(field, date_format(df(field), format))
    } else {
      return s"时间格式转换的参数conversionType：[${conversionType}]非有效值，请检查"
    }

    mycache.setValue(stepId, df)

    return null
  }

  /**
    * 字段值映射
    *
    * @param spark
    * @param mycache
    * @param stepId    组件ID
    * @param inputds   输入数据集
    * @param jsonStr   逻辑处理JSON字符串参数
    * @return 执行结果，如果成功，返回null,否则返回错误信息
    */
  def valueMap(spark: SparkSession, mycache: RDDCache, stepId: String, inputds: String, jsonStr: String): String = {
    var df = mycache.getValue(inputds).asInstanceOf[org.apache.spark.sql.DataFrame]
    if (df == null) {
      mycache.setValue(stepId, df)
      return s"[$inputds]的数据集为空";
    }
    if (df.count() == 0) {
      mycache.setValue(stepId, df)
      return s"[$inputds]的数据集为空";
    }
    val jsonObject = JSON.parseObject(jsonStr);
    val field = jsonObject.getString("field")
    // codeitems maps an old value to a new one, e.g. with {"1":"A","2":"B"} the value "1" becomes
    // "A" and "3" becomes null, because getString returns null for a missing key.
    val codeItems = jsonObject.getJSONObject("codeitems")

    val codeItemsFun = (str: String) => {
      codeItems.getString(str);
    }

    val sparkCodeItemsFun = udf(codeItemsFun)
    df = df.withColumn(field, sparkCodeItemsFun(df(field)))

    mycache.setValue(stepId, df)

    return null
  }

  /**
    * 拆分字段
    *
    * @param spark
    * @param mycache
    * @param stepId    组件ID
    * @param inputds   输入数据集
    * @param jsonStr   逻辑处理JSON字符串参数
    * @return 执行结果，如果成功，返回null,否则返回错误信息
    */
  def split(spark: SparkSession, mycache: RDDCache, stepId: String, inputds: String, jsonStr: String): String = {
    var df = mycache.getValue(inputds).asInstanceOf[org.apache.spark.sql.DataFrame]
    if (df == null) {
      mycache.setValue(stepId, df)
      return s"[$inputds]的数据集为空";
    }
    if (df.count() == 0) {
      mycache.setValue(stepId, df)
      return s"[$inputds]的数据集为空";
    }
    val jsonObject = JSON.parseObject(jsonStr);
    val field = jsonObject.getString("field")
    val newfields = jsonObject.getJSONArray("newfields")
    val prefixseparator = jsonObject.getString("prefixseparator")
    val suffixseparator = jsonObject.getString("suffixseparator")

    return null
  }

  /**
    * 合并字段
    *
    * @param spark
    * @param mycache
    * @param stepId    组件ID
    * @param inputds   输入数据集
    * @param jsonStr   逻辑处理JSON字符串参数
    * @return 执行结果，如果成功，返回null,否则返回错误信息
    */
  def merge(spark: SparkSession, mycache: RDDCache, stepId: String, inputds: String, jsonStr: String): String = {
    var df = mycache.getValue(inputds).asInstanceOf[org.apache.spark.sql.DataFrame]
    if (df == null) {
      mycache.setValue(stepId, df)
      return s"[$inputds]的数据集为空";
    }
    if (df.count() == 0) {
      mycache.setValue(stepId, df)
      return s"[$inputds]的数据集为空";
    }
    val jsonObject = JSON.parseObject(jsonStr);
    val fields = jsonObject.getString("fields")
    val newfield = jsonObject.getString("newfield")
    val separator = jsonObject.getString("separator")
    return null
  }

  /**
    * 状态增量日志转换
    *
    * @param spark
    * @param mycache
    * @param stepId    组件ID
    * @param inputds   输入数据集
    * @param jsonStr   逻辑处理JSON字符串参数
    * @return 执行结果，如果成功，返回null,否则返回错误信息
    */
  def transStatusLog(spark: SparkSession, mycache: RDDCache, stepId: String, inputds: String, jsonStr: String): String = {
    // Passes the input through unchanged under stepId, with no null or empty check.
    mycache.setValue(stepId, mycache.getValue(inputds))
    return null
  }

  /**
    * 添加列
    *
    * @param spark
    * @param mycache
    * @param stepId     组件ID
    * @param inputds    输入数据集
    * @param addcolumns JSON字符串参数
    * @return 执行结果，如果成功，返回空字符串,否则返回错误信息
    */
  def AddColumn(spark: SparkSession, mycache: RDDCache, stepId: String, inputds: String, addcolumns: String): String = {
    var df1 = mycache.getValue(inputds).asInstanceOf[org.apache.spark.sql.DataFrame]
    if (df1 == null) {
      mycache.setValue(stepId, df1)
      return s"[$inputds]的数据集为空"
    }
    if (df1.count() == 0) {
      mycache.setValue(stepId, df1)
      return s"[$inputds]的数据集为空"
    }
    // Expects a JSON array of objects with field, converttype and, for fixed, value. Any other
    // converttype adds nothing.
    val jsonArray = JSON.parseArray(addcolumns)
    for (i <- 0 until jsonArray.size()) {
      val json = jsonArray.getJSONObject(i)
      val field = json.getString("field")
      val converttype = json.getString("converttype")
      if ("UUID".equalsIgnoreCase(converttype)) {
        // The UDF runs per row, so each row gets its own random UUID string, while fixed gives
        // every row the same value.
        val generateUUID = udf(() => UUID.randomUUID().toString)
        df1 = df1.withColumn(field, generateUUID())
      }
      else if ("fixed".equalsIgnoreCase(converttype)) {
        val fixedValue = udf(() => json.getString("value"))
        df1 = df1.withColumn(field, fixedValue())
      }
    }
    mycache.setValue(stepId, df1)
    ""
  }

  /**
    * 合并列
    *
    * @param spark
    * @param mycache
    * @param stepId      组件ID
    * @param inputds     输入数据集
    * @param newcolumn   新列的名称
    * @param colColumns  需要合并的列，用","分割
    * @param RemoveCol   是否移除原来的列
    * @return 执行结果，如果成功，返回空字符串,否则返回错误信息
    */
  def CollapseColumn(spark: SparkSession, mycache: RDDCache, stepId: String, inputds: String, newcolumn: String, colColumns: String, RemoveCol: Boolean): String = {
    var df1 = mycache.getValue(inputds).asInstanceOf[org.apache.spark.sql.DataFrame]
    if (df1 == null) {
      mycache.setValue(stepId, df1)
      return s"[$inputds]的数据集为空";
    }
    if (df1.count() == 0) {
      mycache.setValue(stepId, df1)
      return s"[$inputds]的数据集为空";
    }
    // An empty placeholder column is added first so the schema already has a slot for the new
    // column and its index can be found.
    val emptyValue = udf(() => {
      ""
    })
    var rowschemaAdded = df1.withColumn(newcolumn, emptyValue())

    // Column names are split on commas without trimming, so spaces become part of the names;
    // fieldIndex throws for a name that is not in the row.
    var cols = colColumns.split(",")
    import spark.implicits._
    val index = rowschemaAdded.columns.indexOf(newcolumn)
    // Each row becomes a copy with the placeholder replaced by a JSON text of the listed columns,
    // e.g. a=1 and b="x" become an object holding both; the original schema still fits because
    // only a string slot changed.
    val dt2 = rowschemaAdded.rdd.map(f => {
      var robj = new JSONObject()
      for (i <- 0 until cols.length)
        robj.put(cols(i), f.get(f.fieldIndex(cols(i))))
      var vals = f.toSeq.updated(index, robj.toJSONString)
      Row.fromSeq(vals)
    })
    var df3 = spark.createDataFrame(dt2, rowschemaAdded.schema)
    // Source columns are dropped only after the JSON text has been built from them.
    if (RemoveCol) {
      for (columnName <- cols) {
        df3 = df3.drop(df3(columnName))
      }
    }
    mycache.setValue(stepId, df3)
    return ""
  }

  /**
    * 转为为中文
    *
    * @param number 数字
    * @return 中文
    */
  private def toChinese(number: Long): String = {
    // Same digit-by-position scheme as the inline UDF in caseConversion, with index i holding the
    // digit for 10^i.
    val count = number.toString().reverse.toList.map(_.toString.toInt) //按位转化为list
    val num = List("零", "一", "二", "三", "四", "五", "六", "七", "八", "九")
    val numtype = List("", "十", "百", "千", "万", "十", "百", "千", "亿", "十", "百", "千")
    var ch = List[String]()
    for (i <- 0 until count.length - 1) {
      if (count(i + 1) == 0 && count(i) != 0) {
        ch :+= "零" + num(count(i)) + numtype(i) //此位不为零而下一位为零，前面补零
      }
      if (count(i + 1) != 0 && count(i) != 0) {
        ch :+= num(count(i)) + numtype(i) //此位与下一位均不为零
      }
      else {
        if (i == 4 && (count.length <= 7
          || count(4) != 0 || count(5) != 0 || count(6) != 0 || count(7) != 0)) {
          ch :+= "万" //补上万位单位
        }
        else if (i == 8) ch :+= "亿" //补上亿位单位
      }
    }
    ch :+= num(count.last) + numtype(count.length - 1) //添加最高位
    return ch.reverse.mkString("") //反转后拼接为中文数字
  }

  /**
    * 转为为中文金钱大写
    *
    * @param number 数字
    * @return 中文金钱大写
    */
  private def toChinesemoney(number: Long): String = {
    // Same scheme with the formal digit and unit characters, e.g. 25 gives "贰拾伍" before the suffix
    // is added.
    val count = number.toString().reverse.toList.map(_.toString.toInt) //按位转化为list
    val num = List("零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖")
    val numtype = List("", "拾", "佰", "仟", "万", "拾", "佰", "仟", "亿", "拾", "佰", "仟")
    var ch = List[String]()
    for (i <- 0 until count.length - 1) {
      if (count(i + 1) == 0 && count(i) != 0) {
        ch :+= "零" + num(count(i)) + numtype(i) //此位不为零而下一位为零，前面补零
      }
      if (count(i + 1) != 0 && count(i) != 0) {
        ch :+= num(count(i)) + numtype(i) //此位与下一位均不为零
      }
      else {
        if (i == 4 && (count.length <= 7
          || count(4) != 0 || count(5) != 0 || count(6) != 0 || count(7) != 0)) {
          ch :+= "万" //补上万位单位
        }
        else if (i == 8) ch :+= "亿" //补上亿位单位
      }
    }
    ch :+= num(count.last) + numtype(count.length - 1) //添加最高位
    // The currency suffix is appended once, after reversing, so it always ends the text.
    return ch.reverse.mkString("") + "元" //反转后拼接为中文大写金额
  }

  /**
    * 将中文数字转换为阿拉伯数字
    *
    * @param str
    * @return 转换后的数字
    */
  private def toNumber(str: String): Long = {
    var ret: Long = 0
    // Null or empty input returns 0.
    if (str != null && str != "") {
      val simpleNum = scala.collection.immutable.Map("零" -> 0, "一" -> 1, "二" -> 2, "三" -> 3, "四" -> 4, "五" -> 5
        , "六" -> 6, "七" -> 7, "八" -> 8, "九" -> 9)

      val simpleUnits = scala.collection.immutable.Map("十" -> 10, "百" -> 100, "千" -> 1000, "万" -> 10000, "亿" -> 100000000)

      def getNum(chnNum: String): BigInt = {
        var number: BigInt = 0
        val pattern =
          """[一二三四五六七八九][十百千]?""".r
        for (m <- pattern findAllIn chnNum) {
          if (m.length == 1) {
            number += simpleNum.get(m).get
          } else if (m.length == 2) {
            number += simpleNum.get(m(0).toString).get * simpleUnits.get(m(1).toString).get
          }
        }
        number
      }

      var sum: BigInt = 0
      // As in the inline UDF, a ten with no digit before it gains a one and zero characters are
      // removed before the split on the large units.
      var chn = str.replaceAll("""(?<![一二三四五六七八九])十""", "一十").replaceAll("零", "");
      val pattern2 =
        """[万亿]""".r
      val matchs2 = pattern2.findAllIn(chn)
      // Each large unit multiplies the text before it, e.g. "一亿二千万" gives 1 × 100000000 plus 2000
      // × 10000, which is 120000000.
      for (m <- matchs2) {
        var numpart = chn.substring(0, chn.indexOf(m))
        chn = chn.substring(chn.indexOf(m) + 1)
        sum += getNum(numpart) * simpleUnits.get(m).get
      }
      sum += getNum(chn)
      ret = sum.toLong
    }
    ret
  }
}
