/*
 * Implements Spark SQL step operators that load, transform, inspect and save DataFrames, passing
 * them between steps through an RDDCache keyed by step id. Loaders build a JSON parameter string
 * with the inner Params builder and hand it to input, which turns it into DataFrameReader options
 * and stores the result under stepId. Transformers read the upstream Dataset from pStepId and
 * store the derived one under stepId, and output reads pStepId and writes it out. A step must
 * therefore run after the step whose id it reads. Operators that change the cache return null on
 * success and a message string when the upstream Dataset is missing, while schema, count and show
 * return their results as strings.
 */
package com.quaralia.bigdata.operators

import java.util.{ List => JList }
import java.sql.DriverManager

import org.apache.spark.sql.{ SparkSession, Dataset }
import org.apache.spark.storage.StorageLevel
import com.quaralia.util.RDDCache

import com.alibaba.fastjson.{ JSON, JSONObject, JSONArray }
import com.alibaba.fastjson.serializer.SerializerFeature

import scala.collection.JavaConversions._

/**
 * Holds no state of its own; every Dataset passed between operators lives in the RDDCache
 * argument, so one instance can serve any number of steps.
 */
class DataSparkSQL {

  /**
   * 直接读取parquet文件，缓存dataframe
   */
  def input4Parquet(spark: SparkSession, mycache: RDDCache, stepId: String,
                    path: String
                   ): String = {
    // Serialises to {"format":"parquet","options":{"path":...}}, the shape input parses.
    val params: String = new Params("parquet")
      .addOption("path", path)
      .toString()

    input(spark, mycache, stepId, params)
  }

  /**
   * 直接读取json文件，缓存dataframe
   */
  def input4Json(spark: SparkSession, mycache: RDDCache, stepId: String,
                 path: String
                ): String = {
    val params: String = new Params("json")
      .addOption("path", path)
      .toString()

    input(spark, mycache, stepId, params)
  }

  /**
   * 直接读取jsonstr，缓存dataframe
   */
  def input4Jsonstr(spark: SparkSession, mycache: RDDCache, stepId: String,
                    str: String
                   ): String = {
    import spark.implicits._

    // The whole string becomes a single-element Dataset[String], which spark.read.json parses into
    // a DataFrame with an inferred schema.
    val jsonDataset = spark.createDataset(Seq(str))

    val df = spark.read.json(jsonDataset)

    mycache.setValue(stepId, df)

    return null
  }

  /**
   * 读取JDBC数据源，缓存dataframe
   *
   * @param jdbcurl   jdbc url
   * @param userName  用户名
   * @param passWord  密码
   * @param tableName 表名
   */
  def input4JDBC(spark: SparkSession, mycache: RDDCache, stepId: String,
                 jdbcurl: String,
                 userName: String,
                 passWord: String,
                 tableName: String
                ): String = {
    val params = new Params("jdbc")

    // Turning off pushDownPredicate makes Spark apply later filters itself instead of adding them
    // to the query sent to the database.
    params.addOption("url", jdbcurl)
      .addOption("user", userName)
      .addOption("password", passWord)
      .addOption("dbtable", tableName)
      .addOption("pushDownPredicate", "false")
    input(spark, mycache, stepId, params.toString())
  }

