/*
 * Turns a JSON Kafka topic into a chain of Spark Streaming steps that hand their results to each
 * other through an RDDCache. readkafkahdp creates the single StreamingContext under the key "ssc"
 * and a DStream[Row]. Each later step reads its parent's "<id>_stream", "<id>_fieldsname" and
 * "<id>_fieldstype" entries and writes its own under its stepId. Names and types are comma-joined
 * strings whose positions match the Row columns. Output steps only register foreachRDD actions, so
 * all transforms and outputs must be set up before dataPreviewWithCount or keeprun starts the
 * context.
 */
package com.quaralia.bigdata.operators

import java.io.IOException
import java.util
import java.util.UUID

import com.quaralia.bigdata.huawei.login.ComFunction
import com.quaralia.core.utils.string.StringUtil
import com.quaralia.util.RDDCache
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.hbase.client._
import org.apache.hadoop.hbase.util.Bytes
import org.apache.hadoop.hbase.{HBaseConfiguration, TableName}
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.sql.{DataFrame, Row, SparkSession}
import org.apache.spark.streaming.dstream.{DStream, ReceiverInputDStream}
import org.apache.spark.streaming.kafka010.{ConsumerStrategies, KafkaUtils, LocationStrategies}
import org.apache.spark.streaming.{Seconds, StreamingContext}
import org.slf4j.LoggerFactory

import scala.collection.mutable.ArrayBuffer

/**
 * Must be Serializable because the DStream closures call this instance's helpers (parseString,
 * parseDouble, saveToHBase) on executors, which captures the instance.
 */
class StreamOperate extends Serializable {
  /**
    * 将kafka主题转换为DStream
    */
  def readkafkahdp(spark: SparkSession, mycache: RDDCache, stepId: String, kafkaAddr: String, kafkatopic: String, groupId: String, fieldsname: String, fieldstype: String, sec: Long): String = {
    var ssc: StreamingContext = null

    // Only the first call builds a context and a stream. Later calls reuse the cached context,
    // store no "_stream" entry for their stepId, and only write the field metadata below.
    if (mycache.getValue("ssc") == null) {
      println("readkafkahdp=====ssc为null")
      // Each micro-batch covers sec seconds.
      ssc = new StreamingContext(spark.sparkContext, Seconds(sec))
      mycache.setValue("ssc", ssc)

      var sgroupId = groupId
      // An empty groupId becomes a random group such as tmp_<uuid with underscores>, so this
      // consumer shares committed offsets with no other group.
      if ("".equals(sgroupId)) {
        sgroupId = "tmp_" + UUID.randomUUID().toString.replace("-", "_")
      }

      println("订阅的kafkaaddress地址为:" + kafkaAddr)
      println("订阅的topic为:" + kafkatopic)
      println("groupid为jdbc中的group为:" + sgroupId)

      val kafkaParams = Map[String, Object]("bootstrap.servers" -> kafkaAddr, "key.deserializer" -> "org.apache.kafka.common.serialization.StringDeserializer", "value.deserializer" -> "org.apache.kafka.common.serialization.StringDeserializer", "group.id" -> sgroupId)
      ssc.sparkContext.broadcast(kafkaParams)

      // A direct stream on the topic, consuming with kafkaParams.
      val messages = KafkaUtils.createDirectStream[String, String](ssc, LocationStrategies.PreferConsistent, ConsumerStrategies.Subscribe[String, String](Seq(kafkatopic), kafkaParams))

      // These two lists are parallel: entry i names and types Row column i, for example
      // "method,cost" with "string,double".
      var fieldsnamelst = fieldsname.split(",")
      var fieldstypelst = fieldstype.split(",")

      val lines: DStream[String] = messages.map(_.value)

      val df2 = lines.map(f => {
        // parseFull returns None for text that is not JSON, so .get throws and fails the batch. A
        // top-level JSON array fails the cast to Map.
        val jsonObj: Option[Any] = scala.util.parsing.json.JSON.parseFull(f)
        val map: Map[String, Any] = jsonObj.get.asInstanceOf[Map[String, Any]]
        val a = new util.ArrayList[Any]()
        // Only "string" and "double" add a value, so any other type yields a Row shorter than
        // fieldsname. For {"method":"GET","cost":"3.5"} this builds Row("GET", 3.5), and a missing
        // key gives "none" or 0.
        for (i <- 0 to fieldsnamelst.length - 1) {
          if (fieldstypelst(i) == "string") {
            a.add(parseString(map.get(fieldsnamelst(i))))
          } else if (fieldstypelst(i) == "double") {
            a.add(parseDouble(map.get(fieldsnamelst(i))))
          }
        }
        Row.fromSeq(a.toArray.toSeq)
      })

      mycache.setValue(s"${stepId}_stream", df2)
    } else {
      println("readkafkahdp=====ssc不为null")
      ssc = mycache.getValue("ssc").asInstanceOf[StreamingContext]
    }
    // Written on every call, including the reuse branch, so the stepId always has metadata for
    // downstream steps.
    mycache.setValue(s"${stepId}_fieldsname", fieldsname)
    mycache.setValue(s"${stepId}_fieldstype", fieldstype)
    ""
  }

