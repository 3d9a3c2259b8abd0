package stubs.presto

// 替身（stand-in）：Presto 服务器的替代实现（真实的 Presto 是指挥其他机器的分布式 SQL 引擎，这里不重建它）。
// 只回答 presto-jdbc 0.287 的客户端协议：POST /v1/statement 提交 SQL，客户端沿 nextUri 取结果，
// 直到没有 nextUri；列、类型、行、统计信息，语句失败时返回错误。SQL 在设置所指的 JDBC 数据库上执行（这里是 MariaDB）。
// 启动：java -cp stubs/target/classes:<stubs/target/classpath.txt> stubs.presto.PrestoServer <端口> <jdbcUrl> <用户> <密码>

import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets
import java.sql.{DriverManager, ResultSet, Types}
import java.text.SimpleDateFormat
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

import stubs.HttpJson.reply
import com.sun.net.httpserver.{HttpExchange, HttpServer}

import scala.collection.JavaConverters._

object PrestoServer {
  private val nextQueryId = new AtomicLong()

  def main(args: Array[String]): Unit = {
    start(args(0).toInt, args(1), args(2), args(3))
    println("Presto stand-in listening on http://127.0.0.1:" + args(0))
  }

  /** Serves on 127.0.0.1:port, running each statement on the JDBC database jdbcUrl. */
  def start(port: Int, jdbcUrl: String, user: String, password: String): HttpServer = {
    val results = new ConcurrentHashMap[String, java.util.Map[String, AnyRef]]()
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/v1/statement", (exchange: HttpExchange) => {
      val base = "http://127.0.0.1:" + port + "/v1/statement/"
      exchange.getRequestMethod match {
        case "POST" =>
          // 先回答 QUEUED 与 nextUri，客户端取 nextUri 时得到语句的结果
          val id = "query_" + nextQueryId.incrementAndGet()
          val sql = new String(exchange.getRequestBody.readAllBytes(), StandardCharsets.UTF_8)
          // The statement has already run when the QUEUED reply goes out, so the first nextUri
          // yields the finished or failed result directly.
          results.put(id, execute(id, sql, jdbcUrl, user, password, base))
          reply(exchange, 200, queryResults(id, base, "QUEUED", base + id + "/1"))
        case "GET" =>
          val id = exchange.getRequestURI.getPath.stripPrefix("/v1/statement/").split("/")(0)
          // A result is removed when it is read, so each one can be fetched once and a repeated
          // request gets 404.
          Option(results.remove(id)) match {
            case Some(result) => reply(exchange, 200, result)
            case None => reply(exchange, 404, null)
          }
        case _ =>
          results.remove(exchange.getRequestURI.getPath.stripPrefix("/v1/statement/").split("/")(0))
          reply(exchange, 204, null)
      }
    })
    server.start()
    server
  }

  private def execute(id: String, sql: String, jdbcUrl: String, user: String, password: String,
                      base: String): java.util.Map[String, AnyRef] = {
    val conn = DriverManager.getConnection(jdbcUrl, user, password)
    try {
      val rs = conn.createStatement().executeQuery(sql)
      val meta = rs.getMetaData
      val types = (1 to meta.getColumnCount).map(i => prestoType(meta.getColumnType(i), meta.getPrecision(i), meta.getScale(i)))
      val columns = (1 to meta.getColumnCount).map { i =>
        val (rawType, literals) = types(i - 1)
        val arguments = literals.map(l => Map[String, AnyRef]("kind" -> "LONG_LITERAL", "value" -> Long.box(l)).asJava).asJava
        Map[String, AnyRef]("name" -> meta.getColumnLabel(i), "type" -> typeName(rawType, literals),
          "typeSignature" -> Map[String, AnyRef]("rawType" -> rawType, "typeArguments" -> List().asJava,
            "literalArguments" -> List().asJava, "arguments" -> arguments).asJava).asJava
      }
      val data = new java.util.ArrayList[java.util.List[AnyRef]]()
      while (rs.next()) {
        data.add((1 to meta.getColumnCount).map(i => value(rs, i, types(i - 1)._1)).asJava)
      }
      val result = queryResults(id, base, "FINISHED", null)
      result.put("columns", columns.asJava)
      result.put("data", data)
      result
    } catch {
      case e: java.sql.SQLException =>
        val result = queryResults(id, base, "FAILED", null)
        val failure = Map[String, AnyRef]("type" -> e.getClass.getName, "message" -> e.getMessage,
          "suppressed" -> List().asJava, "stack" -> List().asJava).asJava
        // Every SQLException is reported as GENERIC_USER_ERROR of type USER_ERROR, whatever error
        // the database gave.
        result.put("error", Map[String, AnyRef]("message" -> e.getMessage, "sqlState" -> e.getSQLState,
          "errorCode" -> Int.box(e.getErrorCode), "errorName" -> "GENERIC_USER_ERROR", "errorType" -> "USER_ERROR",
          "retriable" -> java.lang.Boolean.FALSE, "failureInfo" -> failure).asJava)
        result
    } finally {
      conn.close()
    }
  }

  /**
   * Only these JDBC types get their own Presto type; any other column, such as a time or binary
   * column, is sent as varchar text.
   */
  private def prestoType(sqlType: Int, precision: Int, scale: Int): (String, List[Long]) = sqlType match {
    case Types.BIT | Types.BOOLEAN => ("boolean", Nil)
    case Types.TINYINT | Types.SMALLINT | Types.INTEGER => ("integer", Nil)
    case Types.BIGINT => ("bigint", Nil)
    case Types.REAL | Types.FLOAT | Types.DOUBLE => ("double", Nil)
    case Types.DECIMAL | Types.NUMERIC => ("decimal", List(precision.toLong, scale.toLong))
    case Types.DATE => ("date", Nil)
    case Types.TIMESTAMP => ("timestamp", Nil)
    case _ => ("varchar", Nil)
  }

  private def typeName(rawType: String, literals: List[Long]): String =
    if (literals.isEmpty) rawType else literals.mkString(rawType + "(", ",", ")")

  /** Values in the JSON form the client reads for each type. */
  private def value(rs: ResultSet, i: Int, rawType: String): AnyRef = {
    val value = rs.getObject(i)
    if (value == null) null
    else rawType match {
      case "boolean" => java.lang.Boolean.valueOf(rs.getBoolean(i))
      case "integer" => Int.box(rs.getInt(i))
      case "bigint" => Long.box(rs.getLong(i))
      case "double" => Double.box(rs.getDouble(i))
      case "decimal" => rs.getBigDecimal(i).toPlainString
      case "date" => new SimpleDateFormat("yyyy-MM-dd").format(rs.getDate(i))
      case "timestamp" => new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(rs.getTimestamp(i))
      case _ => rs.getString(i)
    }
  }

  private def queryResults(id: String, base: String, state: String, nextUri: String): java.util.Map[String, AnyRef] = {
    val stats = new java.util.LinkedHashMap[String, AnyRef]()
    stats.put("state", state)
    for (flag <- Seq("waitingForPrerequisites", "queued", "scheduled")) stats.put(flag, java.lang.Boolean.FALSE)
    for (count <- Seq("nodes", "totalSplits", "queuedSplits", "runningSplits", "completedSplits", "cpuTimeMillis",
      "wallTimeMillis", "waitingForPrerequisitesTimeMillis", "queuedTimeMillis", "elapsedTimeMillis", "processedRows",
      "processedBytes", "peakMemoryBytes", "peakTotalMemoryBytes", "peakTaskTotalMemoryBytes", "spilledBytes")) {
      stats.put(count, Long.box(0L))
    }
    val result = new java.util.LinkedHashMap[String, AnyRef]()
    result.put("id", id)
    result.put("infoUri", base + id)
    if (nextUri != null) result.put("nextUri", nextUri)
    result.put("stats", stats)
    result
  }
}