  /**
   * 分区方式读取jdbc表数据
   */
  def input4JDBCByPartitions(spark: SparkSession, mycache: RDDCache, stepId: String,
                             jdbcurl: String,
                             userName: String,
                             passWord: String,
                             tableName: String,
                             partitionCol: String,
                             partitionFrequency: Integer
                            ): String = {
    // One aggregate query fetches the partition column's range and the row count in a single round
    // trip; max and min are read as plain objects, so their type is not fixed here.
    val sql = s"select max($partitionCol) as max_val,min($partitionCol) as min_val,count(*) as count_val from $tableName"

    var conn: java.sql.Connection = null
    //获取分区上下界
    var result: (AnyRef, AnyRef, Int) = null
    // The connection is closed in finally whether the query succeeds or throws; a failure is
    // printed and rethrown, so no partitioned read is attempted.
    try {
      conn = DriverManager.getConnection(jdbcurl, userName, passWord)
      val statement = conn.createStatement()
      val rs = statement.executeQuery(sql)
      while (rs.next()) {
        // An aggregate without GROUP BY returns exactly one row, so the loop assigns result once.
        result = (rs.getObject("max_val"), rs.getObject("min_val"), rs.getInt("count_val"))
      }
    } catch {
      case e: Exception => e.printStackTrace
        throw e
    } finally {
      if (conn != null) {
        conn.close()
      }
    }
    /**
     * numPartitions = 记录数/partitionFrequency(每个分区记录条数) + 1(余数多分一个区)
     */
    val numPartitions = result._3 / partitionFrequency + 1

    // With 2500 rows and partitionFrequency 1000, numPartitions above is 2500/1000+1 = 3. With
    // 3000 rows it is 4, because the extra partition is added even when there is no remainder. A
    // partitionFrequency of zero throws ArithmeticException.
    val params = new Params("jdbc")

    // A null min or max, as an empty table returns, falls back to the bound "0"; Spark uses the
    // bounds only to split the column range into strides, not to filter rows.
    params.addOption("url", jdbcurl)
      .addOption("user", userName)
      .addOption("password", passWord)
      .addOption("dbtable", tableName)
      .addOption("pushDownPredicate", "false")
      .addOption("lowerBound", Option(result._2).getOrElse(0).toString())
      .addOption("upperBound", Option(result._1).getOrElse(0).toString())
      .addOption("numPartitions", numPartitions.toString())
      .addOption("partitionColumn", partitionCol)

    input(spark, mycache, stepId, params.toString())
  }

  /**
   * 读取hive数据源，缓存dataframe
   */
  def input4Hive(spark: SparkSession, mycache: RDDCache, stepId: String,
                 strSql: String
                ): String = {
    val df = spark.sql(strSql)

    mycache.setValue(stepId, df)

    return null
  }

  /**
   * 读取hbase数据源（尚未实现）
   */
  def input4HBase(spark: SparkSession, mycache: RDDCache, stepId: String
                 ): String = {
    // Returns a message string rather than null and leaves the cache untouched, so no Dataset
    // exists under stepId afterwards.
    return "尚未实现该算子"
  }

  /**
   * @params 加载参数，JSON格式，必须参数包括：
   *         1)format:           string类型，数据源格式，如：parquet，json，等
   *         2)options.path:     string类型，文件路径，支持本地文件系统，HDFS，等
   */
  def input(spark: SparkSession, mycache: RDDCache, stepId: String,
            params: String
           ): String = {
    // Expects params in the shape Params.toString produces: a format string plus an options object
    // whose values are strings.
    val paramsObj = JSON.parseObject(params)
    var df: Dataset[org.apache.spark.sql.Row] = null

    var dfr = spark.read.format(paramsObj.getString("format"))
    var paramsScalaMap: Map[String, String] = Map[String, String]()

    // getInnerMap exposes the fastjson object as a java.util.Map, which JavaConversions lets the
    // loop iterate as Scala pairs; a non-string value such as a number makes the cast throw
    // ClassCastException.
    for ((k, v) <- paramsObj.getJSONObject("options").getInnerMap()) {
      paramsScalaMap += (k -> classOf[String].cast(v))
    }
    dfr = dfr.options(paramsScalaMap)
    df = dfr.load()

    mycache.setValue(stepId, df)

    return null
  }

  /**
   * 输出dataframe至parquet文件
   */
  def output2Parquet(spark: SparkSession, mycache: RDDCache, pStepId: String,
                     path: String
                    ): String = {
    val params: String = new Params("parquet")
      .addOption("path", path)
      .toString()

    output(spark, mycache, pStepId, params)
  }

  /**
   * 输出dataframe至json文件
   */
  def output2Json(spark: SparkSession, mycache: RDDCache, pStepId: String,
                  path: String
                 ): String = {
    val params: String = new Params("json")
      .addOption("path", path)
      .toString()

    output(spark, mycache, pStepId, params)
  }