  /**
    * 对stream进行过滤筛选
    */
  def tableFilter(spark: SparkSession, mycache: RDDCache, stepId: String, inputds: String, tableWhereFilter: String): String = {
    val df = mycache.getValue(s"${inputds}_stream").asInstanceOf[DStream[Row]]

    var fieldsnamelst = mycache.getValue(s"${inputds}_fieldsname").asInstanceOf[String].split(",")
    var fieldstypelst = mycache.getValue(s"${inputds}_fieldstype").asInstanceOf[String].split(",")
    // Keeps only rows whose first column equals "GET". getString throws if column 0 is not a
    // String. The field lists pass through unchanged.
    var resultdf = df.filter(f => f.getString(0).equals("GET"))
    mycache.setValue(s"${stepId}_stream", resultdf)
    mycache.setValue(s"${stepId}_fieldsname", fieldsnamelst.mkString(","))
    mycache.setValue(s"${stepId}_fieldstype", fieldstypelst.mkString(","))

    ""
  }

  /**
    * stream和表的join操作
    */
  def tableJoin(spark: SparkSession, mycache: RDDCache, stepId: String, pstepId1: String, pstepId2: String, field1: String, field2: String, jointype: String, allfield1: String, allfield2: String): String = {
    // The cached context is needed at 120 to broadcast the lookup table. Without it that line
    // throws a NullPointerException.
    var ssc: StreamingContext = null
    if (mycache.getValue("ssc") != null) {
      ssc = mycache.getValue("ssc").asInstanceOf[StreamingContext]
    }
    val df = mycache.getValue(s"${pstepId1}_stream").asInstanceOf[DStream[Row]]
    // pstepId2 is a plain cache key holding a batch DataFrame, not a stream entry.
    val df2 = mycache.getValue(pstepId2).asInstanceOf[DataFrame]
    var fieldsnamelst = mycache.getValue(s"${pstepId1}_fieldsname").asInstanceOf[String].split(",")
    var fieldstypelst = mycache.getValue(s"${pstepId1}_fieldstype").asInstanceOf[String].split(",")

    var broadcastdf: Broadcast[Map[String, Row]] = null
    // A map already broadcast under "<pstepId2>_broadcastdf" is reused. This method never stores
    // that key itself, so otherwise the table is collected and broadcast again on each call.
    if (mycache.containsKey(pstepId2 + "_broadcastdf")) {
      broadcastdf = mycache.getValue(pstepId2 + "_broadcastdf").asInstanceOf[Broadcast[Map[String, Row]]]
    } else {
      // collect pulls the whole table to the driver. Rows are keyed by the string form of field2,
      // so a later duplicate key overwrites an earlier one, and a null key throws on toString.
      var field2_index = df2.columns.indexOf(field2)
      val df2_1 = df2.rdd.map(f => (f.get(field2_index), f)).collect()
      var v = Map[String, Row]()
      for (item <- df2_1) {
        v += (item._1.toString -> item._2)
      }

      broadcastdf = ssc.sparkContext.broadcast(v)
    }

    var indexfield1 = fieldsnamelst.indexOf(field1)
    var allfield2lst = allfield2.split(",")

    // Left-join per row: every stream column is kept, then one value per allfield2 name from the
    // matching table row, or None for each when nothing matches. Stream ("GET","u1") keyed on "u1"
    // with table row name "x" and allfield2 "name" gives ("GET","u1","x").
    val newdf = df.mapPartitions(iter => {
      iter.map(f2 => {
        val seq = f2.toSeq
        val a = new util.ArrayList[Any]()
        for (item <- seq.toList) {
          a.add(item)
        }
        // The join column must hold a String in the stream row, because getString is used for the
        // lookup.
        var vx = broadcastdf.value.get(f2.getString(indexfield1))
        if (vx == None) {
          for (i <- 0 to allfield2lst.length - 1) {
            a.add(None)
          }
        } else {
          for (i <- 0 to allfield2lst.length - 1) {
            a.add(vx.get.get(vx.get.fieldIndex(allfield2lst(i))))
          }
        }
        Row.fromSeq(a.toArray.toSeq)
      })
    })

    // Maps column names to Spark dtype names such as "StringType" or "DoubleType". These are the
    // type strings appended for the table columns.
    var v2 = Map[String, String]()
    for (item <- df2.dtypes) {
      v2 += (item._1 -> item._2)
    }

    var typlst = ArrayBuffer[String]()
    for (item <- allfield2lst) {
      // get throws NoSuchElementException when an allfield2 name is not a column of the table.
      typlst.append(v2.get(item).get)
    }

    // The alias is the text before the first "-", so "12-ab" becomes "12".
    var aliasStep1 = pstepId1
    if (pstepId1.contains("-")) {
      aliasStep1 = pstepId1.substring(0, pstepId1.indexOf("-"))
    }

    var aliasStep2 = pstepId2
    if (pstepId2.contains("-")) {
      aliasStep2 = pstepId2.substring(0, pstepId2.indexOf("-"))
    }

    // Output names are prefixed per side: stream field "cost" of step "12-ab" becomes "f12_cost",
    // and table field "name" of step "7" becomes "s7_name".
    var resultfield = ArrayBuffer[String]()
    for (item <- 0 to fieldsnamelst.length - 1) {
      resultfield.append(s"f${aliasStep1}_${fieldsnamelst(item)}")
    }

    for (item1 <- 0 to allfield2lst.length - 1) {
      resultfield.append(s"s${aliasStep2}_${allfield2lst(item1)}")
    }

    fieldstypelst = fieldstypelst ++ typlst

    mycache.setValue(s"${stepId}_stream", newdf)
    mycache.setValue(s"${stepId}_fieldsname", resultfield.mkString(","))
    mycache.setValue(s"${stepId}_fieldstype", fieldstypelst.mkString(","))

    ""
  }

