package com.quaralia.bigdata.LivySparkLab;

import com.quaralia.bigdata.operators.DataSparkUtils;
import com.quaralia.util.RDDCache;

import java.util.Map;

import org.apache.spark.sql.SparkSession;

/**
 * Catch-all router: isIn always returns true, so it should be checked after more specific routers.
 */
public class DataSparkUtilsRouting extends DataSparkRouting {

    public DataSparkUtilsRouting(SparkSession sparkSession, String methodName, Map<String, String> params) {
        super(sparkSession, methodName, params);
    }

    @Override
    public boolean isIn() {
        return true;
    }

    /**
     * Unlike the SQL router, names are matched whole with no prefix stripping, ignoring case.
     */
    @Override
    public String execute() {
        DataSparkUtils DataSparkUtils = new DataSparkUtils();
        // Every operator here receives STEP, PSTEP and the raw JSON options text, leaving option
        // parsing to DataSparkUtils.
        if ("pad".equalsIgnoreCase(methodName)) {
            return DataSparkUtils.pad(sparkSession, RDDCache.getInstance(), params.get(STEP), params.get(PSTEP),
                    getOption(OPTIONS));
        } else if ("lpad".equalsIgnoreCase(methodName)) {
            return DataSparkUtils.lpad(sparkSession, RDDCache.getInstance(), params.get(STEP), params.get(PSTEP),
                    getOption(OPTIONS));
        } else if ("rpad".equalsIgnoreCase(methodName)) {
            return DataSparkUtils.rpad(sparkSession, RDDCache.getInstance(), params.get(STEP), params.get(PSTEP),
                    getOption(OPTIONS));
        } else if ("append".equalsIgnoreCase(methodName)) {
            return DataSparkUtils.append(sparkSession, RDDCache.getInstance(), params.get(STEP), params.get(PSTEP),
                    getOption(OPTIONS));
        } else if ("insert".equalsIgnoreCase(methodName)) {
            return DataSparkUtils.insert(sparkSession, RDDCache.getInstance(), params.get(STEP), params.get(PSTEP),
                    getOption(OPTIONS));
        } else if ("combine".equalsIgnoreCase(methodName)) {
            return DataSparkUtils.combine(sparkSession, RDDCache.getInstance(), params.get(STEP), params.get(PSTEP),
                    getOption(OPTIONS));
        } else if ("remove".equalsIgnoreCase(methodName)) {
            return DataSparkUtils.remove(sparkSession, RDDCache.getInstance(), params.get(STEP), params.get(PSTEP),
                    getOption(OPTIONS));
        } else if ("substring".equalsIgnoreCase(methodName)) {
            return DataSparkUtils.substring(sparkSession, RDDCache.getInstance(), params.get(STEP), params.get(PSTEP),
                    getOption(OPTIONS));
        } else if ("splitcolumns".equalsIgnoreCase(methodName)) {
            return DataSparkUtils.splitcolumns(sparkSession, RDDCache.getInstance(), params.get(STEP),
                    params.get(PSTEP), getOption(OPTIONS));
        } else if ("matching".equalsIgnoreCase(methodName)) {
            return DataSparkUtils.matching(sparkSession, RDDCache.getInstance(), params.get(STEP), params.get(PSTEP),
                    getOption(OPTIONS));
        } else if ("concat".equalsIgnoreCase(methodName)) {
            return DataSparkUtils.concat(sparkSession, RDDCache.getInstance(), params.get(STEP), params.get(PSTEP),
                    getOption(OPTIONS));
        } else {
            // 不支持的算子
            return String.format("算子[%s]尚未实现~~", methodName);
        }
    }

}
