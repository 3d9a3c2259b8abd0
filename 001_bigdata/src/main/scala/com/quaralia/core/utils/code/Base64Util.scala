/*
 * Converts between text and its Base64 form through UTF-8 bytes, so decode(encode(s)) gives back
 * s.
 */
package com.quaralia.core.utils.code

import java.nio.charset.StandardCharsets
import java.util.Base64

object Base64Util {
  def encode(str: String): String = Base64.getEncoder.encodeToString(str.getBytes(StandardCharsets.UTF_8))

  def decode(str: String): String = new String(Base64.getDecoder.decode(str), StandardCharsets.UTF_8)
}
