package com.quaralia.bigdata

import java.net.ServerSocket

import com.alibaba.fastjson.{JSON, JSONObject}
import com.quaralia.bigdata.LabTestSupport._
import com.quaralia.bigdata.LivySparkLab.Main
import org.junit.Assert._
import org.junit.Test
import stubs.presto.PrestoServer

/** Main.getResultByProsto through presto-jdbc against the Presto stand-in, which runs the SQL on MariaDB. */
class PrestoTest {

  @Test
  def getResultByProstoReturnsRowsPrefixesJoinsAndFailsQuietly(): Unit = {
    execute("drop table if exists p_person")
    execute("create table p_person (id int, name varchar(20), born datetime, pay decimal(8,2))")
    execute("insert into p_person values (?, ?, ?, ?)", Seq(1, "ann", "2000-01-02 03:04:05", "12.50"), Seq(2, "bob", null, null))
    execute("drop table if exists p_score")
    execute("create table p_score (id int, score int)")
    execute("insert into p_score values (?, ?)", Seq(1, 90))
    val port = { val socket = new ServerSocket(0); try socket.getLocalPort finally socket.close() }
    val server = PrestoServer.start(port, jdbcUrl, user, password)
    try {
      val params = new java.util.HashMap[String, String]()
      params.put("prestourl", s"jdbc:presto://127.0.0.1:$port/mysql/labtest")
      val plain = JSON.parseObject(Main.getResultByProsto("select * from p_person order by id", new JSONObject(), params))
      assertEquals(2, plain.getIntValue("count"))
      val ann = plain.getJSONArray("data").getJSONObject(0)
      assertEquals("ann", ann.getString("name"))
      assertEquals(1, ann.getIntValue("id"))
      assertEquals(new java.math.BigDecimal("12.50"), ann.getBigDecimal("pay"))
      assertEquals(java.sql.Timestamp.valueOf("2000-01-02 03:04:05"), ann.getTimestamp("born"))
      assertNull(plain.getJSONArray("data").getJSONObject(1).get("born"))

      val join = JSON.parseObject("""{"pstepName":"tableJoin","pstepId1":"a-1","pstepId2":"b-1"}""")
      val joined = JSON.parseObject(Main.getResultByProsto(
        "select p.id, p.name, s.id, s.score from p_person p join p_score s on p.id = s.id", join, params))
      assertEquals(1, joined.getIntValue("count"))
      assertEquals(Set("a_id", "a_name", "b_id", "a_score"), joined.getJSONArray("data").getJSONObject(0).keySet().toArray.toSet)

      val missing = JSON.parseObject(Main.getResultByProsto("select * from p_missing", new JSONObject(), params))
      assertEquals(0, missing.getIntValue("count"))
      assertTrue(missing.getJSONArray("data").isEmpty)
    } finally {
      server.stop(0)
    }
  }
}