  /**
    * stream的分组聚合操作
    */
  def tableGroup(spark: SparkSession, mycache: RDDCache, stepId: String, pstepId: String, groupcol: String, aggregatecol: String, groupcoltype: String): String = {
    val df = mycache.getValue(s"${pstepId}_stream").asInstanceOf[DStream[Row]]

    var fieldsnamelst = mycache.getValue(s"${pstepId}_fieldsname").asInstanceOf[String].split(",")
    var fieldstypelst = mycache.getValue(s"${pstepId}_fieldstype").asInstanceOf[String].split(",")
    var aggregatecollst = aggregatecol.split(",")
    var groupcoltypelst = groupcoltype.split(",")

    // The group column must hold Strings, since getString reads the key at 208.
    var groupcolindex = fieldsnamelst.indexOf(groupcol)

    // aggregatecol and groupcoltype are parallel lists. A "count" entry contributes the Int 1, and
    // every other entry contributes the raw column value to be reduced.
    val df2 = df.map(f => {
      val a = new util.ArrayList[Any]()
      for (i <- 0 to aggregatecollst.length - 1) {
        if (groupcoltypelst(i) == "count") {
          a.add(1)
        } else {
          a.add(f.get(fieldsnamelst.indexOf(aggregatecollst(i))))
        }
      }

      (f.getString(groupcolindex), Row.fromSeq(a.toArray.toSeq))
    })

    // Reduces within each batch only; nothing carries over between batches. "sum" and "max" need
    // Double values. Unknown operations add nothing, shifting later positions. Rows ("GET",2.0)
    // and ("GET",3.0) with "cost"/"sum" reduce to 5.0 under key "GET".
    val df3 = df2.reduceByKey((f1, f2) => {
      val a = new util.ArrayList[Any]()
      for (i <- 0 to aggregatecollst.length - 1) {
        if (groupcoltypelst(i) == "sum") {
          a.add(f1.getDouble(i) + f2.getDouble(i))
        } else if (groupcoltypelst(i) == "max") {
          a.add(Math.max(f1.getDouble(i), f2.getDouble(i)))
        } else if (groupcoltypelst(i) == "count") {
          a.add(f1.getInt(i) + f2.getInt(i))
        }
      }
      Row.fromSeq(a.toArray.toSeq)
    })

    // Flattens (key, aggregates) back into a single Row with the key first.
    val newdf = df3.map(f => {
      val a = new util.ArrayList[Any]()
      a.add(f._1)
      for (i <- 0 to aggregatecollst.length - 1) {
        a.add(f._2.get(i))
      }

      Row.fromSeq(a.toArray.toSeq)
    })

    var fieldsnamelst2 = ArrayBuffer[String]()
    fieldsnamelst2.append(groupcol)
    for (item <- 0 to aggregatecollst.length - 1) {
      // Names join the operation and the column, e.g. "sumcost" or "countcost".
      fieldsnamelst2.append(s"${groupcoltypelst(item)}${aggregatecollst(item)}")
    }

    var fieldstypelst2 = ArrayBuffer[String]()
    // Each aggregate column keeps its source column's type, even for "count", whose values are
    // Ints.
    fieldstypelst2.append(fieldstypelst(groupcolindex))
    for (i <- 0 to aggregatecollst.length - 1) {
      var index = fieldsnamelst.indexOf(aggregatecollst(i))
      fieldstypelst2.append(fieldstypelst(index))
    }

    mycache.setValue(s"${stepId}_stream", newdf)
    mycache.setValue(s"${stepId}_fieldsname", fieldsnamelst2.mkString(","))
    mycache.setValue(s"${stepId}_fieldstype", fieldstypelst2.mkString(","))
    ""
  }

