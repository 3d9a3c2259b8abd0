/*
 * Writes a temporary JAAS file for Krb5LoginModule and sets the krb5, JAAS and ZooKeeper SASL
 * system properties; login does only this and never logs in against a KDC.
 */
package com.huawei.hadoop.security

// 替身（stand-in）：华为 Kerberos 登录工具类的替代实现，没有任何注册中心提供原件。
// 只实现 ComFunction 调用的四个方法：写入 JAAS、krb5 与 ZooKeeper 相关的系统设置，
// 不与 KDC 做任何 Kerberos 交互。
object LoginUtil {
  def setJaasConf(loginContextName: String, principal: String, keytabFile: String): Unit = {
    writeJaasFile(loginContextName, principal, keytabFile)
  }

  def setZookeeperServerPrincipal(zkServerPrincipalKey: String, zkServerPrincipal: String): Unit = {
    System.setProperty(zkServerPrincipalKey, zkServerPrincipal)
  }

  def setJaasFile(principal: String, keytabPath: String): Unit = writeJaasFile("Client", principal, keytabPath)

  def login(userPrincipal: String, userKeytabPath: String, krb5ConfPath: String,
            conf: org.apache.hadoop.conf.Configuration): Unit = {
    System.setProperty("java.security.krb5.conf", krb5ConfPath)
    if (System.getProperty("java.security.auth.login.config") == null) {
      setJaasFile(userPrincipal, userKeytabPath)
    }
  }

  private def writeJaasFile(loginContextName: String, principal: String, keytabPath: String): Unit = {
    val jaas = java.io.File.createTempFile("jaas", ".conf")
    jaas.deleteOnExit()
    val text = loginContextName + " {\n  com.sun.security.auth.module.Krb5LoginModule required\n" +
      "  useKeyTab=true\n  keyTab=\"" + keytabPath.replace("\\", "\\\\") + "\"\n  principal=\"" + principal + "\"\n" +
      "  storeKey=true\n  useTicketCache=false;\n};\n"
    java.nio.file.Files.write(jaas.toPath, text.getBytes("UTF-8"))
    System.setProperty("java.security.auth.login.config", jaas.getAbsolutePath)
    System.setProperty("zookeeper.sasl.clientconfig", loginContextName)
  }
}
