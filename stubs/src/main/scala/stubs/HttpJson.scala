package stubs

import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpExchange

/** JSON over the JDK HTTP server, shared by the stand-in servers of stubs/. */
object HttpJson {
  val mapper = new ObjectMapper()

  /** Sends body as JSON (no body when it is null) and closes the exchange. */
  def reply(exchange: HttpExchange, code: Int, body: AnyRef): Unit = {
    val bytes = if (body == null) Array.emptyByteArray else mapper.writeValueAsBytes(body)
    exchange.getResponseHeaders.set("Content-Type", "application/json")
    exchange.sendResponseHeaders(code, if (bytes.isEmpty) -1 else bytes.length)
    if (bytes.nonEmpty) exchange.getResponseBody.write(bytes)
    exchange.close()
  }
}
