/*
 * Kerberos login helpers for a Hadoop and ZooKeeper client, plus lenient converters that turn
 * optional values into strings and numbers. loginFromSvr uses fixed file paths. loginFromClient
 * finds user.keytab and krb5.conf on the classpath, turns their URLs into file paths, sets JVM
 * system properties and then logs in through LoginUtil. Both set the ZooKeeper principal before
 * the final LoginUtil.login call. The parse methods never throw: a null or None input, or any
 * failure while converting, gives a fallback value (0, 0.0f, 0.0 or "none").
 */
package com.quaralia.bigdata.huawei.login

import java.io.File
import java.lang.{Double, Float}
import java.net.URLDecoder

import com.huawei.hadoop.security.LoginUtil
import org.apache.hadoop.conf.Configuration

object ComFunction {

  /**
    * 安全认证
    */
  def loginFromSvr(): Unit = {
    val userPrincipal="appuser"
    val userKeytabPath = "/opt/client/user.keytab"
    val krb5ConfPath = "/opt/client/KrbClient/kerberos/var/krb5kdc/krb5.conf"
    val ZKServerPrincipal = "appuser/hadoop.hadoop.com"
    val ZOOKEEPER_DEFAULT_LOGIN_CONTEXT_NAME = "Client"
    val ZOOKEEPER_SERVER_PRINCIPAL_KEY = "zookeeper.server.principal"
    val hadoopc = new Configuration()
    // The JAAS "Client" context and the ZooKeeper server principal are set before login is called.
    LoginUtil.setJaasConf(ZOOKEEPER_DEFAULT_LOGIN_CONTEXT_NAME, userPrincipal, userKeytabPath)
    LoginUtil.setZookeeperServerPrincipal(ZOOKEEPER_SERVER_PRINCIPAL_KEY, ZKServerPrincipal)
    LoginUtil.login(userPrincipal, userKeytabPath, krb5ConfPath, hadoopc)
  }

  // keytab 和 krb5.conf 从 classpath 中读取，找不到时不登录
  def loginFromClient(): Unit = {
    var userPrincipal="appuser"
    var url = this.getClass.getClassLoader.getResource("user.keytab")
    // Without a keytab on the classpath the method returns before setting any property or logging
    // in.
    if (url == null) return
    var userKeytabPath = url.getPath
    // A leading slash before a drive letter is stripped, so "/C:/conf/user.keytab" becomes
    // "C:/conf/user.keytab"; a Unix path keeps it. Decoding comes after, turning "%20" into a space.
    if (userKeytabPath.matches("/[A-Za-z]:.*")) userKeytabPath = userKeytabPath.substring(1)
    userKeytabPath = URLDecoder.decode(userKeytabPath, "utf-8")
    println("keyTab--------------------------"+userKeytabPath)
    userKeytabPath = userKeytabPath.replace("/", File.separator).replace("\\", File.separator)
    LoginUtil.setJaasFile(userPrincipal, userKeytabPath)

    var urlkrb5 = this.getClass.getClassLoader.getResource("krb5.conf")
    // A missing krb5.conf ends the method after the JAAS file has been set but before login.
    if(urlkrb5 == null) return
    var krb5ConfFile = urlkrb5.getPath
    if (krb5ConfFile.matches("/[A-Za-z]:.*")) krb5ConfFile = krb5ConfFile.substring(1)
    krb5ConfFile = URLDecoder.decode(krb5ConfFile, "utf-8")
    println("krb5ConfFile====================="+krb5ConfFile)
    System.setProperty("java.security.krb5.conf", krb5ConfFile)

    System.setProperty("spark.master","local")

    // Configuration(true) loads the default resources, and the three keys below override them with
    // Kerberos authentication and privacy RPC.
    val hadoopConf: Configuration = new Configuration(true)
    hadoopConf.set("hadoop.security.authentication", "kerberos")
    hadoopConf.set("hbase.security.authentication", "kerberos")
    hadoopConf.set("hadoop.rpc.protection","privacy")
    val ZOOKEEPER_DEFAULT_LOGIN_CONTEXT_NAME = "Client"
    val ZOOKEEPER_SERVER_PRINCIPAL_KEY = "zookeeper.server.principal"
    val ZKServerPrincipal = "appuser/hadoop.hadoop.com"
    LoginUtil.setZookeeperServerPrincipal(ZOOKEEPER_SERVER_PRINCIPAL_KEY, ZKServerPrincipal)
    LoginUtil.login(userPrincipal, userKeytabPath, krb5ConfFile, hadoopConf)
  }

  def dealEmpty(str:String): String ={
    if(str != null) str else ""
  }

  def dealEmpty(str:Double): Double ={
    if(str != null) str else 0.0
  }

  def dealEmpty(str:Int): Int ={
    if(str != null) str else 0
  }

  def parseInt(obj:Option[Any]): Integer ={
    try {
      // The check against None covers an empty Option. Text that is not an integer, such as
      // Some("1.5"), throws NumberFormatException and gives 0.
      if(obj != null && obj != None){
        java.lang.Integer.parseInt(obj.get.toString)
      }else{
        0
      }
    }
    catch {
      case ex:Throwable=>0
    }
  }

  def parseString(obj:Option[Any]): String ={
    try {
      if(obj != null && obj != None){
        // A String is returned as it is, and any other value goes through toString, so Some(42)
        // gives "42".
        obj.get match {
          case v: String => v
          case _ => obj.get.toString
        }
      }else{
        "none"
      }
    }
    catch {
      case ex:Throwable=>"none"
    }
  }

  /**
   * Float here is java.lang.Float from the import, so the primitive results are boxed.
   */
  def parseFloat(obj:Option[Any]): Float ={
    try {
      if(obj != null && obj != None){
        java.lang.Float.parseFloat(obj.get.toString)
      }else{
        0.0f
      }
    }
    catch {
      case ex:Throwable=>0.0f
    }
  }

  def parseDouble(obj:Option[Any]): Double ={
    try {
      if(obj != null && obj != None){
        // A boxed Double is returned directly and anything else is parsed from its text, so
        // Some("3.5") gives 3.5. On failure the exception is printed and 0.0 is returned.
        obj.get match {
          case v:Double => v
          case _ => java.lang.Double.parseDouble(obj.get.toString)
        }
      }else{
        0.0
      }
    }
    catch {
      case ex:Throwable=> println(ex)
      0.0
    }
  }
}
