/*
 * Tests steps that write to HBase and read Kafka streams, against running HBase and Kafka servers.
 * readTopic creates a fresh topic and registers a readkafka stream on it. sendLater waits until
 * the StreamingContext cached under "ssc" is active, then sends three JSON messages. Stream
 * previews and continueprocess run that context, and the tests leave "ssc" null so the next stream
 * test starts clean.
 */
package com.quaralia.bigdata

import java.util.{Properties, UUID}

import com.alibaba.fastjson.JSON
import com.quaralia.bigdata.LabTestSupport._
import com.quaralia.bigdata.operators.StreamOperate
import com.quaralia.util.RDDCache
import org.apache.hadoop.hbase.util.Bytes
import org.apache.kafka.clients.admin.{AdminClient, NewTopic}
import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord}
import org.apache.spark.streaming.{StreamingContext, StreamingContextState}
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

/**
  * Jobs on the real HBase and Kafka servers that servers/start.sh starts (HBase through
  * HBaseConfiguration.create(), i.e. ZooKeeper on localhost:2181; Kafka at lab.kafka, 127.0.0.1:9092).
  */
class HBaseKafkaJobsTest {
  private val s = spark
  import s.implicits._

  /**
   * Kafka bootstrap servers, which the lab.kafka system property can override.
   */
  private val kafka = System.getProperty("lab.kafka", "127.0.0.1:9092")
  private val streams = new StreamOperate()

  /** A new topic, and a stream on it read by readkafka under step: method, apiguid (strings), size (double). */
  private def readTopic(step: String): String = {
    // A random topic name keeps one test's messages out of another test's stream.
    val topic = "lab_" + UUID.randomUUID().toString.replace("-", "")
    val props = new Properties()
    props.put("bootstrap.servers", kafka)
    val admin = AdminClient.create(props)
    // get() waits until the topic is created, so the stream subscribes to a topic that already
    // exists.
    try admin.createTopics(java.util.Collections.singleton(new NewTopic(topic, 1, 1.toShort))).all().get()
    finally admin.close()
    // Clears any context cached by an earlier test before readkafka registers the new stream.
    RDDCache.getInstance().setValue("ssc", null)
    // readkafka returns an empty string on success. The three message fields are typed string,
    // string and double.
    assertEquals("", run("readkafka", "stepid" -> step, "kafkaAddr" -> kafka, "kafkatopic" -> topic, "groupId" -> "",
      "fieldsname" -> "method,apiguid,size", "fieldstype" -> "string,string,double", "sec" -> "1"))
    topic
  }

  /** Sends the messages once the shared StreamingContext runs (the stream reads from the latest offsets). */
  private def sendLater(topic: String): Thread = {
    val thread = new Thread(() => {
      // Stops waiting after 60 seconds and sends anyway.
      val deadline = System.currentTimeMillis() + 60000
      def running = RDDCache.getInstance().getValue("ssc") match {
        case ssc: StreamingContext => ssc.getState() == StreamingContextState.ACTIVE
        case _ => false
      }
      while (!running && System.currentTimeMillis() < deadline) Thread.sleep(200)
      // Gives the newly active stream a moment before the messages arrive.
      Thread.sleep(1000)
      val props = new Properties()
      props.put("bootstrap.servers", kafka)
      props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer")
      props.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer")
      val producer = new KafkaProducer[String, String](props)
      // Expected totals: apiguid a has sizes 1.5 and 2 (sum 3.5, two messages), and b has 4 (one
      // message).
      Seq("""{"method":"GET","apiguid":"a","size":1.5}""", """{"method":"POST","apiguid":"a","size":2}""",
        """{"method":"GET","apiguid":"b","size":4}""").foreach(m => producer.send(new ProducerRecord(topic, m)))
      producer.close()
    })
    thread.start()
    thread
  }

  /** The preview's rows, as maps. */
  private def preview(step: String, millis: Long): List[Map[String, AnyRef]] = {
    // The preview's JSON holds a data array of row objects, and each becomes a Scala map.
    val result = JSON.parseObject(streams.dataPreviewWithCount(spark, RDDCache.getInstance(), step, 100, millis))
    result.getJSONArray("data").asScala.map(_.asInstanceOf[java.util.Map[String, AnyRef]].asScala.toMap).toList
  }