  /**
    * 对stream进行预览
    */
  def dataPreviewWithCount(spark: SparkSession, mycache: RDDCache, pstepId: String, rowNumber: Int, time: Long): String = {
    // The context must already be cached by readkafkahdp. Otherwise ssc.start at 283 throws a
    // NullPointerException.
    var ssc: StreamingContext = null
    if (mycache.getValue("ssc") != null) {
      ssc = mycache.getValue("ssc").asInstanceOf[StreamingContext]
    }
    val df = mycache.getValue(s"${pstepId}_stream").asInstanceOf[DStream[Row]]

    var fieldsnamelst = mycache.getValue(s"${pstepId}_fieldsname").asInstanceOf[String].split(",")
    var fieldstypelst = mycache.getValue(s"${pstepId}_fieldstype").asInstanceOf[String].split(",")

    // The count is always the literal "-1". Records are appended to the data array as they arrive.
    var result = """{"count":"-1","data":["""
    // The foreachRDD body runs on the driver, and take brings up to rowNumber rows of each batch
    // there. Across several batches in the window, the total can exceed rowNumber.
    df.foreachRDD(rdd => {
      rdd.take(rowNumber).foreach(record => {
        // Adds a comma before every record except the first, since only right after "[" does the
        // string end with "[".
        if (!result.endsWith("[") && !result.endsWith("{")) {
          result = s"${result},"
        }
        val map = new util.HashMap[String, Any]
        for (i <- 0 to fieldsnamelst.length - 1) {
          map.put(fieldsnamelst(i), record.get(i))
        }
        import com.alibaba.fastjson.JSON
        val str = JSON.toJSON(map)
        result = result + str
      })
    })

    ssc.start()

    // time is in milliseconds. The preview collects whatever batches complete within that window.
    ssc.awaitTerminationOrTimeout(time)
    // stop(false) leaves the SparkContext running. Clearing "ssc" makes the next readkafkahdp
    // build a fresh context, because a stopped StreamingContext cannot be started again.
    ssc.stop(false)
    mycache.setValue("ssc", null)

    // Closes the array and object, giving {"count":"-1","data":[{...},{...}]}.
    result = s"${result}]}"
    result
  }

