/*
 * Base class for turning a method name plus string parameters into one operation on a Spark
 * session. The constructor stores the session, the name and the parameters, and parses the
 * "params" entry into a JSON object once. Subclasses report through isIn whether they handle the
 * name and run the operation through execute. They read their inputs through getOption.
 */
package com.quaralia.bigdata.LivySparkLab;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.apache.spark.sql.SparkSession;

public abstract class DataSparkRouting {

    protected static final String STEP = "step";
    protected static final String PSTEP = "pstep";
    protected static final String OPTIONS = "params";

    protected SparkSession sparkSession;
    protected String methodName;
    protected Map<String, String> params;
    protected JSONObject options = null;

    public DataSparkRouting(SparkSession sparkSession, String methodName, Map<String, String> params) {
        this.sparkSession = sparkSession;
        this.methodName = methodName;
        this.params = params;
        // A missing "params" key leaves options null, and getOption then reads only the plain map.
        this.options = params.containsKey(OPTIONS) ? JSON.parseObject(params.get(OPTIONS)) : null;
    }

    /**
     * 判断此方法是否在此路由中
     * 
     * @return
     */
    public abstract boolean isIn();

    /**
     * 执行逻辑
     * 
     * @return
     */
    public abstract String execute();

    /**
     * 获取Option中key为option的值
     * 
     * @return
     */
    protected String getOption(String option) {
        return getOption(option, null);
    }

    /**
     * 获取Option中key为option的值
     * 
     * @return
     */
    protected String getOption(String option, String defaultValue) {
        // Asking for "params" returns the raw JSON text of that entry, not the parsed object; it
        // is null when the entry is absent.
        if (OPTIONS.equals(option)) {
            return params.getOrDefault(OPTIONS, null);
        } else {
            // Lookup order: a plain parameter with the same key overrides the JSON value, and the
            // default applies only if both are missing. Example: with options {"n":"5"} and params
            // n=10 the result is "10"; with neither present and default "20" it is "20".
            String value = null;
            if (options != null && options.containsKey(option)) {
                value = options.getString(option);
            }
            if (params.containsKey(option)) {
                value = params.get(option);
            }

            if (value == null && defaultValue != null) {
                value = defaultValue;
            }
            return value;
        }
    }
}
