/*
 * Catch-all routing for plain operator names. isIn accepts any name. execute compares the whole
 * method name, ignoring case, with eleven operator names. Every match calls a new DataSparkUtils
 * with the same arguments: the session, RDDCache.getInstance(), the step and pstep values, and the
 * raw "params" JSON text. A name that matches none of them returns a message string rather than
 * throwing.
 */
package com.quaralia.bigdata.LivySparkLab;

import com.quaralia.bigdata.operators.DataSparkUtils;
import com.quaralia.util.RDDCache;

import java.util.Map;

import org.apache.spark.sql.SparkSession;

public class DataSparkUtilsRouting extends DataSparkRouting {

    public DataSparkUtilsRouting(SparkSession sparkSession, String methodName, Map<String, String> params) {
        super(sparkSession, methodName, params);
    }

    /**
     * Returns true for every name, including ones another routing would claim, so a name is only
     * really checked inside execute.
     */
    @Override
    public boolean isIn() {
        return true;
    }

    @Override
    public String execute() {
        // A fresh DataSparkUtils is built on each call, so no state on it survives from one
        // execute to the next.
        DataSparkUtils dataSparkUtils = new DataSparkUtils();
        // The full methodName is compared with no prefix stripped. "lpad" or "LPAD" matches, but
        // "datasparksql_lpad" falls through to the message.
        if ("pad".equalsIgnoreCase(methodName)) {
            // Options travel as the undivided "params" JSON text, or null when that entry is
            // absent. Each operator parses its own settings from it.
            return dataSparkUtils.pad(sparkSession, RDDCache.getInstance(), params.get(STEP), params.get(PSTEP),
                    getOption(OPTIONS));
        } else if ("lpad".equalsIgnoreCase(methodName)) {
            return dataSparkUtils.lpad(sparkSession, RDDCache.getInstance(), params.get(STEP), params.get(PSTEP),
                    getOption(OPTIONS));
        } else if ("rpad".equalsIgnoreCase(methodName)) {
            return dataSparkUtils.rpad(sparkSession, RDDCache.getInstance(), params.get(STEP), params.get(PSTEP),
                    getOption(OPTIONS));
        } else if ("append".equalsIgnoreCase(methodName)) {
            return dataSparkUtils.append(sparkSession, RDDCache.getInstance(), params.get(STEP), params.get(PSTEP),
                    getOption(OPTIONS));
        } else if ("insert".equalsIgnoreCase(methodName)) {
            return dataSparkUtils.insert(sparkSession, RDDCache.getInstance(), params.get(STEP), params.get(PSTEP),
                    getOption(OPTIONS));
        } else if ("combine".equalsIgnoreCase(methodName)) {
            return dataSparkUtils.combine(sparkSession, RDDCache.getInstance(), params.get(STEP), params.get(PSTEP),
                    getOption(OPTIONS));
        } else if ("remove".equalsIgnoreCase(methodName)) {
            return dataSparkUtils.remove(sparkSession, RDDCache.getInstance(), params.get(STEP), params.get(PSTEP),
                    getOption(OPTIONS));
        } else if ("substring".equalsIgnoreCase(methodName)) {
            return dataSparkUtils.substring(sparkSession, RDDCache.getInstance(), params.get(STEP), params.get(PSTEP),
                    getOption(OPTIONS));
        } else if ("splitcolumns".equalsIgnoreCase(methodName)) {
            // Matching ignores case, so "splitColumns" also selects this branch.
            return dataSparkUtils.splitcolumns(sparkSession, RDDCache.getInstance(), params.get(STEP),
                    params.get(PSTEP), getOption(OPTIONS));
        } else if ("matching".equalsIgnoreCase(methodName)) {
            return dataSparkUtils.matching(sparkSession, RDDCache.getInstance(), params.get(STEP), params.get(PSTEP),
                    getOption(OPTIONS));
        } else if ("concat".equalsIgnoreCase(methodName)) {
            return dataSparkUtils.concat(sparkSession, RDDCache.getInstance(), params.get(STEP), params.get(PSTEP),
                    getOption(OPTIONS));
        } else {
            // 不支持的算子
            return String.format("算子[%s]尚未实现~~", methodName);
        }
    }

}
