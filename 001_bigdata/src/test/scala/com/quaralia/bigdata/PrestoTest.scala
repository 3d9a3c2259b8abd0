package com.quaralia.bigdata

import java.net.ServerSocket

import com.alibaba.fastjson.JSON
import com.quaralia.bigdata.LabTestSupport._
import com.quaralia.core.utils.code.Base64Util
import com.quaralia.execute.ExecutorMain
import org.junit.Assert._
import org.junit.Test
import stubs.presto.PrestoServer

/** getResultByProsto as the program starts it (ExecutorMain), through presto-jdbc against the Presto stand-in on MariaDB. */
class PrestoTest {

  @Test
  def getResultByProstoReturnsRowsPrefixesJoinsAndFailsQuietly(): Unit = {
    execute("drop table if exists p_person")
    execute("create table p_person (id int, name varchar(20))")
    execute("insert into p_person values (?, ?)", Seq(1, "ann"), Seq(2, "bob"))
    execute("drop table if exists p_score")
    execute("create table p_score (id int, pid int, score int)")
    execute("insert into p_score values (?, ?, ?)", Seq(7, 1, 90))
    // Port 0 lets the OS pick a free port, which is released again just before the server binds
    // it.
    val port = { val socket = new ServerSocket(0); try socket.getLocalPort finally socket.close() }
    val server = PrestoServer.start(port, jdbcUrl, user, password)
    // the sql entry is the statement, the whole JSON the jsonobj
    def lab(sql: String, more: String = "") = JSON.parseObject(ExecutorMain.Main(Array("startStep", "getResultByProsto",
      Base64Util.encode(s"""{"sql":"$sql","prestourl":"jdbc:presto://127.0.0.1:$port/mysql/labtest"$more}"""))))
    try {
      val plain = lab("select * from p_person order by id")
      assertEquals(2, plain.getIntValue("count"))
      assertEquals("ann", plain.getJSONArray("data").getJSONObject(0).getString("name"))
      assertEquals(2, plain.getJSONArray("data").getJSONObject(1).getIntValue("id"))

      val joined = lab("select p.id, p.name, s.id, s.score from p_person p join p_score s on p.id = s.pid",
        ""","pstepName":"tableJoin","pstepId1":"a-1","pstepId2":"b-1"""")
      assertEquals(1, joined.getIntValue("count"))
      val row = joined.getJSONArray("data").getJSONObject(0)
      // Four distinct keys: the two id columns stay apart because each gets the prefix of a
      // different step.
      assertEquals(Set("a_id", "a_name", "b_id", "a_score"), row.keySet().toArray.toSet)
      assertEquals((1, 7), (row.getIntValue("a_id"), row.getIntValue("b_id")))

      // Querying a table that does not exist must give count 0 and an empty data array, not a
      // failure.
      val missing = lab("select * from p_missing")
      assertEquals(0, missing.getIntValue("count"))
      assertTrue(missing.getJSONArray("data").isEmpty)
    } finally {
      server.stop(0)
    }
  }
}