  /**
    * 测试打印输出
    */
  def testprint(spark: SparkSession, mycache: RDDCache, pstepId: String): Unit = {
    val df = mycache.getValue(s"${pstepId}_stream").asInstanceOf[DStream[Row]]

    var fieldsnamelst = mycache.getValue(s"${pstepId}_fieldsname").asInstanceOf[String].split(",")
    var fieldstypelst = mycache.getValue(s"${pstepId}_fieldstype").asInstanceOf[String].split(",")
    // rdd.foreach runs on executors, so these lines appear in executor output, not the driver's.
    df.foreachRDD(rdd => {
      rdd.foreach(f => {
        val map = new util.HashMap[String, Any]
        for (i <- 0 to fieldsnamelst.length - 1) {
          map.put(fieldsnamelst(i), f.get(i))
        }
        import com.alibaba.fastjson.JSON
        println(JSON.toJSON(map))
      })
    })
  }

  /**
    * 保存结果到hbase中
    */
  def savehbase(spark: SparkSession, mycache: RDDCache, targetTableName: String, pstepId: String): String = {
    //先执行认证
    ComFunction.loginFromSvr()

    val df = mycache.getValue(s"${pstepId}_stream").asInstanceOf[DStream[Row]]
    var fieldsnamelst = mycache.getValue(s"${pstepId}_fieldsname").asInstanceOf[String].split(",")
    var fieldstypelst = mycache.getValue(s"${pstepId}_fieldstype").asInstanceOf[String].split(",")

    // Each record is written by its own saveToHBase call, which opens and closes an HBase
    // connection per row.
    df.foreachRDD(rdd => {
      rdd.foreach(f => {
        val map = new util.HashMap[String, Any]
        val map1 = new util.HashMap[String, Any]
        for (i <- 0 to fieldsnamelst.length - 1) {
          map.put(fieldsnamelst(i), f.get(i))
          map1.put(fieldsnamelst(i), fieldstypelst(i))
        }
        import com.alibaba.fastjson.JSON
        println(JSON.toJSON(map))
        println(JSON.toJSON(map1))

        var put: Put = null
        if (StringUtil.isNotBlank(map)) {
          // The row key is the value of the "apiguid" column. A stream without that field throws a
          // NullPointerException here.
          put = new Put(Bytes.toBytes(map.get("apiguid").toString)) //主键
          for (i <- 0 to fieldsnamelst.length - 1) {
            // Only columns typed "string" or "double" are written, all under column family
            // "default". Other type names, such as the dtype names added by tableJoin, are
            // skipped.
            if (map1.get(fieldsnamelst(i)) == "string") {
              put.addColumn(Bytes.toBytes("default"), Bytes.toBytes(fieldsnamelst(i)), Bytes.toBytes(map.get(fieldsnamelst(i)).toString))
            }

            if (map1.get(fieldsnamelst(i)) == "double") {
              // The value is reparsed from its text and stored as HBase's 8-byte double encoding.
              put.addColumn(Bytes.toBytes("default"), Bytes.toBytes(fieldsnamelst(i)), Bytes.toBytes(map.get(fieldsnamelst(i)).toString.toDouble))
            }
          }

          saveToHBase(put, targetTableName)
        }
      })
    })
    ""
  }

  /**
    * 保存结果到hbase中
    */
  def savehbasehdp(spark: SparkSession, mycache: RDDCache, targetTableName: String, pstepId: String): String = {
    // Same row-by-row HBase write as savehbase, but without the login call and without printing
    // each record.
    val df = mycache.getValue(s"${pstepId}_stream").asInstanceOf[DStream[Row]]
    var fieldsnamelst = mycache.getValue(s"${pstepId}_fieldsname").asInstanceOf[String].split(",")
    var fieldstypelst = mycache.getValue(s"${pstepId}_fieldstype").asInstanceOf[String].split(",")

    df.foreachRDD(rdd => {
      rdd.foreach(f => {
        val map = new util.HashMap[String, Any]
        val map1 = new util.HashMap[String, Any]
        for (i <- 0 to fieldsnamelst.length - 1) {
          map.put(fieldsnamelst(i), f.get(i))
          map1.put(fieldsnamelst(i), fieldstypelst(i))
        }

        var put: Put = null
        if (StringUtil.isNotBlank(map)) {
          put = new Put(Bytes.toBytes(map.get("apiguid").toString)) //主键
          for (i <- 0 to fieldsnamelst.length - 1) {
            if (map1.get(fieldsnamelst(i)) == "string") {
              put.addColumn(Bytes.toBytes("default"), Bytes.toBytes(fieldsnamelst(i)), Bytes.toBytes(map.get(fieldsnamelst(i)).toString))
            }

            if (map1.get(fieldsnamelst(i)) == "double") {
              put.addColumn(Bytes.toBytes("default"), Bytes.toBytes(fieldsnamelst(i)), Bytes.toBytes(map.get(fieldsnamelst(i)).toString.toDouble))
            }
          }

          saveToHBase(put, targetTableName)
        }
      })
    })
    ""
  }

