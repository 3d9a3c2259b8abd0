/*
 * Runs one named Spark operator, or a chain of them, as a Livy job and returns that operator's
 * text result. Livy calls call() with the job context. For "compose" it parses a JSON array of
 * stages and feeds each stage's method and params through callSpark in order. Otherwise it hands
 * its own methodName and params to callSpark once. callSpark picks the operator by name from
 * DataOperate, DataCleansing, StreamOperate or DataQuality and passes each one the session and
 * RDDCache.getInstance(). Names it does not list go to two routing classes.
 */
package com.quaralia.bigdata.LivySparkLab;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.bigdata.operators.DataCleansing;
import com.quaralia.bigdata.operators.DataOperate;
import com.quaralia.bigdata.operators.DataQuality;
import com.quaralia.bigdata.operators.StreamOperate;
import com.quaralia.util.RDDCache;

import java.util.Map;

import org.apache.livy.Job;
import org.apache.livy.JobContext;
import org.apache.spark.sql.SparkSession;

/**
 * Livy serializes the job and runs call() on the Spark driver, so both fields travel with it; the
 * Map handed to the constructor has to be a serializable implementation for that to work.
 */
public class MyJob implements Job<String> {
    /**
     * A fixed serialVersionUID lets the client-side and driver-side copies of this class
     * deserialize against each other without a computed-UID mismatch.
     */
    private static final long serialVersionUID = -831500088810175756L;
    /**
     * The empty default is always overwritten by the constructor; a null passed there is not
     * caught here and fails later in callSpark's first equals call.
     */
    private String methodName = "";
    private Map<String, String> params;

    /**
     * methodName selects the operator; params holds that operator's arguments, or for "compose" a
     * "stages" entry holding a JSON array.
     */
    public MyJob(String methodName, Map<String, String> params) {
        this.methodName = methodName;
        this.params = params;
    }

    @Override
    public String call(JobContext ctx) throws Exception {
        // The literal goes first so a null methodName does not throw here; it falls through to
        // callSpark instead, where methodName.equals throws NullPointerException.
        if ("compose".equals(methodName)) {

            // "stages" is expected to look like
            // [{"method":"readData","params":{...}},{"method":"tableFilter","params":{...}}], with
            // one object per operator run in array order.
            JSONArray stages = JSON.parseArray(params.get("stages"));
            int len = stages.size();
            for (int i = 0; i < len; i++) {
                JSONObject obj = stages.getJSONObject(i);
                String stageMethodName = obj.getString("method");
                // toJavaObject yields a raw Map and the cast is unchecked, so callSpark's String
                // reads assume every value in a stage's params object is a JSON string.
                Map<String, String> stageParams = (Map<String, String>) JSONObject.toJavaObject(
                        obj.getJSONObject("params"), Map.class);
                // Every stage gets the same SparkSession taken from the Livy context.
                String ret = callSpark(ctx.sparkSession(), stageMethodName, stageParams);
                // A stage whose result is non-empty ends the chain, and that text becomes the job
                // result; null or "" lets the next stage run. Example: for stages A, B, C where A
                // returns "" and B returns "x", C never runs and the job returns "x".
                if (ret != null && !ret.isEmpty()) {
                    return ret;
                }
            }
            // Reached when the stages array is empty or every stage returned null or an empty
            // string.
            return null;
        } else {
            // A plain job runs exactly one operator with the parameters it was built with.
            return callSpark(ctx.sparkSession(), methodName, params);
        }
    }

