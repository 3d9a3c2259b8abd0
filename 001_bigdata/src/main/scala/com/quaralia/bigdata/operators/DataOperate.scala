/*
 * Implements the steps of a data pipeline over Spark DataFrames, which pass between steps through
 * an RDDCache keyed by step id. A typical step reads its input under an upstream id, transforms
 * it, stores the result under its own stepId, and returns an empty string, or a message when the
 * input is null. Many steps also extend a JSON {"sql": ...} kept under "<id>_sql", wrapping the
 * upstream SQL as subquery a or b, so dataPreviewWithCount can return SQL text instead of running
 * Spark. A step must therefore run after every step whose id it reads. Writer steps push results
 * to Hive, JDBC tables or HBase.
 */
package com.quaralia.bigdata.operators

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.{Calendar, Date, Properties, UUID}

import com.alibaba.fastjson.{JSON, JSONArray, JSONObject}
import com.quaralia.util.{RDDCache, SortUtil}
import com.quaralia.bigdata.LivySparkLab.JdbcUtil
import org.apache.commons.lang3.StringUtils
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FSDataInputStream, FSDataOutputStream, Path}
import org.apache.hadoop.hbase.client._
import org.apache.hadoop.hbase.util.Bytes
import org.apache.hadoop.hbase.{HBaseConfiguration, TableName}
import org.apache.hadoop.io.{IOUtils, LongWritable, Text}
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat
import org.apache.log4j.Logger
import org.apache.spark.sql.types._
import org.apache.spark.sql.{Row, SaveMode, SparkSession, _}
import org.apache.spark.streaming.StreamingContext
import org.apache.spark.sql.functions._

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer
import scala.util.Sorting

/**
  * 执行数据交换相关操作
  */
class DataOperate extends Serializable {
	@transient lazy val log = Logger.getLogger(this.getClass)

	/**
	  * 读取数据步骤
	  */
	def readData(spark: SparkSession, mycache: RDDCache, stepId: String, jdbcurl: String, userName: String, passWord: String, tableName: String, field: String,
				 refield: String, whereFilter: String, codeitem: String, partitionColumn: String, partitionRowNum: String): String = {
		// Builds a select list from field/refield, loads the table either through Spark's JDBC
		// source (optionally split into range partitions) or through spark.sql, fills nulls for
		// the columns named in codeitem, and caches the DataFrame under stepId. Only the spark.sql
		// path records "<stepId>_sql", so steps downstream of a JDBC read get no SQL text. The
		// SQLContext is used only by the JDBC reads.
		val sqlContext = new org.apache.spark.sql.SQLContext(spark.sparkContext)
		//字段名称转换
		var resultfield = ""
		var strsql = ""
		// 读取的字段为空时，直接读取*，否则就要进行字段转换
		if (field != null && field.length != 0) {
			if (refield == null || refield.length == 0) {
				// Without new names the field list is used as given, with ';' accepted as a
				// separator just like ','. The partition column is not added here.
				resultfield = field.replaceAll(";", ",")
			} else {
				val selectMap = new mutable.HashMap[String, String]()
				// With renames, the partition column is appended so that the JDBC range
				// partitioning can refer to it. An empty partitionColumn only adds a trailing
				// comma, which split drops.
				val allFieldArray = (field + "," + partitionColumn).replaceAll(";", ",").split(",")
				val allRefieldArray = refield.replaceAll(";", ",").split(",")
				// Pairs names by position: field i takes refield i as its alias when that entry
				// exists and is non-empty, otherwise it keeps its own name. Example: field
				// "id;name" with refield "uid" gives id -> "id as uid" and name -> "name". Keys
				// are source names, so a repeated field keeps only its last mapping.
				for (i <- 0 to allFieldArray.length - 1) {
					if (i <= allRefieldArray.length - 1 && allRefieldArray(i) != null && allRefieldArray(i).length != 0) {
						selectMap.put(allFieldArray(i), allFieldArray(i) + " as " + allRefieldArray(i))
					} else {
						if (allFieldArray(i).length > 0) {
							selectMap.put(allFieldArray(i), allFieldArray(i))
						}
					}
				}
				// HashMap keys come out in no fixed order, so the keys are joined with commas and
				// passed to SortUtil.getUrlParam, and the select list is assembled in the order
				// that call returns.
				var resultsort: String = "";
				selectMap.keySet.foreach(key => {
					resultsort = resultsort + key + ","
				})
				val hasSort = SortUtil.getUrlParam(resultsort.split(","))
				for (i <- 0 to hasSort.length - 1) {
					resultfield = resultfield + selectMap(hasSort(i)) + ","
				}
				// Drops the trailing comma left by the loop above.
				resultfield = resultfield.substring(0, resultfield.length - 1)
			}
		} else {
			resultfield = "*"
		}

		// where 条件为空时，转为""
		val where = if (whereFilter != null && whereFilter.length != 0) whereFilter else ""
		var df: DataFrame = null

		val driver = JdbcUtil.getJdbcDriver(jdbcurl)
		// A null or empty URL, or one containing jdbc:hive2, goes to the spark.sql branch. Any
		// other URL is read through Spark's JDBC source.
		if (jdbcurl != null && jdbcurl != "" && !jdbcurl.contains("jdbc:hive2")) {
			// The JDBC source accepts a parenthesised subquery with an alias as dbtable, so the
			// select list and the filter run in the database. The alias reuses tableName.
			strsql = "(select " + resultfield + " from " + tableName + " " + where + " )  " + tableName
			if (partitionColumn != null && partitionColumn != "") {
				// The min and max of the partition column are taken over the whole table, not over
				// the filtered subquery, and become Spark's lowerBound and upperBound.
				val result = JdbcTool.executeminmax(jdbcurl, userName, passWord, "select min(" + partitionColumn + "), max(" + partitionColumn + ") from " + tableName + "")
				val min = result._1
				val max = result._2
				var pagenum: Int = 5000
				if (partitionRowNum != null && partitionRowNum != "") {
					pagenum = partitionRowNum.toInt
				}
				// One partition per pagenum values of the partition column, 5000 by default.
				// Example: min 1, max 12000 and pagenum 5000 give 11999 / 5000 = 2, plus 1, so 3
				// partitions.
				var numPartitions = (max - min) / pagenum + 1
				// pushDownPredicate=false keeps Spark from pushing its own filters into the JDBC
				// query.
				df = sqlContext.read.format("jdbc").options(Map("url" -> jdbcurl, "user" -> userName, "driver" -> driver,
					"password" -> passWord, "lowerBound" -> min.toString, "upperBound" -> max.toString,
					"numPartitions" -> numPartitions.toString, "partitionColumn" -> partitionColumn, "dbtable" -> strsql, "pushDownPredicate" -> "false")).load()
			} else {
				df = sqlContext.read.format("jdbc").options(Map("url" -> jdbcurl, "driver" -> driver, "user" -> userName, "password" -> passWord, "dbtable" -> strsql, "pushDownPredicate" -> "false")).load()
			}
		} else {
			// In this branch the plain SQL is run by Spark and also saved as {"sql": ...} under
			// "<stepId>_sql". That entry is the seed that later steps wrap as subquery a.
			strsql = "select " + resultfield + " from " + tableName + " " + where
			df = spark.sql(strsql)
			val robj = new JSONObject()
			robj.put("sql", strsql)
			mycache.setValue(stepId + "_sql", robj.toJSONString)
			log.info("readData拼接的json----为:" + robj.toJSONString)
		}
		//缺失值处理
		if (null != df && StringUtils.isNotBlank(codeitem)) {
			// codeitem is a JSON array of objects carrying a columnid, and each such column's
			// nulls are replaced by a single space. DataFrameNaFunctions.fill with a string value
			// leaves non-string columns untouched.
			val jsonArray: JSONArray = JSON.parseArray(codeitem)
			for (i <- 0 until jsonArray.size()) { // 遍历 jsonarray 数组，把每一个对象转成 json 对象
				val paramObject: JSONObject = jsonArray.getJSONObject(i) // 得到 每个对象中的属性值
				val columnid: String = paramObject.getString("columnid")
				df = df.na.fill(" ", Seq(columnid))
			}
		}
		// Stored even when no rows were read. The empty return value signals success to the
		// caller.
		mycache.setValue(stepId, df)
		""
	}

	/**
	 * Runs a caller-supplied query. Over JDBC the query is wrapped as a subquery aliased
	 * tablenamealia so it can serve as dbtable, and no driver option is passed, unlike in
	 * readData. For Hive-style or empty URLs the text is stored under "<stepId>_sql" before
	 * spark.sql runs it, so the entry exists even if spark.sql then throws.
	 */
	def customSQL(spark: SparkSession, mycache: RDDCache, stepId: String, jdbcurl: String, userName: String, passWord: String, customsqlstr: String): String = {
		val sqlContext = new org.apache.spark.sql.SQLContext(spark.sparkContext)
		var df: DataFrame = null
		if (jdbcurl != null && jdbcurl != "" && !jdbcurl.contains("jdbc:hive2")) {
			var customsqlstr1 = customsqlstr
			customsqlstr1 = "(" + customsqlstr1 + ") tablenamealia"
			df = sqlContext.read.format("jdbc").options(Map("url" -> jdbcurl, "user" -> userName, "password" -> passWord, "dbtable" -> customsqlstr1, "pushDownPredicate" -> "false")).load()
		} else {
			val robj = new JSONObject()
			robj.put("sql", customsqlstr)
			mycache.setValue(stepId + "_sql", robj.toJSONString)
			log.info("customSQL拼接的json为:" + robj.toJSONString)
			df = spark.sql(customsqlstr)
		}
		mycache.setValue(stepId, df)
		""
	}

	/**
	  * 修改字段名称
	  */
	def renameField(spark: SparkSession, mycache: RDDCache, stepId: String, tableName: String, field: String,
					refield: String, whereFilter: String): String = {
		// tableName here is the id of the upstream step, not a database table. A null input is
		// stored under stepId so later steps see the same null, and the message is returned.
		var df1 = mycache.getValue(tableName).asInstanceOf[DataFrame]
		if (null == df1) {
			mycache.setValue(stepId, df1)
			return "步骤[" + tableName + "]的数据集为null"
		}
		val allFieldArray = field.replaceAll(";", ",").split(",")
		val allRefieldArray = refield.replaceAll(";", ",").split(",")
		var resql = " select ";
		// Only pairs with a non-empty new name are renamed in the DataFrame and written into the
		// SQL select list as "a.old as new , ". Example: field "a;b" with refield "x;y" yields "
		// select a.a as x , a.b as y , ".
		for (i <- 0 to allFieldArray.length - 1) {
			if (i <= allRefieldArray.length - 1 && allRefieldArray(i) != null && allRefieldArray(i).length != 0) {
				resql += ("a." + allFieldArray(i) + " as " + allRefieldArray(i) + " , ")
				df1 = df1.withColumnRenamed(allFieldArray(i), allRefieldArray(i))
			}
		}
		// The SQL text is extended only when the upstream step recorded one. The trailing ", " is
		// cut at the last comma before the upstream SQL is wrapped as subquery a.
		if (mycache.containsKey(tableName + "_sql")) {
			val sql1 = mycache.getValue(tableName + "_sql").toString
			val obj1 = JSON.parseObject(sql1)
			resql = resql.substring(0, resql.lastIndexOf(","))
			resql = resql + " from (" + obj1.getString("sql") + ") a "
			val robj = new JSONObject()
			robj.put("sql", resql)
			mycache.setValue(stepId + "_sql", robj.toJSONString)
			log.info("renameField拼接的json为:" + robj.toJSONString)
		}
		mycache.setValue(stepId, df1)
		""
	}

	/**
	  * 导入展示Json数据
	  */
	def readFromJson(spark: SparkSession, mycache: RDDCache, stepId: String, jsonstr: String): String = {
		import spark.implicits._
		// The whole string becomes a one-element Dataset, which spark.read.json parses with an
		// inferred schema; a top-level JSON array yields one row per element. No SQL text is
		// recorded, so downstream steps build none either.
		val jsonDataset = spark.createDataset(Seq(jsonstr))
		val df = spark.read.json(jsonDataset)
		mycache.setValue(stepId, df)
		""
	}

	/**
	  * 删除字段
	  */
	def dropColumn(spark: SparkSession, mycache: RDDCache, stepId: String, pstepId: String, columnName: String): String = {
		// Removes one column by name. dt(columnName) resolves the name against the input and
		// throws an AnalysisException when it does not exist. No SQL text is carried forward.
		val dt = mycache.getValue(pstepId).asInstanceOf[DataFrame]
		if (null == dt) {
			mycache.setValue(stepId, dt)
			return "步骤[" + pstepId + "]的数据集为null"
		}
		val data_df = dt.drop(dt(columnName))
		mycache.setValue(stepId, data_df)
		""
	}

