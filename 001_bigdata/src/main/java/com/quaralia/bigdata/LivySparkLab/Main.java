/*
 * Main is a static front end that runs named data operations inside a Spark session held open on a
 * Livy server. startLivy creates the session with the extra files from packageinfo.json, uploads
 * the lab jar and returns the session id. Each later operation rebuilds a client for that session
 * from the "livyUrl" and "sessionId" entries of its params map, submits a MyJob carrying the
 * operation name and the whole map, and blocks for its String result. endLivy shuts the session
 * down, so the calls must run in the order start, operations, end. Alongside sit a Presto JDBC
 * query helper, a record lookup, a stream reader and a sample driver in main.
 */
package com.quaralia.bigdata.LivySparkLab;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.code.Base64Util;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.execute.ExecutorMain;
import com.quaralia.execute.Functions;
import com.quaralia.util.LivyUtil2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.livy.LivyClient;
import org.apache.livy.LivyClientBuilder;
import org.apache.log4j.Logger;

/**
 * LivyLab的方法实现
 * 
 */
public class Main {

    /**
     * Used only by startLivy to log the upload progress.
     */
    private static Logger logger = Logger.getLogger(Main.class);

    /**
     * Returns the raw bytes of packageinfo.json, resolved relative to this class by
     * Functions.getResContent; startLivy reads the same resource to find its "externfiles" list.
     */
    public static byte[] getPackageInfo() {
        return Functions.getResContent(Main.class, "../../../../packageinfo.json");
    }

    /**
     * 启动一个livy连接
     * 
     * @param params
     *            参数
     * @return 返回sessionid
     */
    @SuppressWarnings("deprecation")
    public static String startLivy(Map<String, String> params) throws Exception {
        // The lab jar is expected one directory above the classes path, so moving the classes
        // directory or renaming the jar breaks the upload at uploadJar.
        String path = ClassPathUtil.getClassesPath();
        String labJar = path + "../LivySparkLab_Data-2.0.1-SNAPSHOT.jar";

        String livyUrl = params.get("livyUrl");

        // 获取外部文件列表
        byte[] bts = Functions.getResContent(Main.class, "../../../../packageinfo.json");
        // The bytes are decoded with the platform default charset. A package info without
        // "externfiles" gives a null array and leaves both lists empty.
        JSONArray arr = JSON.parseObject(new String(bts)).getJSONArray("externfiles");
        String jarfiles = "";
        String files = "";
        if (arr != null) {
            // The static directory is derived once from the Livy URL, and every extern file is
            // addressed as a local file: URI under it.
            String staticpath = LivyUtil2.getStaticPath(livyUrl);
            for (int i = 0; i < arr.size(); i++) {
                // Names ending in ".jar" go to the Spark classpath list and all other names go to
                // the plain file list, each entry followed by a comma.
                if (arr.getString(i).endsWith(".jar")) {
                    jarfiles += "file:" + staticpath + "/" + arr.getString(i) + ",";
                }
                else {
                    files += "file:" + staticpath + "/" + arr.getString(i) + ",";
                }
            }
        }
        // The trailing comma is trimmed from both lists; for externfiles ["a.jar","b.txt"] and
        // static path S, the result is "file:S/a.jar" and "file:S/b.txt". With no entries, both
        // stay empty strings and are still passed to setConf.
        jarfiles = StringUtil.trimEnd(jarfiles, ",");
        files = StringUtil.trimEnd(files, ",");

        // The builder is pointed at the bare server URL, not at a /sessions/ path, so build() asks
        // Livy for a new session with these fixed driver and executor sizes and with Spark SQL and
        // Hive authorization switched on.
        LivyClient client = new LivyClientBuilder().setURI(new URI(livyUrl))
                .setConf("spark.driver.memory", "512m")
                .setConf("spark.executor.instances", "2")
                .setConf("spark.executor.memory", "512m")
                .setConf("spark.executor.cores", "1")
                .setConf("spark.sql.authorization.enabled", "true")
                .setConf("spark.jars", jarfiles).setConf("spark.files", files)
                .setConf("hive.security.authorization.enabled", "true").build();
        // Assigned only inside the try, so if reflection or the upload throws, the exception
        // propagates after the finally and no id is returned.
        Object object;
        try {
            // sessionId只能通过反射从客户端实现中取得
            Method method = client.getClass().getDeclaredMethod("getSessionId");
            method.setAccessible(true);
            object = method.invoke(client);
            logger.info("准备上传额外文件");
            logger.info("准备上传jar包");
            // uploadJar returns a future, and get() blocks until the jar is on the session, so the
            // id is handed back only after the upload has finished or failed.
            client.uploadJar(new File(labJar)).get();
            logger.info("上传jar包完成");
        }
        finally {
            // stop(false) disconnects this client without shutting down the remote Spark context,
            // which keeps the session alive for the later operation calls; only endLivy passes
            // true.
            client.stop(false);
        }
        // The reflected id is turned into text with String.valueOf, which yields "null" if the
        // method returned null.
        return String.valueOf(object);
    }