  /**
   * 输出dataframe至jdbc关系型数据库
   */
  def output2JDBC(spark: SparkSession, mycache: RDDCache, pStepId: String,
                  jdbcurl: String,
                  userName: String,
                  passWord: String,
                  tableName: String
                 ): String = {
    val params: String = new Params("jdbc")
      .addOption("url", jdbcurl)
      .addOption("user", userName)
      .addOption("password", passWord)
      .addOption("dbtable", tableName)
      .toString()

    output(spark, mycache, pStepId, params)
  }

  /**
   * 输出dataframe至hive
   */
  def output2Hive(spark: SparkSession, mycache: RDDCache, pStepId: String,
                  path: String
                 ): String = {
    return null
  }

  /**
   * 输出dataframe，具体数据源由params决定
   *
   * @params 保存参数，JSON格式，必须参数包括：
   *         1)format:           string类型，保存成的数据源格式，如：parquet，json，等
   *         2)options.path:     string类型，保存数据文件路径，支持本地文件系统，HDFS，等
   *         3)mode:             string类型，缺省值为error
   *         append：在目标路径追加文件，要求被append的dataframe和已存在的dataframe的schema需要兼容
   *         overwrite：覆盖
   *         ignore：若目标路径已有文件，则忽略本次保存操作
   *         error：若目标路径已有文件，则包异常
   */
  def output(spark: SparkSession, mycache: RDDCache, pStepId: String,
             params: String
            ): String = {
    // Class.cast lets a missing entry pass through as null, but it throws ClassCastException if
    // pStepId holds something other than a Dataset.
    val df: Dataset[org.apache.spark.sql.Row] = classOf[Dataset[org.apache.spark.sql.Row]].cast(mycache.getValue(pStepId))
    if (df == null) {
      return s"步骤[${pStepId}]的数据集为null"
    }

    val paramsObj = JSON.parseObject(params)
    //写数据
    var dfw = df.write
    // Without format the writer keeps Spark's default data source; DataFrameWriter.format and
    // options change the writer in place, so their results need not be reassigned.
    if (paramsObj.containsKey("format")) {
      dfw.format(paramsObj.getString("format"))
    }
    var paramsScalaMap: Map[String, String] = Map[String, String]()
    for ((k, v) <- paramsObj.getJSONObject("options").getInnerMap()) {
      paramsScalaMap += (k -> classOf[String].cast(v))
    }
    dfw.options(paramsScalaMap)
    // Spark accepts the mode names case-insensitively and throws IllegalArgumentException for any
    // other value.
    if (paramsObj.containsKey("mode")) {
      dfw = dfw.mode(paramsObj.getString("mode"))
    }

    // save runs the write job eagerly, so the whole upstream plan executes here.
    dfw.save()

    return null
  }

  /**
   * 选择需要的字段
   */
  def select(spark: SparkSession, mycache: RDDCache, stepId: String, pStepId: String,
             fields: String
            ): String = {
    // 算子参数检查
    var df: Dataset[org.apache.spark.sql.Row] = classOf[Dataset[org.apache.spark.sql.Row]].cast(mycache.getValue(pStepId))
    if (df == null) {
      return s"步骤[${pStepId}]的数据集为null"
    }

    // fields is a JSON array of column names, e.g. ["id","name"]; an empty array yields an empty
    // Array, whose head then throws NoSuchElementException.
    val fieldArr = list2Array(JSON.parseArray(fields, classOf[String]))

    // Spark's select(String, String*) takes the first column separately from the rest, hence the
    // head/tail split.
    df = df.select(fieldArr.head, fieldArr.tail: _*)

    // 多个输出数据集缓存
    mycache.setValue(stepId, df)

    return null
  }