	/**
	  * 两表依据条件取交集
	  */
	def tableJoin(spark: SparkSession, mycache: RDDCache, stepId: String, pstepId1: String, pstepId2: String, field1: String,
				  field2: String, jointype: String, allfield1: String, allfield2: String, filtertype: String): String = {
		// Lets Spark accept the condition-less df1.join(df2) further down, which is a Cartesian
		// product.
		spark.conf.set("spark.sql.crossJoin.enabled", "true")
		var jointypetmp = jointype
		// Joins two inputs. Every output column is renamed with a side prefix so that same-named
		// columns from both sides stay distinct.
		var df1 = mycache.getValue(pstepId1).asInstanceOf[DataFrame]
		var df2 = mycache.getValue(pstepId2).asInstanceOf[DataFrame]
		// presto的逻辑

		var joinwhere = ""
		var allfield1all = ""
		var allfield1all2 = ""
		val allfield1array = allfield1.split(",")
		val allfield2array = allfield2.split(",")

		// The alias is the step id up to its first '-'. Example: "12-ab" becomes "12", so a left
		// column "name" becomes "f12_name"; the right side uses the prefix s.
		var aliasStep1 = pstepId1
		if (pstepId1.contains("-")) {
			aliasStep1 = pstepId1.substring(0, pstepId1.indexOf("-"))
		}

		var aliasStep2 = pstepId2
		if (pstepId2.contains("-")) {
			aliasStep2 = pstepId2.substring(0, pstepId2.indexOf("-"))
		}
		// Builds the SQL select lists from allfield1 and allfield2, e.g. "a.name as f12_name",
		// matching the names the DataFrame renaming produces below. The last comma is then cut
		// off.
		for (i <- 0 until allfield1array.length) {
			allfield1all += ("a." + allfield1array(i) + " as f" + aliasStep1 + "_" + allfield1array(i) + ",")
		}
		allfield1all = allfield1all.substring(0, allfield1all.lastIndexOf(","))
		for (i <- 0 until allfield2array.length) {
			allfield1all2 += ("b." + allfield2array(i) + " as s" + aliasStep2 + "_" + allfield2array(i) + ",")
		}
		allfield1all2 = allfield1all2.substring(0, allfield1all2.lastIndexOf(","))

		// SQL text is produced only when both inputs recorded one. field1, field2 and filtertype
		// are parallel comma lists: filtertype "0" adds an equality and "1" a LIKE '%value%'
		// containment test. The first pair opens with "on" and the others with "and".
		if (mycache.containsKey(pstepId1 + "_sql") && mycache.containsKey(pstepId2 + "_sql")) {
			val sql1 = mycache.getValue(pstepId1 + "_sql").toString;
			val sql2 = mycache.getValue(pstepId2 + "_sql").toString;

			val obj1 = JSON.parseObject(sql1);
			val obj2 = JSON.parseObject(sql2);
			if (field1.length > 0 && field2.length > 0 && filtertype.length > 0) {
				val sfield1 = field1.split(",")
				val sfield2 = field2.split(",")
				val sfilter = filtertype.split(",")
				for (i <- 0 until sfield1.length) {
					if (i == 0) {
						if (sfilter(i) == "0") {
							joinwhere += (" on a." + sfield1(i) + "=" + "b." + sfield2(i))
						} else if (sfilter(i) == "1") {
							joinwhere += (" on a." + sfield1(i) + " like concat('%'," + "b." + sfield2(i) + ",'%') ")
						}
					} else {
						if (sfilter(i) == "0") {
							joinwhere += (" and a." + sfield1(i) + "=" + "b." + sfield2(i))
						} else if (sfilter(i) == "1") {
							joinwhere += (" and a." + sfield1(i) + " like concat('%'," + "b." + sfield2(i) + ",'%') ")
						}
					}
				}
			} else {
				// Without join fields or filter types, the SQL text becomes a cross join with no
				// ON clause.
				jointypetmp = "cross"
			}
			// The join keyword comes from jointype, or "cross", and sits between the two wrapped
			// upstream queries a and b.
			var resql = "select " + allfield1all + "," + allfield1all2 + " from (" + obj1.getString("sql") + ") a " + jointypetmp + " join (" + obj2.getString("sql") + ") b ";
			resql += joinwhere
			val robj = new JSONObject()
			robj.put("sql", resql)
			mycache.setValue(stepId + "_sql", robj.toJSONString)
			log.info("步骤tableJoin拼接sql为:" + robj.toJSONString)
		}
		// spark的逻辑

		val array1 = df1.columns
		// Renames every input column, not just those in allfield1, so the DataFrame result carries
		// all columns of both sides under prefixed names.
		for (i <- 0 until array1.length) {
			df1 = df1.withColumnRenamed(array1(i), "f" + aliasStep1 + "_" + array1(i))
		}
		val array2 = df2.columns
		for (i <- 0 until array2.length) {
			df2 = df2.withColumnRenamed(array2(i), "s" + aliasStep2 + "_" + array2(i))
		}

		var newdf: DataFrame = spark.emptyDataFrame
		if (field1.length > 0 && field2.length > 0) {
			val sfield1 = field1.split(",")
			val sfield2 = field2.split(",")

			// The empty Column is only a starting value: the first condition replaces it and the
			// rest are ANDed on. On the DataFrame side every pair is compared with equality,
			// whatever filtertype says.
			var joinExprs: Column = new Column("")
			for (i <- 0 until sfield1.length) {
				val cond: Column = df1("f" + aliasStep1 + "_" + sfield1(i)) === df2("s" + aliasStep2 + "_" + sfield2(i))
				if (i == 0) {
					joinExprs = cond
				} else {
					joinExprs = joinExprs.and(cond)
				}
			}
			// jointype is handed to Spark as the join-type string, such as inner, left, right or
			// full.
			newdf = df1.join(df2, joinExprs, jointypetmp)
		} else {
			// With no join fields Spark builds the Cartesian product, which the crossJoin setting
			// above permits.
			newdf = df1.join(df2)
		}

		mycache.setValue(stepId, newdf)
		""
	}

	/**
	  * 对表指定字段进行过滤
	  */
	def tableColumnFilter(spark: SparkSession, mycache: RDDCache, stepId: String, pstepid: String, field1: String): String = {
		// Keeps only the columns named in field1, separated by ';' or ','. An empty list keeps the
		// input as it is and records select * in the SQL text.
		val df1 = mycache.getValue(pstepid).asInstanceOf[DataFrame]
		if (null == df1) {
			mycache.setValue(stepId, df1)
			return "步骤[" + pstepid + "]的数据集为null"
		}
		var newdf: DataFrame = spark.emptyDataFrame
		var resultsql = " select "
		if (field1.length > 0) {
			val sfield1 = field1.replaceAll(";", ",").split(",")
			// DataFrame.select takes a first column plus varargs, hence the split into sfield1(0)
			// and a buffer of the rest. Example: "id;name" gives select("id", "name") and " select
			// a.id ,  a.name".
			resultsql += " a." + sfield1(0)
			if (sfield1.length == 1) {
				newdf = df1.select(sfield1(0))
			} else {
				val buffer = new ArrayBuffer[String]()
				for (i <- 1 until sfield1.length) {
					buffer += (sfield1(i))
					resultsql += (" ,  a." + sfield1(i))
				}
				newdf = df1.select(sfield1(0), buffer: _*)
			}
			mycache.setValue(stepId, newdf)
		} else {
			resultsql = (resultsql + s" * ")
			mycache.setValue(stepId, df1)
		}
		// The SQL text is extended only when the input step recorded one.
		if (mycache.containsKey(pstepid + "_sql")) {
			val sql1 = mycache.getValue(pstepid + "_sql").toString;
			val obj1 = JSON.parseObject(sql1);
			val robj = new JSONObject()
			resultsql += " from (" + obj1.getString("sql") + ") a "
			robj.put("sql", resultsql)
			log.info("步骤tableColumnFilter拼接sql为:" + robj.toJSONString)
			mycache.setValue(stepId + "_sql", robj.toJSONString)
		}
		""
	}

	/**
	  * 合并表
	  */
	def tableUnion(spark: SparkSession, mycache: RDDCache, stepId: String, pstepId1: String, pstepId2: String, distinct: String, field1: String, field2: String): String = {
		// Null inputs are handled first. If both are null, null is stored; if only one is null,
		// the other input is passed through; each case returns a message.
		var df1 = mycache.getValue(pstepId1).asInstanceOf[DataFrame]
		var df2 = mycache.getValue(pstepId2).asInstanceOf[DataFrame]
		if (null == df1 && null == df2) {
			mycache.setValue(stepId, null)
			return "步骤[" + pstepId1 + "]和步骤[" + pstepId2 + "]的数据集为null"
		} else if (null == df1 && null != df2) {
			mycache.setValue(stepId, df2)
			return "步骤[" + pstepId1 + "]的数据集为null，只使用步骤[" + pstepId2 + "]的数据集"
		} else if (null == df2 && null != df1) {
			mycache.setValue(stepId, df1)
			return "步骤[" + pstepId2 + "]的数据集为null，只使用步骤[" + pstepId1 + "]的数据集"
		}

		// Each count() runs a Spark job, and up to six may run here. An input with zero rows is
		// skipped and the other input is passed through; when both are empty, df1 is stored.
		if (0 == df1.count() && df2.count() == 0) {
			mycache.setValue(stepId, df1)
			return "步骤[" + pstepId1 + "]和步骤[" + pstepId2 + "]的数据集为0条"
		} else if (0 == df1.count() && df2.count() > 0) {
			mycache.setValue(stepId, df2)
			return "步骤[" + pstepId1 + "]的数据集为0条，只使用步骤[" + pstepId2 + "]的数据集"
		} else if (0 == df2.count() && df1.count() > 0) {
			mycache.setValue(stepId, df1)
			return "步骤[" + pstepId2 + "]的数据集为0条，只使用步骤[" + pstepId1 + "]的数据集"
		}
		var resultsql1 = " select "
		var resultsql2 = " select "
		var uniontype: String = ""
		var resultdf: DataFrame = spark.emptyDataFrame

		// Each side may be cut to the listed columns. union matches columns by position, so both
		// lists need the same number of columns in a compatible order.
		if (field1.length > 0) {
			val sfield1 = field1.replaceAll(";", ",").split(",")
			resultsql1 += " a." + sfield1(0)
			if (sfield1.length == 1) {
				df1 = df1.select(sfield1(0))
			} else {
				val buffer = new ArrayBuffer[String]()
				for (i <- 1 until sfield1.length) {
					buffer += (sfield1(i))
					resultsql1 += (" ,  a." + sfield1(i))
				}
				df1 = df1.select(sfield1(0), buffer: _*)
			}
		}
		if (field2.length > 0) {
			val sfield2 = field2.replaceAll(";", ",").split(",")
			resultsql2 += " b." + sfield2(0)
			if (sfield2.length == 1) {
				df2 = df2.select(sfield2(0))
			} else {
				val buffer = new ArrayBuffer[String]()
				for (i <- 1 until sfield2.length) {
					buffer += (sfield2(i))
					resultsql2 += (" ,  b." + sfield2(i))
				}
				df2 = df2.select(sfield2(0), buffer: _*)
			}
		}

		// distinct "true" removes duplicate rows after the union and writes UNION in the SQL text.
		// Any other value keeps duplicates and writes UNION ALL.
		if ("true".equals(distinct)) {
			resultdf = df1.union(df2).distinct()
			uniontype = " union "
		} else {
			resultdf = df1.union(df2)
			uniontype = " union all "
		}

		if (mycache.containsKey(pstepId1 + "_sql") && mycache.containsKey(pstepId2 + "_sql")) {
			val sql1 = mycache.getValue(pstepId1 + "_sql").toString;
			val sql2 = mycache.getValue(pstepId2 + "_sql").toString;
			val robj = new JSONObject()
			val obj1 = JSON.parseObject(sql1);
			val obj2 = JSON.parseObject(sql2);
			// The union keyword is appended to the first half so the two halves read as " select
			// a.x from (...) a  union all  select b.y from (...) b ".
			resultsql1 += " from (" + obj1.getString("sql") + ") a " + uniontype
			resultsql2 += " from (" + obj2.getString("sql") + ") b "
			robj.put("sql", resultsql1 + resultsql2)
			log.info("步骤tableUnion拼接sql为:" + robj.toJSONString)
			mycache.setValue(stepId + "_sql", robj.toJSONString)
		}
		mycache.setValue(stepId, resultdf)
		""
	}

	/**
	  * 表去重
	  */
	def tableDeduplication(spark: SparkSession, mycache: RDDCache, stepId: String, inputds: String, field1: String): String = {
		// With field1 set, keeps only those columns and then drops duplicate rows, so uniqueness
		// is judged on the listed columns and the other columns are gone. Without field1 the input
		// passes through unchanged.
		var df1 = mycache.getValue(inputds).asInstanceOf[DataFrame]
		if (null == df1) {
			mycache.setValue(stepId, df1)
			return "步骤[" + inputds + "]的数据集为null"
		}
		var resultsql1 = " select "
		if (field1 != null && field1.length > 0) {
			val sfield1 = field1.replaceAll(";", ",").split(",")
			// The SQL text places DISTINCT once, before the first column, and it applies to the
			// whole list.
			resultsql1 += " distinct a." + sfield1(0)
			if (sfield1.length == 1) {
				df1 = df1.select(sfield1(0))
			} else {
				val buffer = new ArrayBuffer[String]()
				for (i <- 1 until sfield1.length) {
					buffer += (sfield1(i))
					resultsql1 += (" ,  a." + sfield1(i))
				}
				df1 = df1.select(sfield1(0), buffer: _*)
			}
			df1 = df1.distinct()
		}

		if (mycache.containsKey(inputds + "_sql")) {
			val sql1 = mycache.getValue(inputds + "_sql").toString;
			val obj1 = JSON.parseObject(sql1);
			val robj = new JSONObject()
			resultsql1 += " from (" + obj1.getString("sql") + ") a "
			robj.put("sql", resultsql1)
			log.info("步骤tableDeduplication拼接sql为:" + robj.toJSONString)
			mycache.setValue(stepId + "_sql", robj.toJSONString)
		}
		mycache.setValue(stepId, df1)
		""
	}

