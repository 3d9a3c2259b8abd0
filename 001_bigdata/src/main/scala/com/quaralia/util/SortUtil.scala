/*
 * Sorts field names in natural String order, which compares UTF-16 code units, so uppercase
 * letters come before lowercase ones.
 */
package com.quaralia.util

object SortUtil {
  /**
    * 返回按字典顺序排好的字段名
    */
  def getUrlParam(keys: Array[String]): Array[String] = keys.sorted
}
