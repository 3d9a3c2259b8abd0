package stubs.livy

// 替身（stand-in）：Livy 服务器的替代实现（真实的 Livy 是指挥其他机器的服务器，这里不重建它）。
// 只提供 livy-client-http 0.7.1-incubating 在本项目中调用的 REST 接口：创建会话、连接会话、
// upload-jar、submit-job、查询作业状态、删除会话。每个会话有自己的类加载器（加载上传的 jar），
// 作业在该会话的单个线程上依次执行；所有会话共用一个本地的、带 Hive 支持的 SparkSession。
// 启动：java <Spark 的 JVM 参数> -cp stubs/target/classes:<stubs/target/classpath.txt> stubs.livy.LivyServer <端口> [工作目录]

import java.io.{File, PrintWriter, StringWriter}
import java.net.{InetSocketAddress, URL, URLClassLoader}
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.concurrent.{ConcurrentHashMap, Executors}
import java.util.concurrent.atomic.{AtomicInteger, AtomicLong}

import stubs.HttpJson.{mapper, reply}
import com.sun.net.httpserver.{HttpExchange, HttpServer}
import org.apache.livy.client.common.HttpMessages.{CreateClientRequest, JobStatus, SerializedJob, SessionInfo}
import org.apache.livy.client.common.{BufferUtils, Serializer}
import org.apache.livy.{Job, JobContext, JobHandle}
import org.apache.spark.api.java.JavaSparkContext
import org.apache.spark.sql.{SQLContext, SparkSession}
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.streaming.StreamingContext
import org.apache.spark.streaming.api.java.JavaStreamingContext

object LivyServer {
  private val sessions = new ConcurrentHashMap[Integer, Session]()
  private val nextSessionId = new AtomicInteger()
  private val nextJobId = new AtomicLong()
  private var workDir: File = _
  private var spark: SparkSession = _

  def main(args: Array[String]): Unit = {
    val port = args(0).toInt
    workDir = new File(if (args.length > 1) args(1) else "livy-standin").getAbsoluteFile
    workDir.mkdirs()
    System.setProperty("derby.stream.error.file", new File(workDir, "derby.log").getPath)
    spark = SparkSession.builder().master("local[*]").appName("livy-standin")
      .config("spark.ui.enabled", "false").config("spark.driver.host", "127.0.0.1")
      .config("spark.sql.warehouse.dir", new File(workDir, "warehouse").getPath)
      .config("spark.hadoop.javax.jdo.option.ConnectionURL",
        "jdbc:derby:;databaseName=" + new File(workDir, "metastore_db").getPath + ";create=true")
      .enableHiveSupport().getOrCreate()
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/sessions", exchange => handle(exchange))
    server.setExecutor(Executors.newCachedThreadPool())
    server.start()
    println("Livy stand-in listening on http://127.0.0.1:" + port)
  }

  private def handle(exchange: HttpExchange): Unit = {
    try {
      val path = exchange.getRequestURI.getPath.split("/").filter(_.nonEmpty).drop(1)
      (exchange.getRequestMethod, path) match {
        case ("POST", Array()) =>
          // The requested session settings are parsed and then dropped, so any Spark configuration
          // asked for at creation has no effect, whereas Livy applies it to the new session.
          mapper.readValue(exchange.getRequestBody, classOf[CreateClientRequest])
          val session = new Session(nextSessionId.getAndIncrement())
          sessions.put(session.id, session)
          reply(exchange, 201, session.info)
        case ("POST", Array(id, "connect")) => reply(exchange, 200, session(id).info)
        case ("POST", Array(id, "upload-jar")) =>
          session(id).addJar(exchange)
          reply(exchange, 200, null)
        case ("POST", Array(id, "submit-job")) =>
          val job = mapper.readValue(exchange.getRequestBody, classOf[SerializedJob])
          reply(exchange, 201, session(id).submit(job.job))
        case ("GET", Array(id, "jobs", jobId)) => reply(exchange, 200, session(id).status(jobId.toLong))
        case ("DELETE", Array(id)) =>
          session(id).close()
          sessions.remove(id.toInt)
          reply(exchange, 200, java.util.Collections.singletonMap("msg", "deleted"))
        case _ => reply(exchange, 404, java.util.Collections.singletonMap("msg", "not found"))
      }
    } catch {
      case e: NoSuchElementException => reply(exchange, 404, java.util.Collections.singletonMap("msg", e.getMessage))
      case e: Exception => reply(exchange, 500, java.util.Collections.singletonMap("msg", e.toString))
    }
  }

  private def session(id: String): Session =
    Option(sessions.get(id.toInt)).getOrElse(throw new NoSuchElementException("Session '" + id + "' not found."))