	/**
	  * 两表取差集
	  */
	def tableExcept(spark: SparkSession, mycache: RDDCache, stepId: String, pstepId1: String, pstepId2: String): String = {
		// Returns the rows of the first input that do not appear in the second, compared across
		// all columns by position. Spark's except also removes duplicates from the result. No SQL
		// text is produced.
		val df1 = mycache.getValue(pstepId1).asInstanceOf[DataFrame]
		val df2 = mycache.getValue(pstepId2).asInstanceOf[DataFrame]

		// A null first input gives a null result. A null second input leaves the first input as
		// the difference.
		if (null == df1) {
			mycache.setValue(stepId, null)
			return "步骤[" + pstepId1 + "]的数据集为null，差集为null"
		}
		if (null == df2) {
			mycache.setValue(stepId, df1)
			return "步骤[" + pstepId2 + "]的数据集为null，差集为步骤[" + pstepId1 + "]的数据集"
		}
		val resultdf = df1.except(df2)
		mycache.setValue(stepId, resultdf)
		""
	}

	/**
	  * 表取交集
	  */
	def tableIntersect(spark: SparkSession, mycache: RDDCache, stepId: String, pstepId1: String, pstepId2: String): String = {
		// Returns the rows present in both inputs, without duplicates, matched across all columns
		// by position. If either input is null, null is stored under stepId.
		val df1 = mycache.getValue(pstepId1).asInstanceOf[DataFrame]
		val df2 = mycache.getValue(pstepId2).asInstanceOf[DataFrame]
		if (null == df1) {
			mycache.setValue(stepId, null)
			return "步骤[" + pstepId1 + "]的数据集为null，交集为null"
		}
		if (null == df2) {
			mycache.setValue(stepId, null)
			return "步骤[" + pstepId2 + "]的数据集为null，交集为null"
		}

		if (mycache.containsKey(pstepId1 + "_sql") && mycache.containsKey(pstepId2 + "_sql")) {
			var resultsql = ""
			val sql1 = mycache.getValue(pstepId1 + "_sql").toString;
			val sql2 = mycache.getValue(pstepId2 + "_sql").toString;
			val obj1 = JSON.parseObject(sql1);
			val obj2 = JSON.parseObject(sql2);
			val robj = new JSONObject()
			// Produces " select a.* from (...) a intersect select b.* from (...) b " when both
			// inputs recorded SQL text.
			resultsql += " select a.*  from (" + obj1.getString("sql") + ") a intersect select b.* " + " from (" + obj2.getString("sql") + ") b"
			robj.put("sql", resultsql)
			log.info("步骤tableIntersect拼接sql为:" + robj.toJSONString)
			mycache.setValue(stepId + "_sql", robj.toJSONString)
		}
		val resultdf = df1.intersect(df2)
		mycache.setValue(stepId, resultdf)
		""
	}

	/**
	  * 表查询
	  */
	def tableFilter(spark: SparkSession, mycache: RDDCache, stepId: String, inputds: String, tableWhereFilter: String): String = {
		// tableWhereFilter is a SQL boolean expression string. DataFrame.filter parses it with
		// Spark SQL, and the same text is appended to the SQL text after "where 1=1 and"; the 1=1
		// gives the "and" a left operand.
		val df1 = mycache.getValue(inputds).asInstanceOf[DataFrame]
		if (null == df1) {
			mycache.setValue(stepId, df1)
			return "步骤[" + inputds + "]的数据集为null"
		}
		var resultsql = ""
		if (mycache.containsKey(inputds + "_sql")) {
			val sql1 = mycache.getValue(inputds + "_sql").toString;
			val obj1 = JSON.parseObject(sql1);
			val robj = new JSONObject()
			resultsql += " select a.*  from (" + obj1.getString("sql") + ") a where 1=1 and " + tableWhereFilter
			robj.put("sql", resultsql)
			log.info("步骤tableFilter拼接sql为:" + robj.toJSONString)
			mycache.setValue(stepId + "_sql", robj.toJSONString)
		}
		val resultdf = df1.filter(tableWhereFilter)
		mycache.setValue(stepId, resultdf)
		""
	}

	/**
	 * Appends a column named "f" + the part of stepId before its first '-' + "_currentdate",
	 * holding the current time formatted with dateformat. stepId must contain '-', otherwise
	 * substring gets -1 and throws. The UDF formats new Date() each time Spark evaluates it; the
	 * SQL text uses format_datetime(current_timestamp, ...) instead.
	 */
	def addcolumncurrenttime(spark: SparkSession, mycache: RDDCache, stepId: String, inputds: String, dateformat: String): String = {
		val df1 = mycache.getValue(inputds).asInstanceOf[DataFrame]
		val fieldname = "f" + stepId.substring(0, stepId.indexOf("-")) + "_" + "currentdate"
		val newDateStr = udf(() => {
			new SimpleDateFormat(dateformat).format(new Date)
		})
		val resultdf = df1.withColumn(fieldname, newDateStr())
		mycache.setValue(stepId, resultdf)
		var resultsql = ""
		if (mycache.containsKey(inputds + "_sql")) {
			val sql1 = mycache.getValue(inputds + "_sql").toString;
			val obj1 = JSON.parseObject(sql1);
			val robj = new JSONObject()
			resultsql += " select a.*"
			resultsql += (",format_datetime(current_timestamp,'" + dateformat + "') as " + fieldname)
			resultsql += (" from (" + obj1.getString("sql") + ") a ")
			robj.put("sql", resultsql)
			log.info("步骤addcolumncurrenttime拼接sql为:" + robj.toJSONString)
			mycache.setValue(stepId + "_sql", robj.toJSONString)
		}
		""
	}

	/**
	 * Adds a column "p<prefix>_diff_time" holding end minus start, taken from datefield2 and
	 * datefield1. startendscope picks the parse pattern: "天" (day) reads yyyy-MM-dd and "秒"
	 * (second) reads yyyy-MM-dd HH:mm:ss, and the SQL text truncates both values to that precision
	 * with format_datetime. For any other scope the Column variables stay null.
	 */
	def onetabletimediff(spark: SparkSession, mycache: RDDCache, stepId: String, inputds: String, datefield1: String, datefield2: String, resultunit: String, startendscope: String): String = {
		val df1 = mycache.getValue(inputds).asInstanceOf[DataFrame]
		var resultdf: DataFrame = spark.emptyDataFrame
		var resultsql = "";
		val newStrField = "p" + stepId.substring(0, stepId.indexOf("-")) + "_" + "diff_time"
		var startfield = ""
		var endfield = ""

		var startfieldspark: Column = null
		var endfieldspark: Column = null

		if ("天".==(startendscope)) {
			startfield = " cast(format_datetime(cast(" + datefield1 + " as timestamp),'yyyy-MM-dd') as timestamp) "
			endfield = " cast(format_datetime(cast(" + datefield2 + " as timestamp),'yyyy-MM-dd') as timestamp) "
			startfieldspark = to_timestamp(df1.col(datefield1), "yyyy-MM-dd")
			endfieldspark = to_timestamp(df1.col(datefield2), "yyyy-MM-dd")
		} else if ("秒".==(startendscope)) {
			startfield = " cast(format_datetime(cast(" + datefield1 + " as timestamp),'yyyy-MM-dd HH:mm:ss') as timestamp) "
			endfield = " cast(format_datetime(cast(" + datefield2 + " as timestamp),'yyyy-MM-dd HH:mm:ss') as timestamp) "
			startfieldspark = to_timestamp(df1.col(datefield1), "yyyy-MM-dd HH:mm:ss")
			endfieldspark = to_timestamp(df1.col(datefield2), "yyyy-MM-dd HH:mm:ss")
		}

		// unix_timestamp gives seconds, so the difference is divided by 86400 for days, 3600 for
		// hours or 60 for minutes, then rounded to 2 decimals. Example: 5400 seconds with "小时"
		// (hour) gives 1.5. Seconds are kept whole, and milliseconds are seconds times 1000. The
		// SQL text uses date_diff with the matching unit instead.
		if ("天".==(resultunit)) {
			resultdf = df1.withColumn(newStrField, round((unix_timestamp(endfieldspark) - unix_timestamp(startfieldspark)) / 86400, 2))
			resultsql += (" select a.*,date_diff('day'," + startfield + "," + endfield + ") as " + newStrField)
		} else if ("小时".==(resultunit)) {
			resultdf = df1.withColumn(newStrField, round((unix_timestamp(endfieldspark) - unix_timestamp(startfieldspark)) / 3600, 2))
			resultsql += (" select a.*,date_diff('hour'," + startfield + "," + endfield + ") as " + newStrField)
		} else if ("分钟".==(resultunit)) {
			resultdf = df1.withColumn(newStrField, round((unix_timestamp(endfieldspark) - unix_timestamp(startfieldspark)) / 60, 2))
			resultsql += (" select a.*,date_diff('minute'," + startfield + "," + endfield + ") as " + newStrField)
		} else if ("秒".==(resultunit)) {
			resultdf = df1.withColumn(newStrField, unix_timestamp(endfieldspark) - unix_timestamp(startfieldspark))
			resultsql += (" select a.*,date_diff('second'," + startfield + "," + endfield + ") as " + newStrField)
		} else if ("毫秒".==(resultunit)) {
			resultdf = df1.withColumn(newStrField, (unix_timestamp(endfieldspark) - unix_timestamp(startfieldspark)) * 1000)
			resultsql += (" select a.*,date_diff('millisecond'," + startfield + "," + endfield + ") as " + newStrField)
		}
		// When resultunit matches none of the branches, resultdf is still the empty DataFrame
		// created above, and that is what gets stored.
		if (mycache.containsKey(inputds + "_sql")) {
			val sql1 = mycache.getValue(inputds + "_sql").toString;
			val obj1 = JSON.parseObject(sql1);
			val robj = new JSONObject()
			resultsql += (" from (" + obj1.getString("sql") + ") a ")
			robj.put("sql", resultsql)
			log.info("步骤onetabletimediff拼接sql为:" + robj.toJSONString)
			mycache.setValue(stepId + "_sql", robj.toJSONString)
		}
		mycache.setValue(stepId, resultdf)
		""
	}

	/**
	 * Keeps rows whose datefield is on or after a cutoff computed by getBeforeDay. The input is
	 * registered under a random temp-view name: UUID dashes become underscores because view names
	 * cannot contain '-', and createTempView would throw on a repeated name. beforevalue must
	 * parse as an Int.
	 */
	def datesubFilter(spark: SparkSession, mycache: RDDCache, stepId: String, inputds: String, datefield: String, beforetype: String, beforevalue: String, accurate: String): String = {
		val df1 = mycache.getValue(inputds).asInstanceOf[DataFrame]
		val randname: String = "tmp" + UUID.randomUUID.toString().replace("-", "_")
		df1.createTempView(s"$randname")
		// Example: beforetype "天", beforevalue "7" and accurate "天" give the date seven days
		// before today as yyyy-MM-dd; accurate "秒" adds the time of day. The cutoff is compared as
		// a quoted literal, and for strings in these formats text order matches time order.
		val beforedate = getBeforeDay(beforetype, beforevalue.toInt, accurate)
		log.info("统计近N天的参数为:" + "datefield:" + datefield + " beforetype:" + beforetype + " beforevalue:" + beforevalue + " accurate:" + accurate)
		log.info("统计近N天的sql语句为:" + s"select * from $randname where $datefield>='${beforedate}'")
		val resultdf = spark.sql(s"select * from $randname where $datefield>='${beforedate}'")

		mycache.setValue(stepId, resultdf)
		var resultsql = ""
		if (mycache.containsKey(inputds + "_sql")) {
			val sql1 = mycache.getValue(inputds + "_sql").toString;
			val obj1 = JSON.parseObject(sql1);
			val robj = new JSONObject()
			resultsql += (" select a.*  from (" + obj1.getString("sql") + ") a where a." + datefield + ">='" + beforedate + "'")
			robj.put("sql", resultsql)
			log.info("步骤datesubFilter拼接sql为:" + robj.toJSONString)
			mycache.setValue(stepId + "_sql", robj.toJSONString)
		}
		""
	}

	/**
	  * 字段排序
	  */
	def fieldSort(spark: SparkSession, mycache: RDDCache, stepId: String, inputds: String, sortfield: String, sorttype: String): String = {
		// sortfield and sorttype are parallel comma lists: sorttype "0" sorts that field
		// descending, and any other value sorts it ascending. If either list is blank, the input
		// passes through unsorted.
		val df1 = mycache.getValue(inputds).asInstanceOf[DataFrame]
		var newdf: DataFrame = df1
		var ordersql: String = " ";
		if (StringUtils.isNotBlank(sortfield) && StringUtils.isNotBlank(sorttype)) {
			val sfieldarr: Array[String] = sortfield.split(",")
			val stypearr: Array[String] = sorttype.split(",")
			val buffer = new ArrayBuffer[Column](sfieldarr.length)
			for (i <- 0 until sfieldarr.length) {
				if (stypearr(i) == "0") {
					ordersql += (sfieldarr(i) + " desc ,")
					buffer += df1(sfieldarr(i)).desc
				} else {
					ordersql += (sfieldarr(i) + " asc ,")
					buffer += df1(sfieldarr(i)).asc
				}
			}
			newdf = df1.orderBy(buffer: _*)
		}
		var resultsql = ""
		if (mycache.containsKey(inputds + "_sql")) {
			val sql1 = mycache.getValue(inputds + "_sql").toString;
			val obj1 = JSON.parseObject(sql1);
			val robj = new JSONObject()
			// ordersql starts as " " and gains "field dir ," per field. Only when a comma is
			// present is the last comma cut and " order by " prefixed. Example: "age,name" with
			// "0,1" gives " order by  age desc ,name asc ".
			if (ordersql.contains(",")) ordersql = " order by " + ordersql.substring(0, ordersql.lastIndexOf(","))
			resultsql += (" select a.*  from (" + obj1.getString("sql") + ") a" + ordersql)
			robj.put("sql", resultsql)
			log.info("步骤fieldSort拼接sql为:" + robj.toJSONString)
			mycache.setValue(stepId + "_sql", robj.toJSONString)
		}
		mycache.setValue(stepId, newdf)
		""
	}

