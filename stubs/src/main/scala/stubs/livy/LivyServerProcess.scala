package stubs.livy

import java.io.File
import java.lang.management.ManagementFactory
import java.nio.file.Files

import scala.collection.JavaConverters._

/**
  * Starts the Livy stand-in in a JVM of its own, on the stand-in's classpath (the stubs classes and
  * target/classpath.txt, not the caller's), with the caller's --add-opens options; used by tests.
  */
object LivyServerProcess {

  /** Returns once the server listens on 127.0.0.1:port; its output goes to work/livy-standin.log. */
  def start(port: Int, work: File): Process = {
    val stubs = new File(LivyServer.getClass.getProtectionDomain.getCodeSource.getLocation.toURI)
    val classpath = stubs.getPath + File.pathSeparator +
      new String(Files.readAllBytes(new File(stubs.getParentFile, "classpath.txt").toPath)).trim
    val options = ManagementFactory.getRuntimeMXBean.getInputArguments.asScala.filter(_.startsWith("--add-opens"))
    val command = Seq(System.getProperty("java.home") + "/bin/java") ++ options ++
      Seq("-cp", classpath, "stubs.livy.LivyServer", port.toString, work.getPath)
    work.mkdirs()
    val log = new File(work, "livy-standin.log")
    val process = new ProcessBuilder(command.asJava).redirectErrorStream(true).redirectOutput(log).start()
    val deadline = System.currentTimeMillis() + 120000
    while (!Files.readAllLines(log.toPath).asScala.exists(_.contains("listening"))) {
      if (!process.isAlive || System.currentTimeMillis() > deadline) {
        process.destroy()
        throw new IllegalStateException("Livy stand-in did not start, see " + log)
      }
      Thread.sleep(500)
    }
    process
  }
}
