/*
 * Runs a local Spark job that reads Kafka records into a shared RDDCache, groups them by apiguid
 * with a count and prints a preview. The string ids passed to each call link the steps:
 * readkafkahdp gets "2", tableGroup gets "4" and "2", and the preview gets "4".
 */
import com.quaralia.util.RDDCache
import org.apache.spark.SparkConf
import org.apache.spark.sql.SparkSession
import com.quaralia.bigdata.operators.StreamOperate

object testfl {

  def main(args: Array[String]): Unit = {
    //1、设置程序的运行参数
    val conf = new SparkConf().setAppName("LogAnalyse2HBaseOperator").setMaster("local[*]")
    val spark = SparkSession
      .builder()
      .config(conf)
      .getOrCreate()

    //数据缓存
    var mycache = RDDCache.getInstance()

    val streamOperate = new StreamOperate()

    //kafka相关参数（地址取自系统属性 kafkaAddr，默认值为这段代码所针对的地址）
    val kafkaaddress: String = System.getProperty("kafkaAddr", "192.168.186.48:2181")
    val topics: String = "demo_user"
    val groupid = "demo_user"
    // 字段相关参数
    val fieldsname: String = "method,apiguid,requestsize,responsesize,requesttime,forwardtime,startat"
    // Types pair with the names above by position, so requestsize is double and startat is string.
    val fieldstype: String = "string,string,double,double,double,double,string"
    val df1 = streamOperate.readkafkahdp(spark, mycache,"2",kafkaaddress,topics,groupid,fieldsname,fieldstype,5)
    println("采集数据：====================================================="+df1)
    streamOperate.tableGroup(spark, mycache,"4","2","apiguid","apiguid","count")
    println("====================================="+streamOperate.dataPreviewWithCount(spark, mycache,"4",20,60000))
    spark.stop()
  }
}
