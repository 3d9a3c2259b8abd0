/*
 * A row of field name to value, built on HashMap. getStr turns both a missing key and a null value
 * into null.
 */
package com.quaralia.core.grammar

/**
  * 一行记录，字段名到值
  */
class Record extends java.util.HashMap[String, AnyRef] {
  def getStr(name: String): String = {
    val value = get(name)
    if (value == null) null else value.toString
  }
}