	/**
	  * 表增加列序号
	  */
	def tableAddColumn(spark: SparkSession, mycache: RDDCache, stepId: String, inputds: String, addcolumns: String): String = {
		// Re-selects every input column by name from a temp view, so the result has the same
		// columns as the input; with no columns it falls back to select *. Column names are
		// inserted unquoted. No SQL text is recorded.
		val df1 = mycache.getValue(inputds).asInstanceOf[DataFrame]
		if (null == df1) {
			mycache.setValue(stepId, null)
			return "步骤[" + inputds + "]的数据集为null"
		}
		val randname: String = "tmp" + UUID.randomUUID.toString().replace("-", "_")
		df1.createTempView(s"$randname")
		var newfieldstr = ""
		val scolumns = df1.columns
		for (i <- 0 until scolumns.length) {
			newfieldstr += (scolumns(i) + ",")
		}
		var strsql = "select * from " + randname;
		if (newfieldstr.length > 0) {
			newfieldstr = newfieldstr.substring(0, newfieldstr.lastIndexOf(","))
			strsql = "select " + newfieldstr + " from " + randname;
		}
		val resultdf = spark.sql(strsql)

		mycache.setValue(stepId, resultdf)
		""
	}

	/**
	 * Joins two inputs and keeps pairs whose times fall within a window. Aliases carry the side
	 * letter ("f12", "s34"), and every column is renamed "<alias>_<name>". The join comes from
	 * field5, field6 and otherfilter; the time filter comes from field1, field2 and the
	 * before/after settings. The joined DataFrame is queried through a random view, while the
	 * parallel SQL text refers to the original a. and b. columns.
	 */
	def tableSpaceCollision(spark: SparkSession, mycache: RDDCache, stepId: String, pstepId1: String, pstepId2: String,
							field1: String, field2: String, field3: String, field4: String, field5: String, field6: String,
							otherfilter: String, istimecollision: String, timecollisiontype: String, beforetime: String, aftertime: String,
							beforetimetype: String, aftertimetype: String, isspacecollision: String, spacecollisiontype: String,
							allfield1: String, allfield2: String): String = {
		spark.conf.set("spark.sql.crossJoin.enabled", "true")
		var df1 = mycache.getValue(pstepId1).asInstanceOf[DataFrame]
		var df2 = mycache.getValue(pstepId2).asInstanceOf[DataFrame]
		val randname: String = "tmp" + UUID.randomUUID.toString().replace("-", "_")
		var strsql = "select * from " + randname + " where 1=1 "
		var filterStr = ""
		var sbeforetimesecond = 0L
		var saftertimesecond = 0L
		var newdf: DataFrame = spark.emptyDataFrame

		var resultfinalsql = ""
		var resultsql = " 1=1 "
		var filtersql = " where 1=1 "
		var types = ""

		var allfield1all = ""
		var allfield1all2 = ""
		val allfield1array = allfield1.split(",")
		val allfield2array = allfield2.split(",")

		var aliasStep1 = pstepId1
		if (pstepId1.contains("-")) {
			// Only ids that contain '-' get the "f" or "s" letter; an id without '-' is used whole
			// as the alias.
			aliasStep1 = "f" + pstepId1.substring(0, pstepId1.indexOf("-"))
		}

		var aliasStep2 = pstepId2
		if (pstepId2.contains("-")) {
			aliasStep2 = "s" + pstepId2.substring(0, pstepId2.indexOf("-"))
		}
		for (i <- 0 until allfield1array.length) {
			allfield1all += ("a." + allfield1array(i) + " as " + aliasStep1 + "_" + allfield1array(i) + ",")
		}
		allfield1all = allfield1all.substring(0, allfield1all.lastIndexOf(","))
		for (i <- 0 until allfield2array.length) {
			allfield1all2 += ("b." + allfield2array(i) + " as " + aliasStep2 + "_" + allfield2array(i) + ",")
		}
		allfield1all2 = allfield1all2.substring(0, allfield1all2.lastIndexOf(","))

		val array1 = df1.columns
		for (i <- 0 until array1.length) {
			df1 = df1.withColumnRenamed(array1(i), aliasStep1 + "_" + array1(i))
		}
		val array2 = df2.columns
		for (i <- 0 until array2.length) {
			df2 = df2.withColumnRenamed(array2(i), aliasStep2 + "_" + array2(i))
		}
		// otherfilter holds one comparison word per field pair: 等于 =, 不等于 !=, 大于 >, 大于等于 >=, 小于 <,
		// 小于等于 <=. A pair with any other word yields null and adds nothing to either the Spark
		// condition or the SQL text.
		if (field5.length > 0 && field6.length > 0 && otherfilter.length > 0) {
			types = "1"
			val sfield5 = field5.split(",")
			val sfield6 = field6.split(",")
			val sotherfilter = otherfilter.split(",")
			// Placeholder that the first condition replaces; later conditions are ANDed onto it.
			var joinExprs: Column = new Column("")
			for (i <- 0 until sfield5.length) {
				val l = df1(aliasStep1 + "_" + sfield5(i))
				val r = df2(aliasStep2 + "_" + sfield6(i))
				val cond: Column = if ("等于".==(sotherfilter(i))) {
					l.===(r)
				} else if ("不等于".==(sotherfilter(i))) {
					l.=!=(r)
				} else if ("大于".==(sotherfilter(i))) {
					l.>(r)
				} else if ("大于等于".==(sotherfilter(i))) {
					l.>=(r)
				} else if ("小于".==(sotherfilter(i))) {
					l.<(r)
				} else if ("小于等于".==(sotherfilter(i))) {
					l.<=(r)
				} else {
					null
				}
				if (null != cond) {
					if (i == 0) {
						joinExprs = cond
					} else {
						joinExprs = joinExprs.and(cond)
					}

					// Mirrors the chosen operator in the SQL text as " and a.<field5> op
					// b.<field6>". It is appended to the " 1=1 " start so the whole string can
					// serve as the ON clause.
					resultsql = resultsql + " and a." + sfield5(i) + (if ("等于".==(sotherfilter(i))) {
						"=b."
					} else if ("不等于".==(sotherfilter(i))) {
						"!=b."
					} else if ("大于".==(sotherfilter(i))) {
						">b."
					} else if ("大于等于".==(sotherfilter(i))) {
						">=b."
					} else if ("小于".==(sotherfilter(i))) {
						"<b."
					} else if ("小于等于".==(sotherfilter(i))) {
						"<=b."
					}) + sfield6(i)
				}
			}
			// Registered as the temp view that the final spark.sql reads. types "1" tells the
			// SQL-text builder to emit an inner join.
			newdf = df1.join(df2, joinExprs, "inner")
			newdf.createTempView(s"$randname")
		} else {
			// Without join settings the view holds the Cartesian product, which the crossJoin flag
			// set at the top allows, and the SQL text uses a comma join.
			types = "0"
			df1.join(df2).createTempView(s"$randname")
		}

		// A time filter needs istimecollision "true" and both time fields. Unit words map to
		// seconds: 分钟 60, 小时 3600, 天 86400; an unknown unit leaves the multiplier at 0. Example:
		// beforetime "2" with 小时 allows up to 7200 seconds.
		if ("true".==(istimecollision) && field1.length > 0 && field2.length > 0) {
			if ("分钟".==(beforetimetype)) { //分钟
				sbeforetimesecond = 60
			} else if ("小时".==(beforetimetype)) {
				sbeforetimesecond = 3600
			} else if ("天".==(beforetimetype)) {
				sbeforetimesecond = 86400
			}

			if ("分钟".==(aftertimetype)) { //分钟
				saftertimesecond = 60
			} else if ("小时".==(aftertimetype)) {
				saftertimesecond = 3600
			} else if ("天".==(aftertimetype)) {
				saftertimesecond = 86400
			}
			// 时间相同 (same time) requires a zero difference. 时间点之前 bounds second-side time minus
			// first-side time by the before window, and 时间点之后 bounds first minus second by the
			// after window. 时间点前后 applies both bounds. A negative difference passes any upper
			// bound, so each one-sided mode limits only one direction.
			if ("时间相同".==(timecollisiontype)) { //时间相同
				filterStr += (" and (UNIX_TIMESTAMP(" + aliasStep2 + "_" + field2 + ") - UNIX_TIMESTAMP(" + aliasStep1 + "_" + field1 + ")) =0")
				filtersql += (" and date_diff('second',cast(b." + field2 + " as timestamp),cast(a." + field1 + " as timestamp)) =0")
			} else if ("时间点之前".==(timecollisiontype)) {
				filterStr += (" and (UNIX_TIMESTAMP(" + aliasStep2 + "_" + field2 + ") - UNIX_TIMESTAMP(" + aliasStep1 + "_" + field1 + "))<=" + beforetime.toLong * sbeforetimesecond)
				filtersql += (" and date_diff('second',cast(a." + field1 + " as timestamp),cast(b." + field2 + " as timestamp)) <=" + beforetime.toLong * sbeforetimesecond)
			} else if ("时间点之后".==(timecollisiontype)) {
				filterStr += (" and (UNIX_TIMESTAMP(" + aliasStep1 + "_" + field1 + ") - UNIX_TIMESTAMP(" + aliasStep2 + "_" + field2 + "))<=" + aftertime.toLong * saftertimesecond)
				filtersql += (" and date_diff('second',cast(b." + field2 + " as timestamp),cast(a." + field1 + " as timestamp)) <=" + aftertime.toLong * saftertimesecond)
			}
			else if ("时间点前后".==(timecollisiontype)) {
				filterStr += (" and (UNIX_TIMESTAMP(" + aliasStep2 + "_" + field2 + ") - UNIX_TIMESTAMP(" + aliasStep1 + "_" + field1 + "))<=" + beforetime.toLong * sbeforetimesecond + " and (UNIX_TIMESTAMP(" + aliasStep1 + "_" + field1 + ") - UNIX_TIMESTAMP(" + aliasStep2 + "_" + field2 + "))<=" + aftertime.toLong * saftertimesecond)
				filtersql += (" and date_diff('second',cast(a." + field1 + " as timestamp),cast(b." + field2 + " as timestamp)) <=" + beforetime.toLong * sbeforetimesecond + " and date_diff('second',cast(b." + field2 + " as timestamp),cast(a." + field1 + " as timestamp))<=" + aftertime.toLong * saftertimesecond)
			}
		}

		// types "0" writes a comma-joined FROM, and types "1" writes an inner join whose ON clause
		// is the accumulated resultsql. The time-filter text follows as a WHERE clause.
		if (mycache.containsKey(pstepId1 + "_sql") && mycache.containsKey(pstepId2 + "_sql")) {
			val sql1 = mycache.getValue(pstepId1 + "_sql").toString;
			val sql2 = mycache.getValue(pstepId2 + "_sql").toString;
			val obj1 = JSON.parseObject(sql1);
			val obj2 = JSON.parseObject(sql2);
			val robj = new JSONObject()
			if ("0".==(types)) {
				resultsql = " select " + allfield1all + "," + allfield1all2 + " from (" + obj1.getString("sql") + ") a ," + "(" + obj2.getString("sql") + ") b "
			} else if ("1".==(types)) {
				resultsql = " select " + allfield1all + "," + allfield1all2 + " from (" + obj1.getString("sql") + ") a inner join (" + obj2.getString("sql") + ") b on " + resultsql
			}
			resultfinalsql = resultsql + filtersql
			robj.put("sql", resultfinalsql)
			log.info("步骤tableSpaceCollision拼接sql为:" + robj.toJSONString)
			mycache.setValue(stepId + "_sql", robj.toJSONString)
		}
		log.info("tableSpace空间碰撞sql为:" + strsql + filterStr)
		// Runs " select * from <view> where 1=1 " plus the time conditions, which use the renamed
		// column names present in the view.
		val resultdf = spark.sql(strsql + filterStr)
		mycache.setValue(stepId, resultdf)
		""
	}