    /**
     * Livy版本的Lab接口定义
     * 
     * @param params
     * @return
     * @throws Exception
     *             通用异常
     */
    public static String readData(Map<String, String> params) throws Exception {
        // Every operation method reads "sessionId" and "livyUrl" from params; a missing id makes
        // the URL end in "/sessions/null".
        String sessionId = params.get("sessionId");
        String livyUrl = params.get("livyUrl") + "/sessions/" + sessionId;
        // Because the URL names an existing session, the builder attaches to it rather than
        // creating a new one.
        LivyClient client = new LivyClientBuilder().setURI(new URI(livyUrl)).build();

        try {
            // MyJob carries the operation name and the full params map to the session, and get()
            // blocks until the remote job returns its String.
            return client.submit(new MyJob("readData", params)).get();
        }
        catch (Exception e) {
            // Any failure, including a remote job error surfaced by get(), is rethrown through
            // Functions.makeException, and the finally still disconnects the client.
            throw Functions.makeException(e);
        }
        finally {
            client.stop(false);
        }
    }

    /**
     * Livy版本的Lab接口定义
     * 
     * @param params
     * @return
     * @throws Exception
     *             通用异常
     */
    public static String customSQL(Map<String, String> params) throws Exception {
        String sessionId = params.get("sessionId");
        String livyUrl = params.get("livyUrl") + "/sessions/" + sessionId;
        LivyClient client = new LivyClientBuilder().setURI(new URI(livyUrl)).build();
        // The name "customSQL" selects the job branch; the params map, including any SQL text it
        // holds, is passed as is.
        String ret = client.submit(new MyJob("customSQL", params)).get();
        client.stop(false);
        return ret;
    }

    /**
     * Livy版本的Lab接口定义
     * 
     * @param params
     * @return
     * @throws Exception
     *             通用异常
     */
    public static String readkafka(Map<String, String> params) throws Exception {
        String sessionId = params.get("sessionId");
        String livyUrl = params.get("livyUrl") + "/sessions/" + sessionId;
        LivyClient client = new LivyClientBuilder().setURI(new URI(livyUrl)).build();
        // Same attach, submit and disconnect sequence as the other operations; only the job name
        // "readkafka" differs.
        String ret = client.submit(new MyJob("readkafka", params)).get();
        client.stop(false);
        return ret;
    }

    /**
     * Livy版本的Lab接口定义
     * 
     * @param params
     * @return
     * @throws Exception
     *             通用异常
     */
    public static String saveKafkaToHBase(Map<String, String> params) throws Exception {
        String sessionId = params.get("sessionId");
        String livyUrl = params.get("livyUrl") + "/sessions/" + sessionId;
        LivyClient client = new LivyClientBuilder().setURI(new URI(livyUrl)).build();
        // The whole params map travels to the job, so any keys the "saveKafkaToHBase" branch needs
        // must already be in the map.
        String ret = client.submit(new MyJob("saveKafkaToHBase", params)).get();
        client.stop(false);
        return ret;
    }

    /**
     * Livy版本的Lab接口定义
     * 
     * @param params
     * @return
     * @throws Exception
     *             通用异常
     */
    public static String continueprocess(Map<String, String> params) throws Exception {
        String sessionId = params.get("sessionId");
        String livyUrl = params.get("livyUrl") + "/sessions/" + sessionId;
        LivyClient client = new LivyClientBuilder().setURI(new URI(livyUrl)).build();
        // Blocks until the "continueprocess" job answers; get() has no timeout here.
        String ret = client.submit(new MyJob("continueprocess", params)).get();
        client.stop(false);
        return ret;
    }

