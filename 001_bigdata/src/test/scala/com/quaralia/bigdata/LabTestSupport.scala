/*
 * Gives the tests one shared environment: a lazily built local Spark session with Hive support,
 * plus JDBC helpers for the test database and HBase helpers for a local cluster. The session keeps
 * its warehouse, Derby metastore and Derby log in a fresh temporary directory. Operators run
 * through run, which builds a MyJob and calls callSpark on the shared session. Their inputs and
 * outputs pass through the RDDCache singleton, which put, frame and rows read and write by step
 * name, so every test in the process uses the same store.
 */
package com.quaralia.bigdata

import java.nio.file.Files
import java.sql.DriverManager

import com.quaralia.bigdata.LivySparkLab.MyJob
import com.quaralia.util.RDDCache
import org.apache.hadoop.hbase.client.{ColumnFamilyDescriptorBuilder, ConnectionFactory, Get, TableDescriptorBuilder}
import org.apache.hadoop.hbase.util.Bytes
import org.apache.hadoop.hbase.{HBaseConfiguration, TableName}
import org.apache.livy.JobContext
import org.apache.spark.sql.{DataFrame, SparkSession}

/**
  * Shared by the tests: one local Spark session with Hive support in a temporary folder, the
  * MariaDB test database (settings lab.jdbc.url / lab.jdbc.user / lab.jdbc.password), and MyJob.
  */
object LabTestSupport {
  /**
   * Each connection setting can be overridden with a JVM system property; the defaults point at a
   * local database named labtest.
   */
  val jdbcUrl: String = System.getProperty("lab.jdbc.url", "jdbc:mysql://127.0.0.1:3306/labtest")
  val user: String = System.getProperty("lab.jdbc.user", "lab")
  val password: String = System.getProperty("lab.jdbc.password", "lab")
  /** The jdbcUrl/outputds parameter form: url★user★password */
  val jdbcParam: String = jdbcUrl + "★" + user + "★" + password

  /**
   * Lazy, so the temporary directory and the session are made once, on first use; getOrCreate
   * hands back an already running session instead of building a second one.
   */
  lazy val spark: SparkSession = {
    val dir = Files.createTempDirectory("lab-spark").toFile
    // Set before the builder runs so that the embedded Derby metastore writes its log into the
    // temporary directory instead of the working directory.
    System.setProperty("derby.stream.error.file", new java.io.File(dir, "derby.log").getPath)
    // Two local threads, no UI and two shuffle partitions keep the tests light; create=true makes
    // the Derby metastore on first connection.
    SparkSession.builder().master("local[2]").appName("lab-test")
      .config("spark.ui.enabled", "false").config("spark.driver.host", "127.0.0.1")
      .config("spark.sql.shuffle.partitions", "2")
      .config("spark.sql.warehouse.dir", new java.io.File(dir, "warehouse").getPath)
      .config("spark.hadoop.javax.jdo.option.ConnectionURL",
        "jdbc:derby:;databaseName=" + new java.io.File(dir, "metastore_db").getPath + ";create=true")
      .enableHiveSupport().getOrCreate()
  }

  /**
   * Copies the pairs into a Java map, the form MyJob takes, and calls callSpark directly on the
   * shared session without a JobContext; the operator's result string is returned as is, null
   * included.
   */
  def run(method: String, params: (String, String)*): String = {
    val map = new java.util.HashMap[String, String]()
    params.foreach { case (k, v) => map.put(k, v) }
    new MyJob(method, map).callSpark(spark, method, map)
  }

  /**
   * The cast fails with ClassCastException when the key holds something other than a DataFrame,
   * such as the plain text the tests store under _sql keys.
   */
  def frame(step: String): DataFrame = RDDCache.getInstance().getValue(step).asInstanceOf[DataFrame]

  def put(step: String, df: DataFrame): Unit = RDDCache.getInstance().setValue(step, df)

  /** The step's rows as comma-joined text, sorted. */
  def rows(step: String): List[String] = frame(step).collect().map(_.mkString(",")).toList.sorted

  /** A JobContext whose only member in use, sparkSession, hands out the local session. */
  lazy val context: JobContext = java.lang.reflect.Proxy.newProxyInstance(getClass.getClassLoader,
    Array(classOf[JobContext]), (_, method, _) =>
      if (method.getName == "sparkSession") spark else throw new UnsupportedOperationException(method.getName))
    .asInstanceOf[JobContext]

  /** Runs statements on the test database; each statement's values are given as parameters. */
  def execute(sql: String, values: Seq[Any]*): Unit = {
    // Opens a fresh connection per call and closes it in finally. With no value rows the SQL runs
    // once as a plain statement; otherwise it is prepared once per row and each value is bound to
    // positions 1, 2, ..., so two rows give two inserts.
    val conn = DriverManager.getConnection(jdbcUrl, user, password)
    try {
      if (values.isEmpty) conn.createStatement().execute(sql)
      values.foreach { row =>
        val ps = conn.prepareStatement(sql)
        row.zipWithIndex.foreach { case (v, i) => ps.setObject(i + 1, v) }
        ps.execute()
      }
    } finally conn.close()
  }

  /**
   * Every row comes back as a list of column strings read by 1-based index; the iterator stops at
   * the first false next(), so an empty result gives Nil.
   */
  def query(sql: String): List[List[String]] = {
    val conn = DriverManager.getConnection(jdbcUrl, user, password)
    try {
      val rs = conn.createStatement().executeQuery(sql)
      val n = rs.getMetaData.getColumnCount
      Iterator.continually(rs).takeWhile(_.next()).map(r => (1 to n).map(r.getString).toList).toList
    } finally conn.close()
  }

  /** Drops and re-creates the HBase table (HBaseConfiguration.create(): ZooKeeper on localhost:2181). */
  def createTable(name: String, family: String): Unit = {
    // HBase refuses to delete an enabled table, so the table is disabled before it is deleted.
    val connection = ConnectionFactory.createConnection(HBaseConfiguration.create())
    try {
      val admin = connection.getAdmin
      val table = TableName.valueOf(name)
      if (admin.tableExists(table)) {
        admin.disableTable(table)
        admin.deleteTable(table)
      }
      admin.createTable(TableDescriptorBuilder.newBuilder(table)
        .setColumnFamily(ColumnFamilyDescriptorBuilder.of(family)).build())
    } finally connection.close()
  }

  /**
   * Returns the raw bytes of one cell; Result.getValue gives null when the row or column is
   * absent.
   */
  def cell(table: String, row: String, family: String, column: String): Array[Byte] = {
    val connection = ConnectionFactory.createConnection(HBaseConfiguration.create())
    try connection.getTable(TableName.valueOf(table)).get(new Get(Bytes.toBytes(row)))
      .getValue(Bytes.toBytes(family), Bytes.toBytes(column))
    finally connection.close()
  }
}