	/**
	 * Builds the join the same way as tableSpaceCollision, then applies a spatial filter instead
	 * of a time filter. field3 and field4 are ';'-separated coordinate columns of the first and
	 * second input, and index 0 and index 1 are paired across the two sides. rangevalue is the
	 * distance threshold.
	 */
	def tableKjCollision(spark: SparkSession, mycache: RDDCache, stepId: String, pstepId1: String, pstepId2: String,
						 field1: String, field2: String, field3: String, field4: String, field5: String, field6: String,
						 otherfilter: String, istimecollision: String, timecollisiontype: String,
						 beforetime: String, aftertime: String, beforetimetype: String, aftertimetype: String,
						 isspacecollision: String, spacecollisiontype: String, rangevalue: String, allfield1: String,
						 allfield2: String): String = {
		spark.conf.set("spark.sql.crossJoin.enabled", "true")
		var df1 = mycache.getValue(pstepId1).asInstanceOf[DataFrame]
		var df2 = mycache.getValue(pstepId2).asInstanceOf[DataFrame]
		val randname: String = "tmp" + UUID.randomUUID.toString().replace("-", "_")
		var strsql = "select * from " + randname + " where 1=1 "
		var filterStr = ""
		var newdf: DataFrame = spark.emptyDataFrame

		var resultfinalsql = ""
		var resultsql = " 1=1 "
		var filtersql = " where 1=1 "
		var types = ""

		// Split on ';' rather than ','. The spatial branches below read index 0 and, in the two
		// range modes, index 1, so those modes need two entries on each side.
		val sfield3 = field3.split(";")
		val sfield4 = field4.split(";")
		var allfield1all = ""
		var allfield1all2 = ""
		val allfield1array = allfield1.split(",")
		val allfield2array = allfield2.split(",")

		var aliasStep1 = pstepId1
		if (pstepId1.contains("-")) {
			aliasStep1 = "f" + pstepId1.substring(0, pstepId1.indexOf("-"))
		}

		var aliasStep2 = pstepId2
		if (pstepId2.contains("-")) {
			aliasStep2 = "s" + pstepId2.substring(0, pstepId2.indexOf("-"))
		}
		for (i <- 0 until allfield1array.length) {
			allfield1all += ("a." + allfield1array(i) + " as " + aliasStep1 + "_" + allfield1array(i) + ",")
		}
		allfield1all = allfield1all.substring(0, allfield1all.lastIndexOf(","))
		for (i <- 0 until allfield2array.length) {
			allfield1all2 += ("b." + allfield2array(i) + " as " + aliasStep2 + "_" + allfield2array(i) + ",")
		}
		allfield1all2 = allfield1all2.substring(0, allfield1all2.lastIndexOf(","))

		val array1 = df1.columns
		for (i <- 0 until array1.length) {
			df1 = df1.withColumnRenamed(array1(i), aliasStep1 + "_" + array1(i))
		}
		val array2 = df2.columns
		for (i <- 0 until array2.length) {
			df2 = df2.withColumnRenamed(array2(i), aliasStep2 + "_" + array2(i))
		}
		if (field5.length > 0 && field6.length > 0 && otherfilter.length > 0) {
			types = "1"
			val sfield5 = field5.split(",")
			val sfield6 = field6.split(",")
			val sotherfilter = otherfilter.split(",")
			var joinExprs: Column = new Column("")
			for (i <- 0 until sfield5.length) {
				val l = df1(aliasStep1 + "_" + sfield5(i))
				val r = df2(aliasStep2 + "_" + sfield6(i))
				val cond: Column = if ("等于".==(sotherfilter(i))) {
					l.===(r)
				} else if ("不等于".==(sotherfilter(i))) {
					l.=!=(r)
				} else if ("大于".==(sotherfilter(i))) {
					l.>(r)
				} else if ("大于等于".==(sotherfilter(i))) {
					l.>=(r)
				} else if ("小于".==(sotherfilter(i))) {
					l.<(r)
				} else if ("小于等于".==(sotherfilter(i))) {
					l.<=(r)
				} else {
					null
				}
				if (null != cond) {
					if (i == 0) {
						joinExprs = cond
					} else {
						joinExprs = joinExprs.and(cond)
					}
					resultsql = resultsql + " and a." + sfield5(i) + (if ("等于".==(sotherfilter(i))) {
						"=b."
					} else if ("不等于".==(sotherfilter(i))) {
						"!=b."
					} else if ("大于".==(sotherfilter(i))) {
						">b."
					} else if ("大于等于".==(sotherfilter(i))) {
						">=b."
					} else if ("小于".==(sotherfilter(i))) {
						"<b."
					} else if ("小于等于".==(sotherfilter(i))) {
						"<=b."
					}) + sfield6(i)
				}
			}
			newdf = df1.join(df2, joinExprs, "inner")
			newdf.createTempView(s"$randname")
		} else {
			types = "0"
			df1.join(df2).createTempView(s"$randname")
		}
		// 地点相同 (same place) compares the first coordinate columns for equality. 坐标范围 (coordinate
		// range) keeps pairs whose Euclidean distance sqrt(dx² + dy²) is at most rangevalue.
		// Example: (0,0) and (3,4) are 5 apart and are kept with rangevalue 5.
		if ("true".==(isspacecollision)) {
			if ("地点相同".==(spacecollisiontype)) { // 地点相同
				filterStr += (" and " + aliasStep1 + "_" + sfield3(0) + "=" + aliasStep2 + "_" + sfield4(0))
				filtersql += (" and a." + sfield3(0) + "=b." + sfield4(0))
			} else if ("坐标范围".==(spacecollisiontype)) {
				filterStr += (" and (POWER(POWER(" + aliasStep1 + "_" + sfield3(0) + "-" + aliasStep2 + "_" + sfield4(0) + ",2)" + "+POWER(" + aliasStep1 + "_" + sfield3(1) + "-" + aliasStep2 + "_" + sfield4(1) + ",2),1/2))<=" + rangevalue)
				filtersql += (" and (POWER(POWER(cast(a." + sfield3(0) + " as double) - cast(b." + sfield4(0) + " as double),2)"
					+ "+POWER(cast(a." + sfield3(1) + " as double) - cast(b." + sfield4(1) + " as double),2),1/2))<=" + rangevalue)
			} else if ("经纬度范围".==(spacecollisiontype)) {
				// 经纬度范围 uses the haversine formula. Index 1 enters the cosine terms and the first
				// sine difference, and index 0 enters the second sine difference; both are
				// converted from degrees with PI()/180. The result, multiplied by 1000 and
				// rounded, is compared with rangevalue × 1000, so rangevalue "1.5" becomes 1500.0.
				filterStr += (" and ROUND(6378.138 * 2 * ASIN(SQRT(" + "POW( SIN( ( " + aliasStep2 + "_" + sfield4(1) + " * PI( ) / 180 - " + aliasStep1 + "_" + sfield3(1) + " * PI( ) / 180 ) / 2 ), 2 ) + COS( "
					+ aliasStep2 + "_" + sfield4(1) + " * PI( ) / 180 ) * COS( " + aliasStep1 + "_" + sfield3(1) + " * PI( ) / 180 ) * " + "POW( SIN( ( " + aliasStep2 + "_" + sfield4(0) + " * PI( ) / 180 - "
					+ aliasStep1 + "_" + sfield3(0) + " * PI( ) / 180 ) / 2 ), 2 ) ) ) * 1000 )<=" + (rangevalue.toDouble * 1000))
				filtersql += (" and ROUND(6378.138 * 2 * ASIN(SQRT(" + "POW( SIN( ( cast(b." + sfield4(1) + " as double) " + " * PI( ) / 180 - "
					+ "cast(a." + sfield3(1) + " as double) * PI( ) / 180 ) / 2 ), 2 ) + COS( cast(b." + sfield4(1) + " as double) * PI( ) / 180 )"
					+ " * COS( cast(a." + sfield3(1) + " as double) * PI( ) / 180 ) * " + "POW( SIN( ( cast(b." + sfield4(0) + " as double) * PI( ) / 180 - "
					+ "cast(a." + sfield3(0) + " as double) * PI( ) / 180 ) / 2 ), 2 ) ) ) * 1000 )<=" + (rangevalue.toDouble * 1000))
			}
		}
		if (mycache.containsKey(pstepId1 + "_sql") && mycache.containsKey(pstepId2 + "_sql")) {
			val sql1 = mycache.getValue(pstepId1 + "_sql").toString;
			val sql2 = mycache.getValue(pstepId2 + "_sql").toString;
			val obj1 = JSON.parseObject(sql1);
			val obj2 = JSON.parseObject(sql2);
			val robj = new JSONObject()
			if ("0".==(types)) {
				resultsql = " select " + allfield1all + "," + allfield1all2 + " from (" + obj1.getString("sql") + ") a ," + "(" + obj2.getString("sql") + ") b "
			} else if ("1".==(types)) {
				resultsql = " select " + allfield1all + "," + allfield1all2 + " from (" + obj1.getString("sql") + ") a inner join (" + obj2.getString("sql") + ") b on " + resultsql
			}
			resultfinalsql = resultsql + filtersql
			robj.put("sql", resultfinalsql)
			log.info("步骤tableSpaceCollision拼接prestosql为:" + robj.toJSONString)
			mycache.setValue(stepId + "_sql", robj.toJSONString)
		}
		log.info("空间碰撞sparksql为:" + strsql + filterStr)
		// The filter text names the renamed "<alias>_<column>" columns that exist in the joined
		// view.
		val resultdf = spark.sql(strsql + filterStr)
		mycache.setValue(stepId, resultdf)
		""
	}

	/**
	 * Returns the row count as the JSON array text [{"数量":"N"}], or 0 when the input is null.
	 * count() runs a Spark job.
	 */
	def tableCount(spark: SparkSession, mycache: RDDCache, pstepId: String): String = {
		val df = mycache.getValue(pstepId).asInstanceOf[DataFrame]
		if (null == df) {
			return "[{\"数量\":\"" + 0 + "\"" + "}]"
		}
		val temp = df.count()
		"[{\"数量\":\"" + temp + "\"" + "}]"
	}

	/**
	 * Returns whatever another step stored under "<pstepId>_accuracy", embedded by string
	 * concatenation into [{"准确率":"..."}].
	 */
	def getAccuracy(spark: SparkSession, mycache: RDDCache, pstepId: String): String = {
		val accuracy = mycache.getValue(pstepId + "_accuracy")
		return "[{\"准确率\":\"" + accuracy + "\"" + "}]"
	}

	/**
	 * Groups by groupcol and applies one aggregate per position of the parallel lists groupcoltype
	 * and aggregatecol. "concat" joins the distinct values with commas through concat_ws over
	 * collect_set; any other entry is used as the function name. Example: groupcol "city",
	 * groupcoltype "sum" and aggregatecol "amount" give "select city,sum(amount) as sumamount ...
	 * group by city". The SQL text casts non-concat results to varchar.
	 */
	def tableGroup(spark: SparkSession, mycache: RDDCache, stepId: String, pstepId: String, groupcol: String, aggregatecol: String, groupcoltype: String): String = {
		val df = mycache.getValue(pstepId).asInstanceOf[DataFrame]
		if (null == df) {
			mycache.setValue(stepId, null)
			return "步骤[" + pstepId + "]的数据集为null"
		}
		val randname: String = "tmp" + UUID.randomUUID.toString().replace("-", "_")
		df.createTempView(s"$randname")

		var aggrestr = ""
		var prestoaggrestr = ""

		if (aggregatecol.length > 0 && groupcoltype.length > 0) {
			val groupcoltypestr = groupcoltype.split(",")
			val aggregatecolstr = aggregatecol.split(",")
			for (i <- 0 until groupcoltypestr.length) {
				if ("concat".==(groupcoltypestr(i))) {
					aggrestr += (",concat_ws(',',collect_set(" + aggregatecolstr(i) + ")) as " + groupcoltypestr(i) + aggregatecolstr(i))
					prestoaggrestr += (",concat_ws(',',collect_set(" + aggregatecolstr(i) + ")) as " + groupcoltypestr(i) + aggregatecolstr(i))
				} else {
					aggrestr += ("," + groupcoltypestr(i) + "(" + aggregatecolstr(i) + ") as " + groupcoltypestr(i) + aggregatecolstr(i))
					prestoaggrestr += ",cast(" + groupcoltypestr(i) + "(" + aggregatecolstr(i) + ") as varchar) as " + groupcoltypestr(i) + aggregatecolstr(i)
				}
			}
		}
		// groupcol is inserted as raw text into both the select list and GROUP BY. The println
		// writes the query to standard output.
		val strsql = "select " + groupcol + aggrestr + " from " + randname + " group by " + groupcol
		println(strsql)
		val resultdf = spark.sql(strsql)
		mycache.setValue(stepId, resultdf)
		var resultsql = ""
		if (mycache.containsKey(pstepId + "_sql")) {
			val sql1 = mycache.getValue(pstepId + "_sql").toString;
			val obj1 = JSON.parseObject(sql1);
			val robj = new JSONObject()
			resultsql += (" select a." + groupcol + prestoaggrestr + " from (" + obj1.getString("sql") + ") a group by " + "a." + groupcol)
			robj.put("sql", resultsql)
			log.info("步骤tableGroup拼接sql为:" + robj.toJSONString)
			mycache.setValue(stepId + "_sql", robj.toJSONString)
		}
		""
	}

	/**
	 * Passes the input DataFrame through under a new id, with no changes and no SQL text.
	 */
	def test(spark: SparkSession, mycache: RDDCache, stepId: String, pstepId: String): String = {
		val df = mycache.getValue(pstepId).asInstanceOf[DataFrame]
		mycache.setValue(stepId, df)
		""
	}

	/**
	 * Returns up to rowNumber rows as JSON array text built from Dataset.toJSON. A comma is added
	 * before every record except the first, which follows "["; records are JSON objects, so each
	 * later record follows a "}". Example: two rows give [{"a":1},{"a":2}]. A missing key or a
	 * null input returns a message instead.
	 */
	def dataPreview(spark: SparkSession, mycache: RDDCache, pstepId: String, rowNumber: Int): String = {
		if (mycache.containsKey(pstepId)) {
			val df = mycache.getValue(pstepId).asInstanceOf[DataFrame]
			if (null == df) {
				return "数据集[" + pstepId + "]的数据为null"
			}
			var result = "["
			df.toJSON.take(rowNumber).foreach(record => {
				if (!result.endsWith("[") && !result.endsWith("{")) {
					result += ","
				}
				result += record
			})
			result += "]"
			return result
		} else {
			return "数据集中不包含[" + pstepId + "]步骤的数据集"
		}
	}