    /**
     * Livy版本的Lab接口定义
     * 
     * @param params
     * @return
     * @throws Exception
     *             通用异常
     */
    public static String fieldSort(Map<String, String> params) throws Exception {
        String sessionId = params.get("sessionId");
        String livyUrl = params.get("livyUrl") + "/sessions/" + sessionId;
        LivyClient client = new LivyClientBuilder().setURI(new URI(livyUrl)).build();
        // The returned String is whatever the "fieldSort" job produces; this method does not parse
        // it.
        String ret = client.submit(new MyJob("fieldSort", params)).get();
        client.stop(false);
        return ret;
    }

    /**
     * Livy版本的Lab接口定义
     * 
     * @param params
     * @return
     * @throws Exception
     *             通用异常
     */
    public static String lastinternet(Map<String, String> params) throws Exception {
        String sessionId = params.get("sessionId");
        String livyUrl = params.get("livyUrl") + "/sessions/" + sessionId;
        LivyClient client = new LivyClientBuilder().setURI(new URI(livyUrl)).build();
        String ret = client.submit(new MyJob("lastinternet", params)).get();
        client.stop(false);
        return ret;
    }

    /**
     * Livy版本的Lab接口定义
     * 
     * @param params
     * @return
     * @throws Exception
     *             通用异常
     */
    public static String datesubFilter(Map<String, String> params) throws Exception {
        String sessionId = params.get("sessionId");
        String livyUrl = params.get("livyUrl") + "/sessions/" + sessionId;
        LivyClient client = new LivyClientBuilder().setURI(new URI(livyUrl)).build();
        // Exceptions from URI parsing or get() propagate unchanged here, unlike readData which
        // wraps them.
        String ret = client.submit(new MyJob("datesubFilter", params)).get();
        client.stop(false);
        return ret;
    }

    /**
     * Livy版本的Lab接口定义
     * 
     * @param params
     * @return
     * @throws Exception
     *             通用异常
     */
    public static String renameField(Map<String, String> params) throws Exception {
        String sessionId = params.get("sessionId");
        String livyUrl = params.get("livyUrl") + "/sessions/" + sessionId;
        LivyClient client = new LivyClientBuilder().setURI(new URI(livyUrl)).build();
        String ret = client.submit(new MyJob("renameField", params)).get();
        client.stop(false);
        return ret;
    }

    /**
     * Livy版本的Lab接口定义
     * 
     * @param params
     * @return
     * @throws Exception
     *             通用异常
     */
    public static String writeData(Map<String, String> params) throws Exception {
        String sessionId = params.get("sessionId");
        String livyUrl = params.get("livyUrl") + "/sessions/" + sessionId;
        LivyClient client = new LivyClientBuilder().setURI(new URI(livyUrl)).build();
        // Other methods route here indirectly: the temp-data writers use their own job names, and
        // only this method submits "writeData".
        String ret = client.submit(new MyJob("writeData", params)).get();
        client.stop(false);
        return ret;
    }

    /**
     * Livy版本的Lab接口定义
     * 
     * @param params
     * @return
     * @throws Exception
     *             通用异常
     */
    public static String tableJoin(Map<String, String> params) throws Exception {
        String sessionId = params.get("sessionId");
        String livyUrl = params.get("livyUrl") + "/sessions/" + sessionId;
        LivyClient client = new LivyClientBuilder().setURI(new URI(livyUrl)).build();
        // The join job runs remotely; getResultByProsto has its own column prefixing for results
        // whose "pstepName" is "tableJoin".
        String ret = client.submit(new MyJob("tableJoin", params)).get();
        client.stop(false);
        return ret;
    }

    /**
     * Livy版本的Lab接口定义
     * 
     * @param params
     * @return
     * @throws Exception
     *             通用异常
     */
    public static String tableUnion(Map<String, String> params) throws Exception {
        String sessionId = params.get("sessionId");
        String livyUrl = params.get("livyUrl") + "/sessions/" + sessionId;
        LivyClient client = new LivyClientBuilder().setURI(new URI(livyUrl)).build();
        String ret = client.submit(new MyJob("tableUnion", params)).get();
        client.stop(false);
        return ret;
    }

