/*
 * Runs one Lab step from command-line style arguments. It decodes the Base64 JSON argument, finds
 * a public static method of LivySparkLab.Main by name, and invokes it with arguments chosen by
 * each parameter's type. The method's return value comes back as a string, and main prints it when
 * it is not null. Exceptions thrown inside the step are reduced to their innermost cause by
 * Functions.makeException before being rethrown.
 */
package com.quaralia.execute

import java.lang.reflect.{InvocationTargetException, Modifier}

import com.alibaba.fastjson.{JSON, JSONObject}
import com.quaralia.bigdata.LivySparkLab.Main
import com.quaralia.core.utils.code.Base64Util

/**
  * Lab接口的入口：startStep <方法名> <参数JSON的base64>，调用 LivySparkLab.Main 中同名的静态方法
  */
object ExecutorMain {

  def Main(args: Array[String]): String = {
    if (args.length < 3 || args(0) != "startStep") {
      throw new IllegalArgumentException("用法: startStep <method> <base64 JSON>")
    }
    val json = JSON.parseObject(Base64Util.decode(args(2)))
    val params = new java.util.HashMap[String, String]()
    // getString renders nested objects and arrays as their JSON text, so every entry of the map is
    // a string.
    json.keySet().forEach(key => params.put(key, json.getString(key)))
    // Only the name is matched. When several static overloads share it, the one found is whichever
    // getMethods lists first.
    val method = classOf[Main].getMethods
      .find(m => m.getName == args(1) && Modifier.isStatic(m.getModifiers))
      .getOrElse(throw new NoSuchMethodException(args(1)))
    // Map 参数传入全部参数，JSONObject 参数传入原始JSON，String 参数传入 sql
    val values: Array[AnyRef] = method.getParameterTypes.map {
      case t if t == classOf[JSONObject] => json
      case t if t == classOf[String] => params.get("sql")
      // Any other parameter type, for example a java.util.Map, receives the whole string map.
      case _ => params
    }
    try {
      // A null receiver is valid here because only static methods were selected.
      val ret = method.invoke(null, values: _*)
      if (ret == null) null else ret.toString
    } catch {
      // InvocationTargetException wraps what the step threw. Other reflection errors pass through
      // unchanged.
      case e: InvocationTargetException => throw Functions.makeException(e)
    }
  }

  def main(args: Array[String]): Unit = {
    val ret = Main(args)
    if (ret != null) {
      println(ret)
    }
  }
}