	/**
	  * 数据预览功能，返回拼接的sql，或数据总记数和预览数据
	  */
	def dataPreviewWithCount(spark: SparkSession, mycache: RDDCache, pstepId: String, rowNumber: Int, forcespark: String): String = {
		// A "<pstepId>_stream" entry hands the preview to StreamOperate, with 60000L as the last
		// argument.
		if (mycache.containsKey(pstepId + "_stream")) {
			new StreamOperate().dataPreviewWithCount(spark, mycache, pstepId, rowNumber, 60000L)
		} else {
			// When SQL text exists and forcespark is not "true", only {"sql": ...} is returned and
			// Spark runs nothing, leaving execution to the caller.
			if (mycache.containsKey(pstepId + "_sql") && !"true".equals(forcespark)) {
				//返回sql
				val isfromsql: String = mycache.getValue(pstepId + "_sql").toString;
				val obj = JSON.parseObject(isfromsql);
				val robj = new JSONObject()
				robj.put("sql", obj.getString("sql"))
				robj.toJSONString
			} else {
				//返回数据
				val df = mycache.getValue(pstepId).asInstanceOf[DataFrame]
				if (null == df) {
					throw new Exception("前道数据未准备好，执行失败")
				}
				// Otherwise counts all rows, which is a full Spark job, then returns up to
				// rowNumber rows as {"count":"N","data":[...]}. A null input throws instead of
				// returning a message.
				val cnt = df.count()
				var result = "{\"count\":\"" + cnt + "\",\"data\":["
				df.toJSON.take(rowNumber).foreach(record => {
					if (!result.endsWith("[") && !result.endsWith("{")) {
						result += ","
					}
					result += record
				})
				result += "]}"
				result
			}
		}
	}

	/**
	 * Writes an input into a Hive table and returns "SaveTODataBase:" plus the row count taken
	 * before any change. Mode "normal" chooses Append or Overwrite from the existing table, adds a
	 * historydate column holding writecurrentdate, and casts every column to string. The chosen
	 * columns go through a random temp view: "Append" (case-insensitive) inserts from it, and any
	 * other mode drops and recreates the table with CREATE TABLE AS SELECT.
	 */
	def writeTempData_Hive(spark: SparkSession, mycache: RDDCache, step: String, inputds: String, outputtable: String, srcfields: String, writeMode: String, writecurrentdate: String): String = {
		var df = mycache.getValue(inputds).asInstanceOf[DataFrame]
		if (null == df) {
			return "步骤[" + inputds + "]的数据集为null"
		}
		val allcount = df.count()
		var srcfieldstmp = srcfields
		log.info("writeTempData_Hive步骤中的参数outputtable:" + outputtable + ";srcfields:" + srcfields + ";writeMode:" + writeMode)
		val randname: String = "tmp" + UUID.randomUUID.toString().replace("-", "_")
		var writeModeTmp = writeMode
		if ("normal".equalsIgnoreCase(writeModeTmp)) {
			val historydate = "historydate"
			val strsql = "select *  from " + outputtable
			// A missing table leaves nothing to append to, so the mode becomes Overwrite, which
			// creates the table.
			val targetdf = if (spark.catalog.tableExists(outputtable)) spark.sql(strsql) else null
			if (null == targetdf) {
				writeModeTmp = "Overwrite"
			} else {
				val nowtimeStr = writecurrentdate
				val targetColumns = targetdf.columns
				// The UDF ignores its argument and returns writecurrentdate. It is applied to the
				// first column only so that it has an input.
				val addCol = udf((arg: String) => {
					nowtimeStr
				})
				log.info("历史存在列targetColumns:" + targetColumns)
				df = df.withColumn(historydate, addCol(df(df.columns(0))))
				srcfieldstmp += (";" + historydate)
				// Append happens only when the target already has historydate and the requested
				// columns plus historydate match its column count. Example: srcfields "a;b"
				// against a target with a, b and historydate gives 3 = 3, so Append. Any other
				// count, or a target without historydate, gives Overwrite.
				if (targetColumns.contains(historydate)) {
					val sfield1 = srcfieldstmp.replaceAll(";", ",").split(",")
					if (sfield1.length != targetColumns.length) {
						writeModeTmp = "Overwrite"
					} else {
						writeModeTmp = "Append"
					}
				} else {
					log.info("检测到目标表里没有字段名字为historydate--------准备使用模式为Overwrite的方式插入----------")
					writeModeTmp = "Overwrite"
				}
			}
			// Every column is cast to string, historydate included, so all written values are
			// strings.
			val arrayColumn = df.columns.map(column => {
				col(column).cast("string")
			})
			//全部强制转换为string
			df = df.select(arrayColumn: _*)
		}

		// srcfieldstmp chooses which columns are written and in what order. An empty value writes
		// all columns.
		if (srcfieldstmp.length > 0) {
			val sfield1 = srcfieldstmp.replaceAll(";", ",").split(",")
			if (sfield1.length == 1) {
				df.select(sfield1(0)).createTempView(s"$randname")
			} else {
				val buffer = new ArrayBuffer[String]()
				for (i <- 1 until sfield1.length) {
					buffer += (sfield1(i))
				}
				df.select(sfield1(0), buffer: _*).createTempView(s"$randname")
			}
		} else {
			df.createTempView(s"$randname")
		}
		log.info("最终使用模式:" + writeModeTmp)
		if ("Append".equalsIgnoreCase(writeModeTmp)) {
			spark.sql(s"insert into table $outputtable select * from $randname")
		} else {
			// The drop and the create run as two separate statements.
			spark.sql(s"drop table if exists $outputtable")
			spark.sql(s"create table $outputtable as select * from $randname")
		}
		"SaveTODataBase:" + allcount
	}

	/**
	  * 将数据集写入HBase表
	  */
	def writeTempData(spark: SparkSession, mycache: RDDCache, inputds: String, outputtable: String, srcfields: String): String = {
		// Writes each row to an HBase table named by outputtable in upper case. Column 0 is the
		// row key, and columns 1.. go to family "info" under the names at the same positions in
		// srcfields (';'-separated), so the DataFrame's column order must match srcfields. Values
		// pass through String.valueOf, which turns null into the text "null".
		val df = mycache.getValue(inputds).asInstanceOf[DataFrame]
		if (null == df) {
			return "步骤[" + inputds + "]的数据集为null"
		}
		val fields = srcfields.split(';')
		df.rdd
			.map(row => {
				// 第一个字段作为rowkey，其余字段写入列
				val put = new Put(Bytes.toBytes(String.valueOf(row.get(0))))
				for (i <- 1 until fields.length) {
					put.addColumn(Bytes.toBytes("info"), Bytes.toBytes(fields(i)), Bytes.toBytes(String.valueOf(row.get(i))))
				}
				put
			})
			.foreachPartition { f =>
				// The configuration and connection are created inside foreachPartition, so they
				// are made on the executor once per partition rather than once per row. All Puts
				// of the partition are sent in one table.put call.
				val conf = HBaseConfiguration.create()
				var table: Table = null
				var connection: Connection = null
				try {
					connection = ConnectionFactory.createConnection(conf)
					table = connection.getTable(TableName.valueOf(outputtable.toUpperCase()))
					import scala.collection.JavaConverters._
					table.put(f.toSeq.asJava)
				} catch {
					// An IOException is printed and rethrown, failing the Spark task. Errors while
					// closing are only printed, so both close calls still run.
					case e: IOException => e.printStackTrace()
						throw e
				} finally {
					if (table != null) try
						table.close()
					catch {
						case e: IOException => e.printStackTrace()
					}
					if (connection != null) try
						connection.close()
					catch {
						case e: IOException => e.printStackTrace()
					}
				}
			}
		// If the shared RDDCache singleton (not mycache) holds a StreamingContext under "ssc", it
		// is started and this call blocks until streaming terminates. The method returns null.
		val ssc: StreamingContext = RDDCache.getInstance().getValue("ssc").asInstanceOf[StreamingContext]
		if (RDDCache.getInstance().getValue("ssc") != null) {
			ssc.start()
			ssc.awaitTermination()
		}
		null
	}

	/**
	 * Writes an input into a JDBC table. fieldmap is a JSON array of {inputid, targetid}: each
	 * inputid column is renamed to targetid, and only the targetids are kept, in array order. The
	 * target table is read only to learn its columns: without historydate the write overwrites,
	 * otherwise it appends. A historydate column holding writecurrentdate is added before writing
	 * with the user and password properties.
	 */
	def writeData(spark: SparkSession, mycache: RDDCache, inputds: String, jdbcurl: String, userName: String, passWord: String, outputtable: String, fieldmap: String, writecurrentdate: String): String = {
		var df = mycache.getValue(inputds).asInstanceOf[DataFrame]
		if (null == df) {
			return "步骤[" + inputds + "]的数据集为null"
		}
		val historydate = "historydate"
		var model: SaveMode = SaveMode.Append
		val prop = new Properties()
		prop.setProperty("user", userName)
		prop.setProperty("password", passWord)
		var newdf1: DataFrame = spark.emptyDataFrame
		var resultfield = ""
		if (null != fieldmap && fieldmap.length != 0) {
			val jsonarray = JSON.parseArray(fieldmap)
			for (i <- 0 until jsonarray.size()) {
				val paramObject = jsonarray.getJSONObject(i) //得到 每个对象中的属性值
				val inputid = paramObject.getString("inputid")
				val targetid = paramObject.getString("targetid")
				df = df.withColumnRenamed(inputid, targetid)
			}
			if (jsonarray.size() == 1) {
				newdf1 = df.select(jsonarray.getJSONObject(0).getString("targetid"))
			} else {
				val buffer = new ArrayBuffer[String]()
				for (i <- 1 until jsonarray.size()) {
					val paramObject = jsonarray.getJSONObject(i) //得到 每个对象中的属性值
					val targetid = paramObject.getString("targetid")
					buffer += (targetid)
				}
				newdf1 = df.select(jsonarray.getJSONObject(0).getString("targetid"), buffer: _*)
			}
		} else {
			newdf1 = df.select("*")
		}
		var strsql = ""
		var targetdf: DataFrame = null
		// A Hive-style or empty URL reads the target through spark.sql instead. The write below
		// uses jdbcurl in either case.
		if (jdbcurl != null && jdbcurl != "" && !jdbcurl.contains("jdbc:hive2")) {
			val sqlContext = new org.apache.spark.sql.SQLContext(spark.sparkContext)
			strsql = "(select * from " + outputtable + ")  " + outputtable
			targetdf = sqlContext.read.format("jdbc").options(Map("url" -> jdbcurl, "user" -> userName, "password"
				-> passWord, "dbtable" -> strsql)).load()
		} else {
			strsql = "select *  from " + outputtable
			targetdf = spark.sql(strsql)
		}
		val nowtimeStr = writecurrentdate
		val targetColumns = targetdf.columns
		val addCol = udf((arg: String) => {
			nowtimeStr
		})
		log.info("targetColumns:" + targetColumns)
		if (!targetColumns.contains(historydate)) {
			log.info("检测到目标表里没有字段名字为historydate--------准备使用模式为Overwrite的方式插入----------")
			model = SaveMode.Overwrite
		}
		val columns = newdf1.columns
		if (columns.length > 0) {
			// Added only when at least one column is selected, because the constant-valued UDF
			// takes the first column as its input.
			newdf1 = newdf1.withColumn(historydate, addCol(newdf1(columns(0))))
		}
		log.info("model:" + model + " jdbcurl:" + jdbcurl + " outputtable:" + outputtable)
		newdf1.write.mode(model).jdbc(jdbcurl, outputtable, prop)
		""
	}