  /**
    * 流式任务启动
    */
  def keeprun(spark: SparkSession, mycache: RDDCache): String = {
    var ssc: StreamingContext = null
    if (mycache.getValue("ssc") != null) {
      println(s"keeprun===========mycache$mycache")
      ssc = mycache.getValue("ssc").asInstanceOf[StreamingContext]
    }

    // Throws a NullPointerException if no context is cached. awaitTermination blocks until the
    // context is stopped elsewhere, so this method returns only then.
    ssc.start()
    ssc.awaitTermination()
    ""
  }

  /**
    * string转int
    */
  def parseInt(obj: Option[Any]): Integer = {
    // null, None or text that is not an integer all give 0. "12" gives 12, while "1.5" gives 0.
    try {
      if (obj != null) {
        if (obj != None) {
          Integer.parseInt(obj.get.toString)
        } else {
          0
        }
      } else {
        0
      }
    } catch {
      case _: Throwable => 0
    }
  }

  /**
    * 转string
    */
  def parseString(obj: Option[Any]): String = {
    // Missing values become "none". Non-strings use toString, so a JSON number 3, which Scala's
    // JSON parser yields as a Double, becomes "3.0".
    try {
      if (obj != null) {
        if (obj != None) {
          if (obj.get.isInstanceOf[String]) {
            obj.get.asInstanceOf[String]
          } else {
            obj.get.toString
          }
        } else {
          "none"
        }
      } else {
        "none"
      }
    } catch {
      case _: Throwable => "none"
    }
  }

  /**
    * 转float
    */
  def parseFloat(obj: Option[Any]): Float = {
    try {
      if (obj != null) {
        if (obj != None) {
          // The value is cast to String, so a Double from the JSON parser throws
          // ClassCastException and the catch returns 0.
          java.lang.Float.parseFloat(obj.get.asInstanceOf[String])
        } else {
          0
        }
      } else {
        0
      }
    } catch {
      case _: Throwable => 0
    }
  }

  /**
    * 转double
    */
  def parseDouble(obj: Option[Any]): Double = {
    try {
      if (obj != null) {
        if (obj != None) {
          // JSON numbers arrive as Double and pass straight through. Strings are parsed, so "2.5"
          // gives 2.5. Failures print the exception and give 0.
          if (obj.get.isInstanceOf[Double]) {
            obj.get.asInstanceOf[Double]
          } else {
            java.lang.Double.parseDouble(obj.get.toString)
          }
        } else {
          0
        }
      } else {
        0
      }
    } catch {
      case e: Throwable => println(e)
        0
    }
  }

  /**
    * 保存到hbase（单条插入）
    */
  def saveToHBase(put: Put, tableName: String): Unit = {
    val logger = LoggerFactory.getLogger(this.getClass)
    logger.info("已消费到数据--------------------------")
    println("已消费到数据--------------------------")
    var table: Table = null
    var connection: Connection = null
    try {
      // A new configuration, read from the hbase-site on the classpath, and a new connection are
      // made for every put.
      val conf: Configuration = HBaseConfiguration.create()
      connection = ConnectionFactory.createConnection(conf)
      table = connection.getTable(TableName.valueOf(tableName))
      println("已消费到数据--------------------------1")
      table.put(put)
      println("已消费到数据--------------------------2")
    } catch {
      // Write errors are logged and swallowed, so a failed put does not fail the Spark batch.
      case e: Exception =>
        e.printStackTrace()
        logger.error("入hbase出错", e)
        println("入hbase出错" + e.toString)
    } finally {
      // The table is closed before its connection. Each close error is only printed, so the second
      // close still runs.
      if (table != null)
        try {
          table.close()
        } catch {
          case e: IOException =>
            e.printStackTrace()
        }
      if (connection != null)
        try {
          // 关闭Hbase连接.
          connection.close()
        } catch {
          case e: IOException =>
            e.printStackTrace()
        }
    }
  }
}