    /**
     * Livy版本的Lab接口定义
     * 
     * @param params
     * @return
     * @throws Exception
     *             通用异常
     */
    public static String tableDeduplication(Map<String, String> params) throws Exception {
        String sessionId = params.get("sessionId");
        String livyUrl = params.get("livyUrl") + "/sessions/" + sessionId;
        LivyClient client = new LivyClientBuilder().setURI(new URI(livyUrl)).build();
        String ret = client.submit(new MyJob("tableDeduplication", params)).get();
        client.stop(false);
        return ret;
    }

    /**
     * Livy版本的Lab接口定义
     * 
     * @param params
     * @return
     * @throws Exception
     *             通用异常
     */
    public static String tableExcept(Map<String, String> params) throws Exception {
        String sessionId = params.get("sessionId");
        String livyUrl = params.get("livyUrl") + "/sessions/" + sessionId;
        LivyClient client = new LivyClientBuilder().setURI(new URI(livyUrl)).build();
        String ret = client.submit(new MyJob("tableExcept", params)).get();
        client.stop(false);
        return ret;
    }

    /**
     * Livy版本的Lab接口定义
     * 
     * @param params
     * @return
     * @throws Exception
     *             通用异常
     */
    public static String tableIntersect(Map<String, String> params) throws Exception {
        String sessionId = params.get("sessionId");
        String livyUrl = params.get("livyUrl") + "/sessions/" + sessionId;
        LivyClient client = new LivyClientBuilder().setURI(new URI(livyUrl)).build();
        String ret = client.submit(new MyJob("tableIntersect", params)).get();
        client.stop(false);
        return ret;
    }

    /**
     * Livy版本的Lab接口定义
     * 
     * @param params
     * @return
     * @throws Exception
     *             通用异常
     */
    public static String tableAddColumn(Map<String, String> params) throws Exception {
        String sessionId = params.get("sessionId");
        String livyUrl = params.get("livyUrl") + "/sessions/" + sessionId;
        LivyClient client = new LivyClientBuilder().setURI(new URI(livyUrl)).build();
        String ret = client.submit(new MyJob("tableAddColumn", params)).get();
        client.stop(false);
        return ret;
    }

    /**
     * Livy版本的Lab接口定义
     * 
     * @param params
     * @return
     * @throws Exception
     *             通用异常
     */
    public static String tableColumnFilter(Map<String, String> params) throws Exception {
        String sessionId = params.get("sessionId");
        String livyUrl = params.get("livyUrl") + "/sessions/" + sessionId;
        LivyClient client = new LivyClientBuilder().setURI(new URI(livyUrl)).build();
        String ret = client.submit(new MyJob("tableColumnFilter", params)).get();
        client.stop(false);
        return ret;
    }

    /**
     * Livy版本的Lab接口定义
     * 
     * @param params
     * @return
     * @throws Exception
     *             通用异常
     */
    public static String tableSpaceCollision(Map<String, String> params) throws Exception {
        String sessionId = params.get("sessionId");
        String livyUrl = params.get("livyUrl") + "/sessions/" + sessionId;
        LivyClient client = new LivyClientBuilder().setURI(new URI(livyUrl)).build();
        // Each call builds and stops its own client, so no client object is shared between
        // operations or threads.
        String ret = client.submit(new MyJob("tableSpaceCollision", params)).get();
        client.stop(false);
        return ret;
    }

    /**
     * Livy版本的Lab接口定义
     * 
     * @param params
     * @return
     * @throws Exception
     *             通用异常
     */
    public static String tableKjCollision(Map<String, String> params) throws Exception {
        String sessionId = params.get("sessionId");
        String livyUrl = params.get("livyUrl") + "/sessions/" + sessionId;
        LivyClient client = new LivyClientBuilder().setURI(new URI(livyUrl)).build();
        String ret = client.submit(new MyJob("tableKjCollision", params)).get();
        client.stop(false);
        return ret;
    }

    /**
     * Livy版本的Lab接口定义
     * 
     * @param params
     * @return
     * @throws Exception
     *             通用异常
     */
    public static String tableFilter(Map<String, String> params) throws Exception {
        String sessionId = params.get("sessionId");
        String livyUrl = params.get("livyUrl") + "/sessions/" + sessionId;
        LivyClient client = new LivyClientBuilder().setURI(new URI(livyUrl)).build();
        String ret = client.submit(new MyJob("tableFilter", params)).get();
        client.stop(false);
        return ret;
    }