	/**
	  * 离线库写入时
	  */
	def writeTempData_Custom(spark: SparkSession, mycache: RDDCache, inputds: String, jdbcurl: String, userName: String, passWord: String, outputtable: String, srcfields: String, writecurrentdate: String): String = {
		// JDBC writer for chosen columns: srcfields (';' or ',') picks and orders the columns, or
		// all columns are written when it is blank. The append/overwrite choice follows the Hive
		// "normal" rule: append only when the target has historydate and its column count equals
		// the chosen columns plus one.
		val df = mycache.getValue(inputds).asInstanceOf[DataFrame]
		if (null == df) {
			return "步骤[" + inputds + "]的数据集为null"
		}
		val historydate = "historydate"
		var model: SaveMode = SaveMode.Append
		var srcfieldstmp = srcfields
		val prop = new Properties()
		prop.setProperty("user", userName)
		prop.setProperty("password", passWord)
		var newdf1: DataFrame = spark.emptyDataFrame
		var resultfield = ""
		if (StringUtils.isNotBlank(srcfields)) {
			val sfield1 = srcfields.replaceAll(";", ",").split(",")
			if (sfield1.length == 1) {
				newdf1 = df.select(sfield1(0))
			} else {
				val buffer = new ArrayBuffer[String]()
				for (i <- 1 until sfield1.length) {
					buffer += (sfield1(i))
				}
				newdf1 = df.select(sfield1(0), buffer: _*)
			}
		} else {
			newdf1 = df
		}
		var strsql = ""
		var targetdf: DataFrame = null
		if (jdbcurl != null && jdbcurl != "" && !jdbcurl.contains("jdbc:hive2")) {
			val sqlContext = new org.apache.spark.sql.SQLContext(spark.sparkContext)
			strsql = "(select * from " + outputtable + ")  " + outputtable
			targetdf = sqlContext.read.format("jdbc").options(Map("url" -> jdbcurl, "user" -> userName, "password"
				-> passWord, "dbtable" -> strsql)).load()
		} else {
			strsql = "select *  from " + outputtable
			targetdf = spark.sql(strsql)
		}
		if (null == targetdf) {
			model = SaveMode.Overwrite
		} else {
			val nowtimeStr = writecurrentdate
			val targetColumns = targetdf.columns
			val addCol = udf((arg: String) => {
				nowtimeStr
			})
			log.info("历史存在列targetColumns:" + targetColumns)
			val columns = newdf1.columns
			// historydate is filled with writecurrentdate through a UDF that ignores its
			// first-column argument.
			newdf1 = newdf1.withColumn(historydate, addCol(newdf1(columns(0))))
			srcfieldstmp += (";" + historydate)
			if (targetColumns.contains(historydate)) {
				val sfield1 = srcfieldstmp.replaceAll(";", ",").split(",")
				// Example: srcfields "id;name" and target columns id, name, historydate:
				// "id;name;historydate" has 3 entries, equal to 3, so Append.
				if (sfield1.length != targetColumns.length) {
					model = SaveMode.Overwrite
				} else {
					model = SaveMode.Append
				}
			} else {
				log.info("检测到目标表里没有字段名字为historydate--------准备使用模式为Overwrite的方式插入----------")
				model = SaveMode.Overwrite
			}
		}
		log.info("model:" + model + " jdbcurl:" + jdbcurl + " outputtable:" + outputtable)
		newdf1.write.mode(model).jdbc(jdbcurl, outputtable, prop)
		""
	}

	/**
	 * Passes the input through under stepId. If jsonstr has isError "1", it also stores under
	 * "<stepId>-error" the input filtered by "1!=1", an empty DataFrame with the same schema.
	 * Returns null.
	 */
	def skipStep(spark: SparkSession, mycache: RDDCache, stepId: String, inputds: String, jsonstr: String): String = {
		val dfok = mycache.getValue(inputds).asInstanceOf[DataFrame]
		val jsonobj = JSON.parseObject(jsonstr)
		mycache.setValue(stepId, dfok)
		if ("1".equals(jsonobj.getString("isError"))) {
			val dferror = dfok.filter("1!=1")
			mycache.setValue(stepId + "-error", dferror)
		}
		null
	}

	/**
	  * 对字段空值填充补全
	  */
	def emptyFilling_obsolete(spark: SparkSession, mycache: RDDCache, stepId: String, pstepId: String, jsonStr: String): String = {
		// Fills nulls for each {columnid, replacevalue} entry in jsonStr. The type lookup needs
		// every columnid to exist in the input; otherwise Map apply throws NoSuchElementException.
		var dt = mycache.getValue(pstepId).asInstanceOf[DataFrame]
		if (null == dt) {
			mycache.setValue(stepId, null)
			return "步骤[" + pstepId + "]的数据集为null"
		}
		val jsonObject = JSON.parseArray(jsonStr)
		val colsType = dt.dtypes.toMap
		for (i <- 0 until jsonObject.size()) {
			val paramObject = jsonObject.getJSONObject(i)
			val columnid = paramObject.getString("columnid")
			val columntype = colsType(columnid)
			val replaceValue = paramObject.getString("replacevalue")
			dt = dt.na.fill(replaceValue, Seq(columnid))
		}
		mycache.setValue(stepId, dt)
		""
	}

	/**
	 * Fills nulls as the older variant does and also builds SQL text. Columns not listed in
	 * jsonStr are selected first, in allcolumns order (or the input's column order when allcolumns
	 * is null), and the listed columns follow, so the SQL text's column order can differ from the
	 * DataFrame's.
	 */
	def emptyFilling(spark: SparkSession, mycache: RDDCache, stepId: String, pstepId: String, jsonStr: String, allcolumns: String): String = {
		var dt = mycache.getValue(pstepId).asInstanceOf[DataFrame]
		if (null == dt) {
			mycache.setValue(stepId, null)
			return "步骤[" + pstepId + "]的数据集为null"
		}
		log.info("jsonStr:" + jsonStr)
		val jsonObject = JSON.parseArray(jsonStr)
		var resultsql = " select  "
		val allcolumnarr = if (allcolumns == null) dt.columns else allcolumns.split(",")
		var columnnamearr = ""
		for (i <- 0 until jsonObject.size()) {
			val paramObject = jsonObject.getJSONObject(i)
			columnnamearr += (paramObject.getString("columnid") + ",")
		}
		for (j <- 0 until allcolumnarr.length) {
			// Names are compared with surrounding commas so that "id" does not match inside "pid".
			// Example: listed "name,age," and allcolumns "id,name,age" leave only id in the first
			// part.
			if (!("," + columnnamearr).contains("," + allcolumnarr(j) + ",")) {
				resultsql += (allcolumnarr(j) + ",")
			}
		}
		val colsType = dt.dtypes.toMap
		for (i <- 0 until jsonObject.size()) {
			val paramObject = jsonObject.getJSONObject(i)
			val columnid = paramObject.getString("columnid")
			val columntype = colsType(columnid)
			val replaceValue = paramObject.getString("replacevalue")
			dt = dt.na.fill(replaceValue, Seq(columnid))
			// dtypes gives type names such as "StringType". String columns become coalesce(col,
			// 'value') with single quotes doubled; other columns are listed unchanged, matching
			// na.fill, which with a string value touches only string columns.
			val filledcolumn = if (columntype == "StringType") "coalesce(" + columnid + ", '" + replaceValue.replace("'", "''") + "') as " + columnid else columnid
			resultsql += (if (i == jsonObject.size() - 1) filledcolumn else filledcolumn + ",")
		}
		if (mycache.containsKey(pstepId + "_sql")) {
			val sql1 = mycache.getValue(pstepId + "_sql").toString;
			val obj1 = JSON.parseObject(sql1);
			val robj = new JSONObject()
			resultsql += (" from (" + obj1.getString("sql") + ") a")
			robj.put("sql", resultsql)
			log.info("步骤emptyFilling拼接sql为:" + robj.toJSONString)
			mycache.setValue(stepId + "_sql", robj.toJSONString)
		}
		mycache.setValue(stepId, dt)
		""
	}

	/**
	  * 生成随机值
	  */
	def generateRandomValue(spark: SparkSession, mycache: RDDCache, stepId: String, inputds: String, jsonStr: String): String = {
		// Each column named in jsonStr is added or overwritten with rand(), an independent uniform
		// double in [0, 1) for each row. No SQL text is recorded.
		var df1 = mycache.getValue(inputds).asInstanceOf[DataFrame]
		if (null == df1) {
			mycache.setValue(stepId, null)
			return "步骤[" + inputds + "]的数据集为null"
		}
		val columns = JSON.parseArray(jsonStr)
		for (i <- 0 until columns.size()) {
			val paramObject = columns.getJSONObject(i) //得到 每个对象中的属性值
			val columnid = paramObject.getString("columnid")
			df1 = df1.withColumn(columnid, rand())
		}
		mycache.setValue(stepId, df1)
		""
	}

	/**
	 * Converts one column as set in jsonStr. With isreplacecolumn "false", the result takes the
	 * original column's name and replaces it; otherwise it is added as newcolumnid alongside all
	 * existing columns. converttype picks the conversion, as listed in the Chinese comment below,
	 * and the SQL text gets an equivalent expression.
	 */
	def numericalConversion(spark: SparkSession, mycache: RDDCache, stepId: String, inputds: String, jsonStr: String, allcolumns: String): String = {
		log.info("numericalConversion jsonStr:" + jsonStr)
		var df1 = mycache.getValue(inputds).asInstanceOf[DataFrame]
		if (null == df1) {
			mycache.setValue(stepId, null)
			return "步骤[" + inputds + "]的数据集为null"
		}
		val jsonObject = JSON.parseObject(jsonStr)
		val columnid = jsonObject.getString("columnid")
		val isreplacecolumn = jsonObject.getString("isreplacecolumn")
		var newcolumnid = jsonObject.getString("newcolumnid")
		val converttype = jsonObject.getInteger("converttype")
		val targettype = jsonObject.getInteger("targettype")
		val replacestrold = jsonObject.getString("replacestrold")
		val replacestrnew = jsonObject.getString("replacestrnew")
		val datadiscretization = jsonObject.getJSONArray("datadiscretization")
		var startindex = jsonObject.getInteger("startindex")
		var endindex = jsonObject.getInteger("endindex")
		val prefix = jsonObject.getString("prefix");
		val suffix = jsonObject.getString("suffix");
		val startinterval = jsonObject.getString("startinterval");
		val endinterval = jsonObject.getString("endinterval");
		val divisor = jsonObject.getString("divisor");
		val dateformat = jsonObject.getString("dateformat");
		val codeitemname = jsonObject.getJSONObject("codeitemname");
		val nonmatchdefault = jsonObject.getString("nonmatchdefault");
		log.info("all param:" + "converttype:" + converttype + "dateformat:" + dateformat)
		var resultsql = " select *, "
		var convertsql = ""
		var df2: DataFrame = null
		if (isreplacecolumn.equals("false")) {
			// allcolumns is expected as "a,b,c," with a trailing comma after each name. Removing
			// "<columnid>," leaves the other names, and the converted expression is appended after
			// them. Example: "a,b,c," with columnid "b" becomes " select a,c," followed by the
			// cast of b as b.
			resultsql = " select " + Option(allcolumns).getOrElse(df1.columns.map(_ + ",").mkString).replace((columnid + ","), "")
			newcolumnid = columnid
			// df2 is the base column list for the select-style conversions: without the column
			// when it is replaced, the full input otherwise. The converted column is appended at
			// the end.
			df2 = df1.drop(columnid)
		} else {
			df2 = df1
		}
		//converttype 0文本型，1数值型，2，日期型，3二进制编码，4Unicode编码，5去掉空格，6替换字符串，7数据离散化，8代码项转换、9字符截取,10定长,11自定义区间,12取模
		if (converttype == 0) {
			df1 = df1.select(df2.col("*"), df1.col(columnid).cast(StringType).as(newcolumnid))
			convertsql = convertsql + " cast(" + columnid + " as varchar ) as " + newcolumnid
		} else if (converttype == 1) {
			val decimalstr = jsonObject.getString("decimalstr")
			// targettype 0 casts to double, 1 to integer and 2 to long. The SQL text uses
			// decimal(28, decimalstr) for 0 and 2.
			if (targettype == 0) {
				df1 = df1.select(df2.col("*"), df1.col(columnid).cast(DoubleType).as(newcolumnid))
				convertsql = convertsql + " cast(" + columnid + " as decimal(28," + decimalstr + "))  as " + newcolumnid
			} else if (targettype == 1) {
				df1 = df1.select(df2.col("*"), df1.col(columnid).cast(IntegerType).as(newcolumnid))
				convertsql = convertsql + " cast(" + columnid + " as integer )  as " + newcolumnid
			} else if (targettype == 2) {
				df1 = df1.select(df2.col("*"), df1.col(columnid).cast(LongType).as(newcolumnid))
				convertsql = convertsql + " cast(" + columnid + " as decimal(28," + decimalstr + "))  as " + newcolumnid
			}
		} else if (converttype == 2) {
			// Parses the string with dateformat and formats it back, then casts the result to
			// timestamp. Blank values become "", which the cast turns into null.
			val addCol = udf((arg: String) => {
				if (StringUtils.isNotBlank(arg)) {
					val date = new SimpleDateFormat(dateformat).parse(arg)
					new SimpleDateFormat(dateformat).format(date)
				} else {
					""
				}
			})
			df1 = df1.select(df2.col("*"), addCol(df1.col(columnid)).cast(TimestampType).as(newcolumnid))
			convertsql = convertsql + " format_datetime(cast(" + columnid + " as timestamp), '" + dateformat + "')  as " + newcolumnid
		} else if (converttype == 3) {
			//todo二进制编码
			df1 = df1.select(df2.col("*"), df1.col(columnid).cast(StringType).as(newcolumnid))
			convertsql = convertsql + " cast(" + columnid + " as varchar ) as " + newcolumnid
		} else if (converttype == 4) {
			//todo Unicode编码
			val addCol = udf((arg: Date) => {
				// Expects a Date-typed column and formats it with dateformat; null gives "".
				if (null == arg) {
					""
				} else {
					new SimpleDateFormat(dateformat).format(arg)
				}
			})
			df1 = df1.select(df2.col("*"), addCol(df1.col(columnid)).cast(StringType).as(newcolumnid))
			convertsql = convertsql + " format_datetime(cast(" + columnid + " as timestamp), '" + dateformat + "')  as " + newcolumnid
		} else if (converttype == 5) {
			val addCol = udf((arg: String) => {
				// The regex \s* removes every whitespace character, inner ones included, while
				// trim in the SQL text strips only the ends.
				arg.replaceAll("\\s*", "")
			})
			convertsql = convertsql + " trim(" + columnid + ")  as " + newcolumnid
			df1 = df1.withColumn(newcolumnid, addCol(df1(columnid)))
		} else if (converttype == 6) {
			val addCol = udf((arg: String) => {
				// replaceAll treats replacestrold as a regular expression, while the SQL replace
				// treats it as literal text.
				arg.replaceAll(replacestrold, replacestrnew)
			})
			df1 = df1.withColumn(newcolumnid, addCol(df1(columnid)))
			convertsql = convertsql + " replace(" + columnid + ",'" + replacestrold + "','" + replacestrnew + "')  as " + newcolumnid
			//todo数据离散化
		} else if (converttype == 7) {
		} else if (converttype == 8) {
			// Maps each value through the codeitemname JSON object, and unmatched values get
			// nonmatchdefault. The SQL CASE has no ELSE, so unmatched values there become null.
			val addCol = udf((arg: String) => {
				if (codeitemname.containsKey(arg)) {
					codeitemname.getString(arg)
				} else {
					nonmatchdefault
				}
			})
			convertsql = convertsql + " (case "
			val keys = codeitemname.keySet().toArray()
			for (k <- keys) {
				val key = k.toString
				convertsql += (" when " + columnid + " = '" + key + "' then '" + codeitemname.getString(key) + "'")
			}
			convertsql = convertsql + " end) as " + newcolumnid
			df1 = df1.withColumn(newcolumnid, addCol(df1(columnid)))
		} else if (converttype == 9) {
			//字符串截取 用户指定开始到结束索引的字符串
			val addCol = udf((arg: String) => {
				// Positions are 1-based and inclusive at both ends. A missing or below-1 start
				// becomes 1, and a missing or negative end means the string length. Example:
				// "abcdef" with start 2 and end 4 gives substring(1, 4) = "bcd". A string shorter
				// than start gives "".
				var sindex = startindex
				var eindex = endindex
				var s: String = null
				if (StringUtils.isBlank(arg)) {
					s = ""
				} else {
					if (null == sindex || sindex - 1 < 0) {
						sindex = 1
					}
					if (null == eindex || eindex < 0) {
						eindex = arg.length
					}
					s = if (arg.length < sindex) {
						""
					} else if (arg.length <= eindex) {
						arg.substring(sindex - 1)
					} else {
						arg.substring(sindex - 1, eindex)
					}
				}
				s
			})
			df1 = df1.withColumn(newcolumnid, addCol(df1(columnid)))
			// startindex is defaulted again here because the SQL text needs a concrete start.
			// endindex decides between the two-argument and three-argument substring.
			if (null == startindex) {
				startindex = 1
			}
			if (null == endindex) {
				convertsql = convertsql + " substring(" + columnid + "," + startindex + ")  as " + newcolumnid
			} else {
				convertsql = convertsql + " substring(" + columnid + "," + startindex + "," + endindex + ")  as " + newcolumnid
			}
		} else if (converttype == 10) {
			//定长 在首尾增加用户输入的字符串
			val fixfun = udf((arg: String) => {
				// Concatenates prefix, value and suffix. Scala string concatenation renders a null
				// value or a null affix as "null".
				prefix + arg + suffix
			})
			df1 = df1.withColumn(newcolumnid, fixfun(df1(columnid)))
			convertsql = convertsql + " concat('" + prefix + "'," + columnid + ",'" + suffix + "')  as " + newcolumnid
		} else if (converttype == 11) {
			//自定义区间  “字段名”的值处于输入的两个数区间中间时保留原值，否则为“-”
			val intervalfun = udf((arg: String) => {
				var systate = ""
				// Bounds are inclusive integers: with startinterval "10" and endinterval "20",
				// "15" is kept, while "25" or a blank becomes "-". Non-integer text throws
				// NumberFormatException.
				if (StringUtils.isNotBlank(arg) && Integer.valueOf(arg) >= Integer.valueOf(startinterval) && Integer.valueOf(arg) <= Integer.valueOf(endinterval)) {
					systate = arg
				} else {
					systate = "-"
				}
				systate
			})
			df1 = df1.withColumn(newcolumnid, intervalfun(df1(columnid)))
			convertsql = convertsql + " if(cast(" + columnid + " as integer)>=cast('" + Integer.valueOf(startinterval) + "' as integer)" +
				" and  cast(" + columnid + " as integer)<=cast('" + Integer.valueOf(endinterval) + "' as integer)" +
				",cast(" + columnid + " as varchar )," + " '-' " + ")  as " + newcolumnid
		} else if (converttype == 12) {
			//取模运算 生成指定新列，新列的值为“字段名”的值与输入的值取模结果。
			val addCol = udf((arg: Int) => {
				// Math.floorMod gives a result with the divisor's sign, so -7 mod 3 is 2. A
				// divisor of 0 throws ArithmeticException.
				Math.floorMod(arg.toLong, divisor.toLong)
			})
			df1 = df1.withColumn(newcolumnid, addCol(df1(columnid)))
			convertsql = convertsql + " mod(" + columnid + "," + divisor.toLong + ")  as " + newcolumnid
		}

		if (mycache.containsKey(inputds + "_sql")) {
			val sql1 = mycache.getValue(inputds + "_sql").toString;
			val obj1 = JSON.parseObject(sql1);
			val robj = new JSONObject()
			resultsql += (convertsql + " from (" + obj1.getString("sql") + ") a")
			robj.put("sql", resultsql)
			log.info("步骤numericalConversion拼接sql为:" + robj.toJSONString)
			mycache.setValue(stepId + "_sql", robj.toJSONString)
		}
		mycache.setValue(stepId, df1)
		""
	}

