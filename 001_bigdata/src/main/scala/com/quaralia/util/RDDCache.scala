/*
 * One process-wide synchronized map from step id to any object, reached through getInstance. Each
 * step stores its result under its id, and later steps read it back by that id.
 */
package com.quaralia.util

/**
  * 步骤之间共享数据集的缓存：以步骤id为键保存 DataFrame、流、拼接的sql等对象（允许保存null）
  */
class RDDCache private {
  private val values = java.util.Collections.synchronizedMap(new java.util.HashMap[String, AnyRef]())

  def getValue(key: String): AnyRef = values.get(key)

  def setValue(key: String, value: AnyRef): Unit = values.put(key, value)

  /**
   * Needed to tell a key stored with null apart from a missing key, because getValue returns null
   * for both.
   */
  def containsKey(key: String): Boolean = values.containsKey(key)
}

object RDDCache {
  private val instance = new RDDCache

  def getInstance(): RDDCache = instance
}