  @Test
  def writeTempDataPutsRowsIntoHBase(): Unit = {
    // The step receives the lowercase name t_hb but writes into T_HB, so the table is created in
    // uppercase.
    createTable("T_HB", "info")
    put("hb", Seq(("r1", "x", 1), ("r2", "y", 2)).toDF("key", "a", "b"))
    // The first listed field, key, becomes the row key, and a and b become columns of the info
    // family.
    assertNull(run("writeTempData", "ds" -> "hb", "outputtable" -> "t_hb", "fields" -> "key;a;b"))
    assertEquals("x", Bytes.toString(cell("T_HB", "r1", "info", "a")))
    // Numbers are stored as their text, so 2 reads back as "2".
    assertEquals("2", Bytes.toString(cell("T_HB", "r2", "info", "b")))
    try {
      run("writeTempData", "ds" -> "hb", "outputtable" -> "t_hb_missing", "fields" -> "key;a;b")
      fail("writing to a table that does not exist fails the step")
    } catch {
      // The error names the missing table in uppercase.
      case e: Exception => assertTrue(e.toString, e.toString.contains("T_HB_MISSING"))
    }
  }

  @Test
  def kafkaMessagesAreGroupedInThePreview(): Unit = {
    val topic = readTopic("k1")
    // Groups stream k1 by apiguid with the sum of size and the count of apiguid. The output
    // columns are named sumsize and countapiguid.
    streams.tableGroup(spark, RDDCache.getInstance(), "k2", "k1", "apiguid", "size,apiguid", "sum,count")
    sendLater(topic)
    val rows = preview("k2", 12000)
    // groups are per batch: add the batches up
    val totals = rows.groupBy(_("apiguid")).map { case (key, group) =>
      key -> (group.map(_("sumsize").toString.toDouble).sum, group.map(_("countapiguid").toString.toInt).sum)
    }
    assertEquals(Map("a" -> (3.5, 2), "b" -> (4.0, 1)), totals)
    // After the preview, no context is left cached under ssc.
    assertNull(RDDCache.getInstance().getValue("ssc"))
  }

  @Test
  def streamFilterAndJoinWithATable(): Unit = {
    val topic = readTopic("k5")
    // Keeps only GET messages. The join below matches apiguid with uid in the cached table
    // users-1.
    streams.tableFilter(spark, RDDCache.getInstance(), "k6", "k5", "method = 'GET'")
    put("users-1", Seq(("a", "ann"), ("b", "bob")).toDF("uid", "uname"))
    streams.tableJoin(spark, RDDCache.getInstance(), "k7", "k6", "users-1", "apiguid", "uid", "inner", "", "uname")
    sendLater(topic)
    // The POST message is filtered out, leaving a (1.5) and b (4). Stream columns carry the prefix
    // fk6_ and table columns susers_.
    assertEquals(Set(("a", 1.5, "ann"), ("b", 4.0, "bob")),
      preview("k7", 12000).map(r => (r("fk6_apiguid"), r("fk6_size").toString.toDouble, r("susers_uname"))).toSet)
  }

  @Test
  def saveKafkaToHBaseWhileTheStreamRuns(): Unit = {
    createTable("T_STREAM", "default")
    val topic = readTopic("k3")
    // saveKafkaToHBase returns an empty string once the output to T_STREAM is registered.
    assertEquals("", run("saveKafkaToHBase", "tableName" -> "T_STREAM", "inputds" -> "k3"))
    var result: String = null
    // continueprocess blocks while the context runs, so it runs in its own thread.
    val running = new Thread(() => result = run("continueprocess"))
    running.start()
    // join waits until the messages have been sent.
    sendLater(topic).join()
    val deadline = System.currentTimeMillis() + 60000
    // Polls up to 60 seconds until row b shows up in HBase.
    while (cell("T_STREAM", "b", "default", "size") == null && System.currentTimeMillis() < deadline) Thread.sleep(500)
    // Stopping the context while keeping the SparkContext lets continueprocess return.
    RDDCache.getInstance().getValue("ssc").asInstanceOf[StreamingContext].stop(false)
    running.join(30000)
    assertEquals("", result)
    RDDCache.getInstance().setValue("ssc", null)
    // The row key is the apiguid. Row b holds the last message with that key: size as double bytes
    // and method as a string.
    assertEquals(4.0, Bytes.toDouble(cell("T_STREAM", "b", "default", "size")), 0)
    assertEquals("GET", Bytes.toString(cell("T_STREAM", "b", "default", "method")))
  }
}