	/**
	  * 最近上网时间
	  */
	def lastinternet(spark: SparkSession, mycache: RDDCache, stepId: String, jdbcurl: String, userName: String, passWord: String, tableName: String, lastdaycount: String): String = {
		// Counts, for each id_code, the logins whose login_at falls within the last lastdaycount
		// days. The source columns must come in this order: an id, then a Date or number that
		// SimpleDateFormat can format. The result schema is id_code string, alltimes int, and no
		// SQL text is recorded.
		val sqlContext = new org.apache.spark.sql.SQLContext(spark.sparkContext)
		val lastday = lastdaycount.toInt
		var df1: DataFrame = null
		var strsql = ""
		if (jdbcurl.contains("jdbc:hive2")) {
			strsql = "select id_code,login_at from " + tableName
			df1 = spark.sql(strsql)
		} else {
			strsql = "(select id_code,login_at from " + tableName + ") " + tableName
			df1 = sqlContext.read.format("jdbc").options(Map("url" -> jdbcurl, "user" -> userName, "password"
				-> passWord, "dbtable" -> strsql, "pushDownPredicate" -> "false")).load()
		}
		//需要字段顺序依次为 身份证号、登录时间
		import spark.implicits._
		//reduceByKey
		val dtyz = df1.map((f: Row) => (f.get(0).toString, Array(new SimpleDateFormat("yyyy-MM-dd").format(f.get(1).asInstanceOf[AnyRef]))))
		// reduceByKey concatenates the one-element date arrays, giving each id all its login days
		// as yyyy-MM-dd strings.
		var reduces = dtyz.rdd.reduceByKey(_ ++ _)
		//排序
		reduces = reduces.sortBy(f => Sorting.quickSort(f._2))
		val resultrdd = reduces.map(f => {
			// 统计最近lastday天内的登录次数
			val begindate = getBeforeDay("天", lastday, "天")
			Row(f._1, f._2.count(_ >= begindate))
		})
		val structFields = Array(StructField("id_code", StringType, true), StructField("alltimes", IntegerType));
		val df2 = spark.createDataFrame(resultrdd, StructType(structFields))
		mycache.setValue(stepId, df2)
		""
	}

	/**
	  * 数据采样
	  */
	def dataSampling(spark: SparkSession, mycache: RDDCache, stepId: String, pstepId: String, smpType: String, smpValue: String): String = {
		// Samples the input. smpType "0" keeps the first smpValue rows and adds a LIMIT to the SQL
		// text; "1" keeps about smpValue percent of rows without replacement, so "20" gives
		// fraction 0.2; other types pass the input through. The logging evaluates smpValue.toInt,
		// so smpValue must be an integer string in both modes, and each logged count() runs a full
		// Spark job.
		var dt = mycache.getValue(pstepId).asInstanceOf[DataFrame]
		var numbercount = 0
		log.error("----------------------dt.count()-----------------------" + dt.count())
		log.error(smpValue.toInt + "-----------------" + smpValue.toDouble / 100)
		if (smpType == "0") {
			dt = dt.limit(smpValue.toInt)
			numbercount = smpValue.toInt
			var resultsql = ""
			if (mycache.containsKey(pstepId + "_sql")) {
				val sql1 = mycache.getValue(pstepId + "_sql").toString;
				val obj1 = JSON.parseObject(sql1);
				val robj = new JSONObject()
				resultsql += (" select a.*  from (" + obj1.getString("sql") + ") a limit " + numbercount)
				robj.put("sql", resultsql)
				log.info("步骤dataSampling拼接sql为:" + robj.toJSONString)
				mycache.setValue(stepId + "_sql", robj.toJSONString)
			}
		} else if (smpType == "1") {
			// Percentage sampling records no SQL text, so downstream steps stop extending SQL
			// after it.
			dt = dt.sample(false, smpValue.toDouble / 100)
		}

		log.error("----------------------dt.count()-----------------------" + dt.count())
		mycache.setValue(stepId, dt)
		""
	}

	/**
	 * Rewrites a delimited text file in place. Records are split on rowSeparator and stripped of
	 * \r, \n and tabs, columnSeparator becomes a tab, and empty records are dropped. Tabs are
	 * removed before the separator is replaced, so only converted separators end up as tabs:
	 * "a,b\tc" with separator "," becomes "a\tbc". The path must contain '/'. If the file does not
	 * exist, nothing changes.
	 */
	def hdfsAnalyseHdfs(spark: SparkSession, path: String, columnSeparator: String, rowSeparator: String): String = {
		val sc = spark.sparkContext
		val hadoopConf = sc.hadoopConfiguration
		val hdfs = org.apache.hadoop.fs.FileSystem.get(hadoopConf)
		if (hdfs.exists(new Path(path))) {
			val path_dir = path.substring(0, path.lastIndexOf("/"))
			val path_tmp = path_dir + "/temp"
			val p_tmp = new Path(path_tmp)
			if (!hdfs.exists(p_tmp)) {
				hdfs.mkdirs(p_tmp)
			}
			val conf = new Configuration()
			// This Hadoop setting makes TextInputFormat end records at rowSeparator instead of at
			// line breaks.
			conf.set("textinputformat.record.delimiter", rowSeparator)
			val hdfsfile = sc.newAPIHadoopFile(path, classOf[TextInputFormat], classOf[LongWritable], classOf[Text], conf)
				.map(
					x => x._2.toString
				)
			val data = hdfsfile.map(e => e.replace("\r", "").replace("\n", "").replace("\t", "").replace(columnSeparator, "\t")).filter(_.length > 0)
			val p_sparkstring = path_tmp + "/" + UUID.randomUUID().toString
			// A single partition yields one part-00000 file. saveAsTextFile is an action, so
			// reading the original file is finished before it is overwritten below.
			data.repartition(1).saveAsTextFile(p_sparkstring)

			val p_part_sparkstring = p_sparkstring + "/part-00000"
			val p_part_spark = new Path(p_part_sparkstring)
			val p_hdfs = new Path(path)
			// FileSystem.create overwrites the original path, and copyBytes with true closes both
			// streams when done. The Spark output directory is then deleted, while the temp
			// directory itself is kept.
			val out: FSDataOutputStream = hdfs.create(p_hdfs)
			val in: FSDataInputStream = hdfs.open(p_part_spark)
			IOUtils.copyBytes(in, out, 4096, true)

			val p_spark = new Path(p_sparkstring)
			hdfs.delete(p_spark, true)
		}
		""
	}

	/**
	 * Returns the day after a yyyy-MM-dd date, in the same format. Calendar rolls over month and
	 * year ends.
	 */
	def adddate(sdate: String): String = {
		val sdf = new SimpleDateFormat("yyyy-MM-dd")
		val c = Calendar.getInstance()
		c.setTime(sdf.parse(sdate))
		c.add(Calendar.DAY_OF_MONTH, 1)
		val tomorrow = c.getTime()
		sdf.format(tomorrow)
	}

	/**
	 * Returns now minus beforeValue days ("天"), months ("月") or years ("年"); any other type leaves
	 * the current time. accurate "秒" formats with the time of day, and anything else gives the
	 * date only. Example: "月", 3, "天" gives the date three months back. Month and year steps clamp
	 * to the last valid day of the target month.
	 */
	def getBeforeDay(beforeType: String, beforeValue: Int, accurate: String): String = {
		val dNow = new Date()
		//当前时间
		var dBefore = new Date();
		val calendar = Calendar.getInstance(); //得到日历

		calendar.setTime(dNow);
		if ("天".equals(beforeType)) {
			calendar.add(Calendar.DAY_OF_MONTH, beforeValue * (-1));
		} else if ("月".equals(beforeType)) {
			calendar.add(Calendar.MONTH, beforeValue * (-1));
		} else if ("年".equals(beforeType)) {
			calendar.add(Calendar.YEAR, beforeValue * (-1));
		}
		dBefore = calendar.getTime();
		var formatstr = "yyyy-MM-dd";
		if ("天".equals(accurate)) {
			formatstr = "yyyy-MM-dd";
		} else if ("秒".equals(accurate)) {
			formatstr = "yyyy-MM-dd HH:mm:ss"
		}
		val sdf = new SimpleDateFormat(formatstr);
		sdf.format(dBefore)
	}
}
