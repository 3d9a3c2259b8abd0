package com.quaralia.bigdata

import java.io.ByteArrayInputStream

import com.alibaba.fastjson.JSON
import com.quaralia.bigdata.LivySparkLab.Main
import com.quaralia.core.grammar.Record
import org.junit.Assert._
import org.junit.Test

class MainHelpersTest {
  @Test
  def helpersReadPackageInfoStreamsAndRecords(): Unit = {
    assertEquals(0, JSON.parseObject(new String(Main.getPackageInfo)).getJSONArray("externfiles").size())

    val data = Array.tabulate[Byte](25000)(i => (i % 127).toByte)
    assertArrayEquals(data, Main.ReadStreamByte(new ByteArrayInputStream(data)))

    val a = new Record; a.put("parameterName", "a")
    val b = new Record; b.put("parameterName", "b")
    assertSame(b, Main.findRecordByparameterName(java.util.Arrays.asList(a, b), "b"))
    assertNull(Main.findRecordByparameterName(java.util.Arrays.asList(a, b), "c"))
  }
}