  /**
   * 选择需要的字段，即可以使用字段，也可以使用表达式
   * expressions：JSON数组格式的字符串
   * 表达式数组：可以使用字段，也可以使用expr()表达式
   */
  def selectExpr(spark: SparkSession, mycache: RDDCache, stepId: String, pStepId: String,
                 expressions: String
                ): String = {
    // 算子参数检查
    var df: Dataset[org.apache.spark.sql.Row] = classOf[Dataset[org.apache.spark.sql.Row]].cast(mycache.getValue(pStepId))
    if (df == null) {
      return s"步骤[${pStepId}]的数据集为null"
    }

    // Each element may be a column name or a SQL expression, e.g. "price * 2 as double_price",
    // which selectExpr parses.
    val list = JSON.parseArray(expressions, classOf[String])
    var exprs: Array[String] = new Array[String](list.size());
    list.toArray(exprs);

    df = df.selectExpr(exprs: _*)

    // 多个输出数据集缓存
    mycache.setValue(stepId, df)

    return null
  }

  /**
   * 对列重新命名
   */
  def renamed(spark: SparkSession, mycache: RDDCache, stepId: String, pStepId: String,
              renames: String
             ): String = {
    // 算子参数检查
    var df: Dataset[org.apache.spark.sql.Row] = classOf[Dataset[org.apache.spark.sql.Row]].cast(mycache.getValue(pStepId))
    if (df == null) {
      return s"步骤[${pStepId}]的数据集为null"
    }

    // renames is an array of {"column":..,"newcolumn":..} objects applied in order, so renaming a
    // to b and then b to c leaves column c; a name that does not exist leaves df unchanged.
    val renamesObj = JSON.parseArray(renames)
    for (i <- 0 until renamesObj.size()) {
      val renameObj = renamesObj.getJSONObject(i)
      df = df.withColumnRenamed(renameObj.getString("column"), renameObj.getString("newcolumn"))
    }

    // 多个输出数据集缓存
    mycache.setValue(stepId, df)

    return null
  }

  /**
   * 删除相应的列
   */
  def drop(spark: SparkSession, mycache: RDDCache, stepId: String, pStepId: String, columns: String
          ): String = {
    // 算子参数检查
    var df: Dataset[org.apache.spark.sql.Row] = classOf[Dataset[org.apache.spark.sql.Row]].cast(mycache.getValue(pStepId))
    if (df == null) {
      return s"步骤[${pStepId}]的数据集为null"
    }

    val columnsObj = JSON.parseArray(columns, classOf[String])
    val columnsArr = new Array[String](columnsObj.size())
    columnsObj.toArray(columnsArr)

    // Names that are not columns of df are ignored by drop rather than failing.
    df = df.drop(columnsArr: _*)

    // 多个输出数据集缓存
    mycache.setValue(stepId, df)

    return null
  }

  /**
   * 选择limit限定的记录数
   */
  def limit(spark: SparkSession, mycache: RDDCache, stepId: String, pStepId: String,
            n: Int
           ): String = {
    // 算子参数检查
    var df: Dataset[org.apache.spark.sql.Row] = classOf[Dataset[org.apache.spark.sql.Row]].cast(mycache.getValue(pStepId))
    if (df == null) {
      return s"步骤[${pStepId}]的数据集为null"
    }

    // limit is lazy; rows are only taken when a later action such as count, show or output runs.
    df = df.limit(n)

    // 多个输出数据集缓存
    mycache.setValue(stepId, df)

    return null
  }

  /**
   * 获取上游算子的数据结构
   */
  def schema(spark: SparkSession, mycache: RDDCache, pStepId: String
            ): String = {
    val df: Dataset[org.apache.spark.sql.Row] = classOf[Dataset[org.apache.spark.sql.Row]].cast(mycache.getValue(pStepId))
    if (df == null) {
      return s"步骤[${pStepId}]的数据集为null，无法获取数据结构"
    }

    // Only top-level field names are returned, joined with commas, e.g. "id,name", without their
    // types.
    return df.schema.fieldNames.mkString(",")
  }