    /**
     * Livy版本的Lab接口定义
     * 
     * @param params
     * @return
     * @throws Exception
     *             通用异常
     */
    public static String onetabletimediff(Map<String, String> params) throws Exception {
        String sessionId = params.get("sessionId");
        String livyUrl = params.get("livyUrl") + "/sessions/" + sessionId;
        LivyClient client = new LivyClientBuilder().setURI(new URI(livyUrl)).build();
        // The job name string must match the name MyJob expects exactly, including its lower case.
        String ret = client.submit(new MyJob("onetabletimediff", params)).get();
        client.stop(false);
        return ret;
    }

    /**
     * Livy版本的Lab接口定义
     * 
     * @param params
     * @return
     * @throws Exception
     *             通用异常
     */
    public static String tableGroup(Map<String, String> params) throws Exception {
        String sessionId = params.get("sessionId");
        String livyUrl = params.get("livyUrl") + "/sessions/" + sessionId;
        LivyClient client = new LivyClientBuilder().setURI(new URI(livyUrl)).build();
        String ret = client.submit(new MyJob("tableGroup", params)).get();
        client.stop(false);
        return ret;
    }

    /**
     * Livy版本的Lab接口定义
     * 
     * @param params
     * @return
     * @throws Exception
     *             通用异常
     */
    public static String dataPreview(Map<String, String> params) throws Exception {
        String sessionId = params.get("sessionId");
        String livyUrl = params.get("livyUrl") + "/sessions/" + sessionId;
        LivyClient client = new LivyClientBuilder().setURI(new URI(livyUrl)).build();
        // The preview result is returned as received from the session.
        String ret = client.submit(new MyJob("dataPreview", params)).get();
        client.stop(false);
        return ret;
    }

    /**
     * Livy版本的Lab接口定义
     * 
     * @param params
     * @return
     * @throws Exception
     *             通用异常
     */
    public static String dataPreviewWithCount(Map<String, String> params) throws Exception {
        // The whole sequence sits in a try so that errors from URL building, submission or the
        // remote job leave through Functions.makeException.
        try {
            String sessionId = params.get("sessionId");
            String livyUrl = params.get("livyUrl") + "/sessions/" + sessionId;
            LivyClient client = new LivyClientBuilder().setURI(new URI(livyUrl)).build();
            String ret = client.submit(new MyJob("dataPreviewWithCount", params)).get();
            client.stop(false);
            return ret;
        }
        catch (Exception e) {
            throw Functions.makeException(e);
        }
    }

