/*
 * Checks static helpers of Main and the Kerberos setup in ComFunction. The first test expects
 * getPackageInfo to report an empty externfiles array, ReadStreamByte to copy a 25000-byte stream
 * exactly, and a record to be found by its parameterName, with null when none matches. The second
 * test saves five system properties and lets loginFromClient set them. It then checks that the
 * krb5 path and the keyTab entry of the generated JAAS file are absolute paths of the test
 * resources, and restores every property afterwards.
 */
package com.quaralia.bigdata

import java.io.{ByteArrayInputStream, File}
import java.nio.file.Files

import com.alibaba.fastjson.JSON
import com.quaralia.bigdata.LivySparkLab.Main
import com.quaralia.bigdata.huawei.login.ComFunction
import com.quaralia.core.grammar.Record
import org.junit.Assert._
import org.junit.Test

class MainHelpersTest {
  @Test
  def helpersReadPackageInfoStreamsAndRecords(): Unit = {
    assertEquals(0, JSON.parseObject(new String(Main.getPackageInfo)).getJSONArray("externfiles").size())

    // 25000 bytes cycling through 0..126, so any lost, repeated or reordered chunk changes the
    // array.
    val data = Array.tabulate[Byte](25000)(i => (i % 127).toByte)
    assertArrayEquals(data, Main.ReadStreamByte(new ByteArrayInputStream(data)))

    val a = new Record; a.put("parameterName", "a")
    val b = new Record; b.put("parameterName", "b")
    assertSame(b, Main.findRecordByparameterName(java.util.Arrays.asList(a, b), "b"))
    assertNull(Main.findRecordByparameterName(java.util.Arrays.asList(a, b), "c"))
  }

  @Test
  def loginFromClientUsesTheAbsolutePathsOfKeytabAndKrb5Conf(): Unit = {
    val keys = Seq("java.security.krb5.conf", "java.security.auth.login.config", "zookeeper.sasl.clientconfig",
      "zookeeper.server.principal", "spark.master")
    val saved = keys.map(k => k -> System.getProperty(k))
    try {
      ComFunction.loginFromClient()
      assertEquals(new File(getClass.getResource("/krb5.conf").toURI).getPath, System.getProperty("java.security.krb5.conf"))
      val jaas = new String(Files.readAllBytes(new File(System.getProperty("java.security.auth.login.config")).toPath), "UTF-8")
      assertTrue(jaas, jaas.contains("keyTab=\"" + new File(getClass.getResource("/user.keytab").toURI).getPath + "\""))
    } finally {
      // A property that was unset before is cleared instead of set, because System.setProperty
      // rejects a null value.
      saved.foreach { case (k, v) => if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
    }
  }
}