  /**
   * 获取上游算子的数据量
   */
  def count(spark: SparkSession, mycache: RDDCache, pStepId: String
           ): String = {
    val df: Dataset[org.apache.spark.sql.Row] = classOf[Dataset[org.apache.spark.sql.Row]].cast(mycache.getValue(pStepId))
    // A missing upstream Dataset reports "0" rather than an error message; otherwise count runs a
    // full Spark job.
    var count = if (df == null) 0L else df.count()

    return count.toString()
  }

  /**
   * 将上游算子的结果数据缓存起来。方便其他算子直接使用
   */
  def persist(spark: SparkSession, mycache: RDDCache,
              stepId: String, pStepId: String, storageLevel: String
             ): String = {
    val df: Dataset[org.apache.spark.sql.Row] = classOf[Dataset[org.apache.spark.sql.Row]].cast(mycache.getValue(pStepId))
    if (df == null) {
      return s"步骤[${pStepId}]的数据集为null"
    }
    // Level names follow StorageLevel.fromString, e.g. MEMORY_ONLY or DISK_ONLY, and an unknown
    // name throws IllegalArgumentException.
    var level = if (storageLevel == null || storageLevel == "") "MEMORY_AND_DISK" else storageLevel
    // persist marks the Dataset object itself, so the entry under pStepId shares the cached data;
    // the data is materialised on the first action.
    df.persist(StorageLevel.fromString(level))

    // With an empty stepId the Dataset is persisted but not registered under a new id.
    if (stepId != null && stepId != "") {
      mycache.setValue(stepId, df)
    }

    return null
  }

  /**
   * 获取前rowNumbers条记录
   */
  def show(spark: SparkSession, mycache: RDDCache, pStepId: String, rowNumbers: Int = 20
          ): String = {
    // 算子参数检查
    var df: Dataset[org.apache.spark.sql.Row] = classOf[Dataset[org.apache.spark.sql.Row]].cast(mycache.getValue(pStepId))
    if (df == null) {
      return null;
    }

    // A rowNumbers below 1, e.g. 0 or -5, falls back to 20.
    var num = rowNumbers
    if (num.isNaN() || num < 1)
      num = 20

    val columns = df.columns;
    val datasObj = new JSONArray()
    // take brings at most num rows to the driver, and each row becomes a JSON object keyed by
    // column name.
    for (row <- df.take(num)) yield {
      var dataObj = new JSONObject()
      for (column <- columns) {
        var index = row.fieldIndex(column)
        dataObj.put(column, row.get(index))
      }
      datasObj.add(dataObj)
    }

    // WriteMapNullValue keeps null fields as explicit nulls, so every row object lists all
    // columns.
    return JSON.toJSONString(datasObj, SerializerFeature.WriteMapNullValue)
  }

  /**
   * Copies a Java list into a Scala array and returns an empty array for null or empty input.
   */
  private def list2Array(list: JList[String]): Array[String] = {
    if (list == null || list.size() == 0) {
      return Array()
    }

    var arr = new Array[String](list.size())
    list.toArray(arr)

    return arr
  }

  /**
   * 内部类，加载或保存的参数
   */
  private[this] class Params {
    /**
     * Auxiliary constructor used by every loader and writer above; options starts empty and mode
     * stays null.
     */
    def this(format: String) = {
      this()
      this.format = format;
    }

    def this(format: String, mode: String) = {
      this(format)
      this.mode = mode;
    }

    /**
     * Values go in only as strings through addOption, which input and output rely on when casting
     * them.
     */
    var options: JSONObject = new JSONObject()
    var format: String = null
    var mode: String = null

    /**
     * Returns this so calls can be chained; putting an existing key replaces its value.
     */
    def addOption(key: String, value: String): Params = {
      options.put(key, value)

      return this
    }

    /**
     * Produces {"format":...,"options":{...},"mode":...}, leaving out format and mode when they
     * are null or empty; options is always present, even as {}.
     */
    override def toString(): String = {
      var params = new JSONObject()
      if (format != null && format != "") {
        params.put("format", format)
      }
      params.put("options", options)
      if (mode != null && mode != "") {
        params.put("mode", mode)
      }

      return JSON.toJSONString(params, SerializerFeature.EMPTY: _*)
    }
  }
}