    /**
     * 通过Presto执行sql并返回结果
     * 
     * @return
     */
    public static String getResultByProsto(String sql, JSONObject jsonobj, Map<String, String> params) {
        // Declared outside the try so the finally block can close whatever was opened before a
        // failure.
        ResultSet rs = null;
        Connection connection = null;
        // Counts rows as they are read, so "count" equals the number of objects in "data".
        long cnt = 0L;
        JSONObject result = new JSONObject();
        JSONArray jsonarray = new JSONArray();
        try {
            // 加载Presto JDBC驱动
            Class.forName("com.facebook.presto.jdbc.PrestoDriver");
            // 获取Presto连接
            connection = DriverManager.getConnection(params.get("prestourl"), "root", null);
            // 创建Statement
            Statement stmt = connection.createStatement();
            // 执行sql语句
            rs = stmt.executeQuery(sql);
            // 结果集
            ResultSetMetaData metaData = rs.getMetaData();

            // Column names are read once from the metadata, using JDBC's 1-based indexes, and
            // reused for every row.
            List<String> cols = new ArrayList<String>();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                cols.add(metaData.getColumnName(i));
            }
            while (rs.next()) {
                cnt++;
                JSONObject obj = new JSONObject();
                for (int i = 1; i <= cols.size(); i++) {
                    String sfield = cols.get(i - 1);
                    // The step-name check runs for every column of every row, so jsonobj must hold
                    // "pstepName" even for non-join queries; otherwise the plain column name is
                    // used.
                    if ("tableJoin".equals(jsonobj.get("pstepName"))) {
                        String pstepId1 = jsonobj.getString("pstepId1");
                        String pstepId2 = jsonobj.getString("pstepId2");
                        // The prefix is the text before the first "-" of each step id. With "a-1"
                        // and "b-2" and columns id, name, id, the keys become a_id, a_name and
                        // then b_id, because a_id is already taken. A step id with no "-" makes
                        // substring throw, which lands in the catch below.
                        if (!obj.containsKey(pstepId1.substring(0, pstepId1.indexOf("-")) + "_" + sfield)) {
                            obj.put(pstepId1.substring(0, pstepId1.indexOf("-")) + "_" + sfield, rs.getObject(i));
                        }
                        else {
                            obj.put(pstepId2.substring(0, pstepId2.indexOf("-")) + "_" + sfield, rs.getObject(i));
                        }
                    }
                    else {
                        obj.put(sfield, rs.getObject(i));
                    }
                }
                // Each row becomes one JSON object, in result-set order.
                jsonarray.add(obj);

            }
            // The result has the shape {"count":n,"data":[...]}, and it is also printed to
            // standard output.
            result.put("count", cnt);
            result.put("data", jsonarray);
            System.out.println("result:" + result.toJSONString());
            rs.close();
            connection.close();
        }
        catch (Exception e) {

            // On any exception, count is forced to 0 while "data" keeps the rows added before the
            // failure, and the method still returns JSON instead of throwing.
            result.put("count", 0);
            result.put("data", jsonarray);
            e.printStackTrace();
        }
        finally {
            // The finally closes the result set and the connection again; JDBC close on an already
            // closed object has no effect, and close errors are only printed.
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                }
                catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        // Always returns a JSON string, whether the query succeeded or failed.
        return result.toJSONString();
    }

    /**
     * Livy版本的Lab接口定义
     * 
     * @param params
     * @return 返回表的总条数
     * @throws Exception
     *             通用异常
     */
    public static String tableCount(Map<String, String> params) throws Exception {
        String sessionId = params.get("sessionId");
        String livyUrl = params.get("livyUrl") + "/sessions/" + sessionId;
        LivyClient client = new LivyClientBuilder().setURI(new URI(livyUrl)).build();
        String ret = client.submit(new MyJob("tableCount", params)).get();
        client.stop(false);
        return ret;
    }

    /**
     * Livy版本的Lab接口定义
     * 
     * @param params
     * @return
     * @throws Exception
     *             通用异常
     */
    public static String emptyFill(Map<String, String> params) throws Exception {
        String sessionId = params.get("sessionId");
        String livyUrl = params.get("livyUrl") + "/sessions/" + sessionId;
        LivyClient client = new LivyClientBuilder().setURI(new URI(livyUrl)).build();
        String ret = client.submit(new MyJob("emptyFill", params)).get();
        client.stop(false);
        return ret;
    }

    /**
     * Livy版本的Lab接口定义
     * 
     * @param params
     * @return
     * @throws Exception
     *             通用异常
     */
    public static String numericalConversion(Map<String, String> params) throws Exception {
        String sessionId = params.get("sessionId");
        String livyUrl = params.get("livyUrl") + "/sessions/" + sessionId;
        LivyClient client = new LivyClientBuilder().setURI(new URI(livyUrl)).build();
        String ret = client.submit(new MyJob("numericalConversion", params)).get();
        client.stop(false);
        return ret;
    }

    /**
     * Livy版本的Lab接口定义
     * 
     * @param params
     * @return
     * @throws Exception
     *             通用异常
     */
    public static String dataSample(Map<String, String> params) throws Exception {
        String sessionId = params.get("sessionId");
        String livyUrl = params.get("livyUrl") + "/sessions/" + sessionId;
        LivyClient client = new LivyClientBuilder().setURI(new URI(livyUrl)).build();
        String ret = client.submit(new MyJob("dataSample", params)).get();
        client.stop(false);
        return ret;
    }

    /**
     * Livy版本的Lab接口定义
     * 
     * @param params
     * @return
     * @throws Exception
     *             通用异常
     */
    public static String addcolumncurrenttime(Map<String, String> params) throws Exception {
        String sessionId = params.get("sessionId");
        String livyUrl = params.get("livyUrl") + "/sessions/" + sessionId;
        LivyClient client = new LivyClientBuilder().setURI(new URI(livyUrl)).build();
        String ret = client.submit(new MyJob("addcolumncurrenttime", params)).get();
        client.stop(false);
        return ret;
    }

    /**
     * 结束一个livy sesson
     * 
     * @param params
     *            参数
     */
    public static void endLivy(Map<String, String> params) throws Exception {
        String sessionId = params.get("sessionId");
        // Uses the same session URL form as the operations, so it attaches to the session started
        // by startLivy.
        String livyUrl = params.get("livyUrl") + "/sessions/" + sessionId;

        LivyClient client = new LivyClientBuilder().setURI(new URI(livyUrl)).build();
        // stop(true) also shuts down the remote Spark context, ending the session; later operation
        // calls with this id will fail.
        client.stop(true);
    }

    /**
     * Livy版本的Lab接口定义
     * 
     * @return
     * @throws Exception
     *             通用异常
     */
    public static String writeTempData(Map<String, String> params) throws Exception {
        try {
            // "livyInfo" packs step, session id and Livy URL joined by "_", for example "7_3_U"
            // gives step "7", sessionId "3" and livyUrl "U". It overwrites those keys in the
            // caller's map, so the map must be mutable. A URL containing "_" is cut at that
            // underscore, and fewer than three parts throws, which is then wrapped by
            // makeException.
            if (params.containsKey("livyInfo")) {
                String[] livyInfo = params.get("livyInfo").split("_");
                params.put("step", livyInfo[0]);
                params.put("sessionId", livyInfo[1]);
                params.put("livyUrl", livyInfo[2]);
            }
            String sessionId = params.get("sessionId");
            String livyUrl = params.get("livyUrl") + "/sessions/" + sessionId;
            LivyClient client = new LivyClientBuilder().setURI(new URI(livyUrl)).build();
            String ret = client.submit(new MyJob("writeTempData", params)).get();
            client.stop(false);
            return ret;
        }
        catch (Exception e) {
            throw Functions.makeException(e);
        }
    }

    /**
     * Livy版本的Lab接口定义
     * 
     * @return
     * @throws Exception
     *             通用异常
     */
    public static String writeTempData_Custom(Map<String, String> params) throws Exception {
        try {
            // Same "livyInfo" unpacking as writeTempData; only the job name differs.
            if (params.containsKey("livyInfo")) {
                String[] livyInfo = params.get("livyInfo").split("_");
                params.put("step", livyInfo[0]);
                params.put("sessionId", livyInfo[1]);
                params.put("livyUrl", livyInfo[2]);
            }
            String sessionId = params.get("sessionId");
            String livyUrl = params.get("livyUrl") + "/sessions/" + sessionId;
            LivyClient client = new LivyClientBuilder().setURI(new URI(livyUrl)).build();
            String ret = client.submit(new MyJob("writeTempData_Custom", params)).get();
            client.stop(false);
            return ret;
        }
        catch (Exception e) {
            throw Functions.makeException(e);
        }
    }

    /**
     * Livy版本的Lab接口定义
     * 
     * @return
     * @throws Exception
     *             通用异常
     */
    public static String writeTempData_hive(Map<String, String> params) throws Exception {
        // Unpacks "livyInfo" the same way, but without the wrapping try, so errors here propagate
        // unwrapped.
        if (params.containsKey("livyInfo")) {
            String[] livyInfo = params.get("livyInfo").split("_");
            params.put("step", livyInfo[0]);
            params.put("sessionId", livyInfo[1]);
            params.put("livyUrl", livyInfo[2]);
        }
        String sessionId = params.get("sessionId");
        String livyUrl = params.get("livyUrl") + "/sessions/" + sessionId;
        LivyClient client = new LivyClientBuilder().setURI(new URI(livyUrl)).build();
        String ret = client.submit(new MyJob("writeTempData_hive", params)).get();
        client.stop(false);
        return ret;
    }

    /**
     * Livy版本的Lab接口定义
     * 
     * @return
     * @throws Exception
     *             通用异常
     */
    public static String writeChartData(Map<String, String> params) throws Exception {
        // Joins value and label field names with ";" into "fields" before delegating, for example
        // "amount" and "region" give "amount;region". A missing key appears as the text "null".
        // The caller's map is modified.
        params.put("fields", params.get("valuefield") + ";" + params.get("labelfield"));
        return writeTempData(params);
    }

    /**
     * Same attach, submit and disconnect sequence, with the job name "generateRandomValue".
     */
    public static String generateRandomValue(Map<String, String> params) throws Exception {
        String sessionId = params.get("sessionId");
        String livyUrl = params.get("livyUrl") + "/sessions/" + sessionId;
        LivyClient client = new LivyClientBuilder().setURI(new URI(livyUrl)).build();
        String ret = client.submit(new MyJob("generateRandomValue", params)).get();
        client.stop(false);
        return ret;
    }

    /**
     * Linear scan that returns the first record whose "parameterName" equals the argument, or null
     * if none match. A null parameterName throws NullPointerException on the first record, while
     * an empty list returns null.
     */
    public static Record findRecordByparameterName(List<Record> lst, String parameterName) {
        for (Record re : lst) {
            if (parameterName.equals(re.getStr("parameterName"))) {
                return re;
            }
        }
        return null;
    }

    /*
     * 将InputStream转换成byte数组
     */
    public static byte[] ReadStreamByte(InputStream is) {
        // Reads the stream in 10240-byte chunks until read returns end of stream, and returns all
        // bytes read. It returns null if an IOException occurs. The stream is not closed here, so
        // the caller keeps ownership of it.
        try {
            ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
            byte[] buff = new byte[10240]; // buff用于存放循环读取的临时数据
            int bufsize = 10240;
            int rc = 0;
            while ((rc = is.read(buff, 0, bufsize)) > 0) {
                swapStream.write(buff, 0, rc);
            }
            return swapStream.toByteArray();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sample driver that runs one full session through ExecutorMain's "startStep" entry: start the
     * session, read a table over JDBC, write temp output, end the session. The session id returned
     * by the first call is threaded into each later parameter set.
     */
    public static void main(String[] args) throws Exception {
        // 地址与账号取自系统属性 livyUrl、mysqlUrl、mysqlUser、mysqlPassword，默认值为这段代码所针对的地址
        String livyUrl = System.getProperty("livyUrl", "http://192.168.186.78:18998");
        // The JDBC URL with the batch-rewrite option, the user and the password are joined by a
        // separator character into the single "jdbcUrl" value that the readData job receives.
        String mysql = System.getProperty("mysqlUrl", "jdbc:mysql://192.168.186.13:3306/demo") + "?rewriteBatchedStatements=true★"
                + System.getProperty("mysqlUser", "root") + "★" + System.getProperty("mysqlPassword", "PASSWORD");
        String param = "{'livyUrl':'" + livyUrl + "','step':'1'}";
        // Parameters are written with single quotes for readability, then turned into JSON by
        // swapping in double quotes and Base64-encoded before being passed as the third argument.
        // This uses ExecutorMain.Main, whose returned value is the session id used below.
        String sessionId = ExecutorMain.Main(new String[] { "startStep","startLivy",
        Base64Util.encode(param.replace("'", "\""))});

        param =
        "{'livyUrl':'" + livyUrl + "','sessionId':'"+sessionId+"','step':'2','jdbcUrl':'" + mysql
                + "','tableName':'testhw','refield':'','field':'',"
                + "'whereFilter':'where 1=1','partitionColumn':'','partitionRowNum':''}";
        // Step 2 reads table "testhw" with an always-true where clause and no partitioning, into
        // the session started above.
        ExecutorMain.main(new String[] { "startStep","readData",
        Base64Util.encode(param.replace("'", "\""))});

        param =
        "{'livyUrl':'" + livyUrl + "','sessionId':'"+sessionId+"','step':'7','ds':'2','outputtable':'TEST0114','fields':'rowguid;countid'}";
        // Step 7 writes fields rowguid and countid from dataset "2" to output table "TEST0114".
        ExecutorMain.main(new String[] { "startStep","writeTempData",
        Base64Util.encode(param.replace("'", "\""))});

        param =
        "{'livyUrl':'" + livyUrl + "','sessionId':'"+sessionId+"','step':'8'}";
        // Ends the session last, after every job that needs it has returned.
        ExecutorMain.main(new String[] { "startStep","endLivy",
        Base64Util.encode(param.replace("'", "\""))});
    }
}