  private class SessionClassLoader(parent: ClassLoader) extends URLClassLoader(Array.empty[URL], parent) {
    def addJar(url: URL): Unit = addURL(url)
  }

  private class Session(val id: Int) extends JobContext {
    private val dir = new File(workDir, "session-" + id)
    private val loader = new SessionClassLoader(getClass.getClassLoader)
    private val serializer = new Serializer()
    private val jobs = new ConcurrentHashMap[java.lang.Long, JobStatus]()
    private val runner = Executors.newSingleThreadExecutor { r: Runnable =>
      val thread = new Thread(r, "livy-session-" + id)
      thread.setContextClassLoader(loader)
      thread.setDaemon(true)
      thread
    }
    dir.mkdirs()

    /**
     * A session reports idle from the moment it is created, with no application id, owner or log,
     * where Livy reports a starting state until its Spark application is up.
     */
    def info: SessionInfo = new SessionInfo(id, null, null, null, null, "idle", "spark",
      java.util.Collections.emptyMap(), java.util.Collections.emptyList())

    /** multipart/form-data 中名为 jar 的部分 */
    def addJar(exchange: HttpExchange): Unit = {
      val contentType = exchange.getRequestHeaders.getFirst("Content-Type")
      val boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1)
      val body = exchange.getRequestBody.readAllBytes()
      val text = new String(body, StandardCharsets.ISO_8859_1)
      val partStart = text.indexOf("name=\"jar\"")
      val headerEnd = text.indexOf("\r\n\r\n", partStart) + 4
      val partEnd = text.indexOf("\r\n" + new String(boundary, StandardCharsets.ISO_8859_1), headerEnd)
      val nameStart = text.indexOf("filename=\"", partStart) + 10
      val jar = new File(dir, new File(text.substring(nameStart, text.indexOf('"', nameStart))).getName)
      Files.write(jar.toPath, java.util.Arrays.copyOfRange(body, headerEnd, partEnd))
      loader.addJar(jar.toURI.toURL)
      spark.sparkContext.addJar(jar.getPath)
    }

    def submit(job: Array[Byte]): JobStatus = {
      val jobId = nextJobId.incrementAndGet()
      val queued = new JobStatus(jobId, JobHandle.State.QUEUED, null, null)
      jobs.put(jobId, queued)
      runner.submit(new Runnable {
        override def run(): Unit = jobs.put(jobId, execute(jobId, job))
      })
      queued
    }

    private def execute(jobId: Long, bytes: Array[Byte]): JobStatus = {
      try {
        val job = serializer.deserialize(ByteBuffer.wrap(bytes)).asInstanceOf[Job[AnyRef]]
        val result = job.call(this)
        val data = if (result == null) null else BufferUtils.toByteArray(serializer.serialize(result))
        new JobStatus(jobId, JobHandle.State.SUCCEEDED, data, null)
      } catch {
        case e: Throwable =>
          val trace = new StringWriter()
          e.printStackTrace(new PrintWriter(trace))
          new JobStatus(jobId, JobHandle.State.FAILED, null, trace.toString)
      }
    }

    def status(jobId: Long): JobStatus =
      Option(jobs.get(jobId)).getOrElse(throw new NoSuchElementException("Job " + jobId + " not found."))

    def close(): Unit = {
      // 真实的 Livy 删除会话时结束它的 Spark 应用：这里停掉运行中的 StreamingContext（共用的 SparkContext 不停）
      StreamingContext.getActive().foreach(_.stop(stopSparkContext = false))
      runner.shutdownNow()
      loader.close()
    }

    override def sparkSession[E](): E = spark.asInstanceOf[E]

    override def getLocalTmpDir: File = dir

    // 本项目的作业只用 sparkSession()；其余接口方法不属于这个替身
    override def sc(): JavaSparkContext = throw new UnsupportedOperationException("sc")

    override def sqlctx(): SQLContext = throw new UnsupportedOperationException("sqlctx")

    override def hivectx(): HiveContext = throw new UnsupportedOperationException("hivectx")

    override def streamingctx(): JavaStreamingContext = throw new UnsupportedOperationException("streamingctx")

    override def getSharedObject[E](name: String): E = throw new UnsupportedOperationException("getSharedObject")

    override def setSharedObject[E](name: String, obj: E): Unit = throw new UnsupportedOperationException("setSharedObject")

    override def removeSharedObject[E](name: String): E = throw new UnsupportedOperationException("removeSharedObject")

    override def createStreamingContext(batchDuration: Long): Unit =
      throw new UnsupportedOperationException("createStreamingContext")

    override def stopStreamingCtx(): Unit = throw new UnsupportedOperationException("stopStreamingCtx")
  }
}