    /**
     * Dispatches on methodName through one if/else chain, so the first matching branch wins and
     * each call runs at most one operator. Names in the first group are compared case-sensitively.
     * The nested group compares case-insensitively, and anything still unmatched goes to the
     * routing classes. Every parameter is read by key from params; a missing key passes null to
     * the operator, except where the value is split or parsed here first.
     */
    public String callSpark(SparkSession sparksession, String methodName, Map<String, String> params) throws Exception {
        // Fresh operator objects are built on every call. DataQuality is built separately inside
        // each of its own branches.
        DataOperate dataOperate = new DataOperate();
        DataCleansing dataCleansing = new DataCleansing();
        StreamOperate streamOperate = new StreamOperate();

        // This branch and the ones below it up to the final else match the exact spelling of the
        // name, so "readdata" falls through to the case-insensitive group and then to routing.
        if (methodName.equals("readData")) {
            // 将数据读入
            String[] seg = params.get("jdbcUrl").split("★");
            // readData is the only branch here that also passes partitionColumn and
            // partitionRowNum; it receives them as strings without parsing.
            return dataOperate.readData(sparksession, RDDCache.getInstance(), params.get("step"), seg[0], seg[1],
                    seg[2], params.get("tableName"), params.get("field"), params.get("refield"),
                    params.get("whereFilter"), params.get("codeitem"), params.get("partitionColumn"),
                    params.get("partitionRowNum"));
        } else if (methodName.equals("customSQL")) {
            // Same three-part ★ split as readData; the query text itself comes unsplit from
            // customsqlstr.
            String[] seg = params.get("jdbcUrl").split("★");
            return dataOperate.customSQL(sparksession, RDDCache.getInstance(), params.get("step"), seg[0], seg[1],
                    seg[2], params.get("customsqlstr"));
        } else if (methodName.equals("readkafka")) {
            // This operator reads "stepid" rather than "step". "sec" must parse as a long: a
            // missing or non-numeric value throws NumberFormatException before the operator is
            // reached.
            return streamOperate.readkafkahdp(sparksession, RDDCache.getInstance(), params.get("stepid"),
                    params.get("kafkaAddr"), params.get("kafkatopic"), params.get("groupId"), params.get("fieldsname"),
                    params.get("fieldstype"), Long.parseLong(params.get("sec")));
        } else if (methodName.equals("saveKafkaToHBase")) {
            // The HBase write takes only the target table and the input dataset key, with no step
            // key.
            return streamOperate.savehbasehdp(sparksession, RDDCache.getInstance(), params.get("tableName"),
                    params.get("inputds"));
        } else if (methodName.equals("continueprocess")) {
            // keeprun takes no parameters at all, only the session and the cache.
            return streamOperate.keeprun(sparksession, RDDCache.getInstance());
        } else if (methodName.equals("renameField")) {
            // 字段重命名
            return dataOperate.renameField(sparksession, RDDCache.getInstance(), params.get("step"),
                    params.get("tableName"), params.get("field"), params.get("refield"), params.get("whereFilter"));
        } else if (methodName.equals("tableCount")) {
            // 获取表记录条数
            return dataOperate.tableCount(sparksession, RDDCache.getInstance(), params.get("pstep"));
        } else if (methodName.equals("dataPreview")) {
            // 数据预览
            return dataOperate.dataPreview(sparksession, RDDCache.getInstance(), params.get("pstep"),
                    Integer.parseInt(params.get("rowNumber")));
        } else if (methodName.equals("dataPreviewWithCount")) {
            // 数据预览 返回 前N条数据以及总记录数
            return dataOperate.dataPreviewWithCount(sparksession, RDDCache.getInstance(), params.get("pstep"),
                    Integer.parseInt(params.get("rowNumber")), params.get("forcespark"));
        } else if (methodName.equals("getAccuracy")) {
            // 获取数据准确性指标
            return dataOperate.getAccuracy(sparksession, RDDCache.getInstance(), params.get("pstep"));
        } else if (methodName.equals("tableJoin")) {
            // 表连接
            return dataOperate.tableJoin(sparksession, RDDCache.getInstance(), params.get("step"), params.get("table1"),
                    params.get("table2"), params.get("field1"), params.get("field2"), params.get("jointype"),
                    params.get("allfield1"), params.get("allfield2"), params.get("filtertype"));
        } else if (methodName.equals("tableUnion")) {
            // 表并集
            return dataOperate.tableUnion(sparksession, RDDCache.getInstance(), params.get("step"),
                    params.get("table1"), params.get("table2"), params.get("distinct"), params.get("field1"),
                    params.get("field2"));
        } else if (methodName.equals("tableDeduplication")) {
            // Only field1 is passed as the deduplication column spec; its format is left to the
            // operator.
            return dataOperate.tableDeduplication(sparksession, RDDCache.getInstance(), params.get("step"),
                    params.get("inputds"), params.get("field1"));
        } else if (methodName.equals("tableExcept")) {
            // 表差集
            return dataOperate.tableExcept(sparksession, RDDCache.getInstance(), params.get("step"),
                    params.get("table1"), params.get("table2"));
        } else if (methodName.equals("tableIntersect")) {
            // 表交集
            return dataOperate.tableIntersect(sparksession, RDDCache.getInstance(), params.get("step"),
                    params.get("table1"), params.get("table2"));
        } else if (methodName.equals("tableFilter")) {
            // 表条件过滤
            return dataOperate.tableFilter(sparksession, RDDCache.getInstance(), params.get("step"),
                    params.get("inputds"), params.get("tableWhereFilter"));
        } else if (methodName.equals("onetabletimediff")) {
            // 两个时间相减 得到差异数
            return dataOperate.onetabletimediff(sparksession, RDDCache.getInstance(), params.get("step"),
                    params.get("inputds"), params.get("datefield1"), params.get("datefield2"),
                    params.get("resultunit"), params.get("startendscope"));
        } else if (methodName.equals("datesubFilter")) {
            // dateSubFilter 根据日期减法以后的结果过滤数据
            return dataOperate.datesubFilter(sparksession, RDDCache.getInstance(), params.get("step"),
                    params.get("inputds"), params.get("datefield"), params.get("beforetype"), params.get("beforevalue"),
                    params.get("accurate"));
        } else if (methodName.equals("fieldSort")) {
            // 字段排序
            return dataOperate.fieldSort(sparksession, RDDCache.getInstance(), params.get("step"),
                    params.get("inputds"), params.get("sortfield"), params.get("sorttype"));
        } else if (methodName.equals("tableAddColumn")) {
            // 表增加字段
            return dataCleansing.AddColumn(sparksession, RDDCache.getInstance(), params.get("step"),
                    params.get("inputds"), params.get("addcolumns"));
        } else if (methodName.equals("addcolumncurrenttime")) {
            // 表增加当前时间字段
            return dataOperate.addcolumncurrenttime(sparksession, RDDCache.getInstance(), params.get("step"),
                    params.get("inputds"), params.get("dateformat"));
        } else if (methodName.equals("tableColumnFilter")) {
            // 表字段过滤
            return dataOperate.tableColumnFilter(sparksession, RDDCache.getInstance(), params.get("step"),
                    params.get("table1"), params.get("field1"));
        } else if (methodName.equals("tableSpaceCollision")) {
            // 表空间碰撞
            return dataOperate.tableSpaceCollision(sparksession, RDDCache.getInstance(), params.get("step"),
                    params.get("table1"), params.get("table2"), params.get("field1"), params.get("field2"),
                    params.get("field3"), params.get("field4"), params.get("field5"), params.get("field6"),
                    params.get("otherfilter"), params.get("istimecollision"), params.get("timecollisiontype"),
                    params.get("beforetime"), params.get("aftertime"), params.get("beforetimetype"),
                    params.get("aftertimetype"), params.get("isspacecollision"), params.get("spacecollisiontype"),
                    params.get("allfield1"), params.get("allfield2"));
        } else if (methodName.equals("tableKjCollision")) {
            // 表空间碰撞
            return dataOperate.tableKjCollision(sparksession, RDDCache.getInstance(), params.get("step"),
                    params.get("table1"), params.get("table2"), params.get("field1"), params.get("field2"),
                    params.get("field3"), params.get("field4"), params.get("field5"), params.get("field6"),
                    params.get("otherfilter"), params.get("istimecollision"), params.get("timecollisiontype"),
                    params.get("beforetime"), params.get("aftertime"), params.get("beforetimetype"),
                    params.get("aftertimetype"), params.get("isspacecollision"), params.get("spacecollisiontype"),
                    params.get("rangevalue"), params.get("allfield1"), params.get("allfield2"));
        } else if (methodName.equals("tableGroup")) {
            // 表分组
            return dataOperate.tableGroup(sparksession, RDDCache.getInstance(), params.get("step"),
                    params.get("inputds"), params.get("groupcol"), params.get("aggregatecol"),
                    params.get("groupcoltype"));
        } else if (methodName.equals("writeData")) {
            // 将数据输出
            String[] seg = params.get("outputds").split("★");
            // Here the ★-packed triple comes from "outputds" rather than "jdbcUrl", with the same
            // three-segment requirement.
            return dataOperate.writeData(sparksession, RDDCache.getInstance(), params.get("inputds"), seg[0], seg[1],
                    seg[2], params.get("outputtable"), params.get("fieldmap"), params.get("writecurrentdate"));
        } else if (methodName.equals("writeTempData")) {
            // 将数据临时保存，相当于在内存中注册一张表
            System.out.println("==============");
            // Unlike most operators, the input dataset key here is "ds", not "inputds", and no
            // step is passed.
            return dataOperate.writeTempData(sparksession, RDDCache.getInstance(), params.get("ds"),
                    params.get("outputtable"), params.get("fields"));
        } else if (methodName.equals("writeTempData_Custom")) {
            // 将数据临时保存
            String[] seg = params.get("outputds").split("★");
            // Same "ds" input key as writeTempData, plus the three-part ★ split of outputds.
            return dataOperate.writeTempData_Custom(sparksession, RDDCache.getInstance(), params.get("ds"), seg[0],
                    seg[1], seg[2], params.get("outputtable"), params.get("fields"), params.get("writecurrentdate"));
        } else if (methodName.equals("writeTempData_hive")) {
            // 将数据临时保存
            return dataOperate.writeTempData_Hive(sparksession, RDDCache.getInstance(), params.get("step"),
                    params.get("ds"), params.get("outputtable"), params.get("fields"), params.get("writeMode"),
                    params.get("writecurrentdate"));
        } else if (methodName.equals("readFromJson")) {
            // json数据转化为spark的dataframe
            return dataOperate.readFromJson(sparksession, RDDCache.getInstance(), params.get("step"),
                    params.get("jsonstr"));
        } else if (methodName.equals("emptyFill")) {
            // 表空置填充
            return dataOperate.emptyFilling(sparksession, RDDCache.getInstance(), params.get("step"),
                    params.get("inputds"), params.get("emptyfilljson"), params.get("allcolumns"));
        } else if (methodName.equals("numericalConversion")) {
            // 表字段数值型转换
            return dataOperate.numericalConversion(sparksession, RDDCache.getInstance(), params.get("step"),
                    params.get("inputds"), params.get("numericalconversionjson"), params.get("allcolumns"));
        } else if (methodName.equals("lastinternet")) {
            // 获取最近几天的上网记录
            String[] seg = params.get("jdbcUrl").split("★");
            // Uses the jdbcUrl ★ split again. lastdaycount is passed as a string and any parsing
            // happens in the operator.
            return dataOperate.lastinternet(sparksession, RDDCache.getInstance(), params.get("step"), seg[0], seg[1],
                    seg[2], params.get("tableName"), params.get("lastdaycount"));
        } else if (methodName.equals("dataSample")) {
            // 数据抽样
            return dataOperate.dataSampling(sparksession, RDDCache.getInstance(), params.get("step"),
                    params.get("inputds"), params.get("sampletype"), params.get("samplevalue"));
        } else if (methodName.equals("generateRandomValue")) {
            // 根据随机数对数据某字段的数值之进行重新赋值
            return dataOperate.generateRandomValue(sparksession, RDDCache.getInstance(), params.get("step"),
                    params.get("inputds"), params.get("randomcolumnsjson"));
        } else {
            // From here on names compare case-insensitively, so "SKIPSTEP" and "skipstep" both
            // reach skipStep. Most operators in this group take their settings as one JSON text
            // under "jsonstr".
            if ("skipStep".equalsIgnoreCase(methodName)) {
                return dataOperate.skipStep(sparksession, RDDCache.getInstance(), params.get("step"),
                        params.get("inputds"), params.get("jsonstr"));
            } else if ("caseConversion".equalsIgnoreCase(methodName)) {
                return dataCleansing.caseConversion(sparksession, RDDCache.getInstance(), params.get("step"),
                        params.get("inputds"), params.get("jsonstr"));
            } else if ("dateConversion".equalsIgnoreCase(methodName)) {
                // 数据清洗之日期转换，用于解决日期格式错误的问题。
                return dataCleansing.dateConversion(sparksession, RDDCache.getInstance(), params.get("step"),
                        params.get("inputds"), params.get("jsonstr"));
            } else if ("errorDataRepair".equalsIgnoreCase(methodName)) {
                // 数据清洗之错误数据修复，用于根据一些规则对错误的数据进行修复。
                return dataCleansing.errorDataRepair(sparksession, RDDCache.getInstance(), params.get("step"),
                        params.get("inputds"), params.get("jsonstr"));
            } else if ("errorDataSort".equalsIgnoreCase(methodName)) {
                return dataCleansing.errorDataSort(sparksession, RDDCache.getInstance(), params.get("step"),
                        params.get("inputds"), params.get("jsonstr"));
            } else if ("removeSpaces".equalsIgnoreCase(methodName)) {
                return dataCleansing.removeSpaces(sparksession, RDDCache.getInstance(), params.get("step"),
                        params.get("inputds"), params.get("jsonstr"));
            } else if ("replace".equalsIgnoreCase(methodName)) {
                return dataCleansing.replace(sparksession, RDDCache.getInstance(), params.get("step"),
                        params.get("inputds"), params.get("jsonstr"));
            } else if ("stringOperations".equalsIgnoreCase(methodName)) {
                return dataCleansing.stringOperations(sparksession, RDDCache.getInstance(), params.get("step"),
                        params.get("inputds"), params.get("jsonstr"));
            } else if ("transStatusLog".equalsIgnoreCase(methodName)) {
                return dataCleansing.transStatusLog(sparksession, RDDCache.getInstance(), params.get("step"),
                        params.get("inputds"), params.get("jsonstr"));
            } else if ("AddColumn".equalsIgnoreCase(methodName)) {
                // Reaches the same DataCleansing.AddColumn as the earlier "tableAddColumn" branch,
                // so both names do the same work.
                return dataCleansing.AddColumn(sparksession, RDDCache.getInstance(), params.get("step"),
                        params.get("inputds"), params.get("addcolumns"));
            } else if ("CollapseColumn".equalsIgnoreCase(methodName)) {
                // Only the exact string "true" turns on RemoveCol. "TRUE", "yes" or a missing key
                // all give false.
                return dataCleansing.CollapseColumn(sparksession, RDDCache.getInstance(), params.get("step"),
                        params.get("inputds"), params.get("newcolumn"), params.get("colColumns"),
                        "true".equals(params.get("RemoveCol")));
            } else if ("quoteCheck".equalsIgnoreCase(methodName)) {
                // Each quality check builds its own DataQuality instance and passes the same step,
                // inputds and jsonstr keys.
                return new DataQuality().quoteCheck(sparksession, RDDCache.getInstance(), params.get("step"),
                        params.get("inputds"), params.get("jsonstr"));
            } else if ("fullCheck".equalsIgnoreCase(methodName)) {
                return new DataQuality().fullCheck(sparksession, RDDCache.getInstance(), params.get("step"),
                        params.get("inputds"), params.get("jsonstr"));
            } else if ("logicCheck".equalsIgnoreCase(methodName)) {
                return new DataQuality().logicCheck(sparksession, RDDCache.getInstance(), params.get("step"),
                        params.get("inputds"), params.get("jsonstr"));
            } else if ("rangeCheck".equalsIgnoreCase(methodName)) {
                return new DataQuality().rangeCheck(sparksession, RDDCache.getInstance(), params.get("step"),
                        params.get("inputds"), params.get("jsonstr"));
            } else if ("timeCheck".equalsIgnoreCase(methodName)) {
                return new DataQuality().timeCheck(sparksession, RDDCache.getInstance(), params.get("step"),
                        params.get("inputds"), params.get("jsonstr"));
            } else if ("repeartCheck".equalsIgnoreCase(methodName)) {
                return new DataQuality().repeartCheck(sparksession, RDDCache.getInstance(), params.get("step"),
                        params.get("inputds"), params.get("jsonstr"));
            } else if ("standardCheck".equalsIgnoreCase(methodName)) {
                return new DataQuality().standardCheck(sparksession, RDDCache.getInstance(), params.get("step"),
                        params.get("inputds"), params.get("jsonstr"));
            } else if ("hdfsAnalyseHdfs".equalsIgnoreCase(methodName)) {
                // 以hdfs作为输入
                return dataOperate.hdfsAnalyseHdfs(sparksession, params.get("path"), params.get("columnSeparator"),
                        params.get("rowSeparator"));
            } else {
                // 其余算子交由路由类处理
                DataSparkSQLRouting sparkSQLRouting = new DataSparkSQLRouting(sparksession, methodName, params);
                // Both routers are built before either is asked, so both constructors run even
                // when the first one matches.
                DataSparkUtilsRouting sparkUtilsRouting = new DataSparkUtilsRouting(sparksession, methodName, params);
                // The SQL router is asked first, so a name that both routers accept runs through
                // the SQL router.
                if (sparkSQLRouting.isIn()) {
                    return sparkSQLRouting.execute();
                } else if (sparkUtilsRouting.isIn()) {
                    return sparkUtilsRouting.execute();
                } else {
                    // An unknown operator yields a message string rather than an exception. Inside
                    // "compose" that message is non-empty, so it ends the chain and becomes the
                    // job result.
                    return String.format("算子[%s]尚未实现~~", methodName);
                }
            }
        }
    }
}
