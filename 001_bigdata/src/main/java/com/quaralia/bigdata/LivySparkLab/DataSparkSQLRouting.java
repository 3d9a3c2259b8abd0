/*
 * Handles method names that start with "datasparksql_". isIn checks the prefix. execute strips the
 * prefix and compares the rest, ignoring case, with a fixed list of operator names. Each match
 * calls a new DataSparkSQL with the session, RDDCache.getInstance() and step identifiers. Input
 * operators pass only the step value, the output and inspection operators only the pstep value,
 * and the transforming ones both. A name with no match returns a message string instead of
 * throwing.
 */
package com.quaralia.bigdata.LivySparkLab;

import com.quaralia.bigdata.operators.DataSparkSQL;
import com.quaralia.util.RDDCache;

import java.util.Map;

import org.apache.spark.sql.SparkSession;

public class DataSparkSQLRouting extends DataSparkRouting {
    /**
     * Shared by isIn and finalMethodName, so the prefix check and the stripped length always
     * agree.
     */
    private String prefix = "datasparksql_";

    public DataSparkSQLRouting(SparkSession sparkSession, String methodName, Map<String, String> params) {
        super(sparkSession, methodName, params);
    }

    @Override
    public boolean isIn() {
        return methodName.startsWith(prefix);

    }

    /**
     * Example: "datasparksql_count" gives "count". Call this only after isIn returned true. A name
     * shorter than the prefix makes substring throw StringIndexOutOfBoundsException.
     */
    public String finalMethodName() {
        return methodName.substring(prefix.length());
    }

    @Override
    public String execute() {
        String finalMethodName = finalMethodName();
        DataSparkSQL sparkSQL = new DataSparkSQL();
        if ("input".equalsIgnoreCase(finalMethodName)) { // datasparksql_input
            // The operator receives the whole "params" JSON text, not single options, and it is
            // null when absent.
            return sparkSQL.input(sparkSession, RDDCache.getInstance(), params.get(STEP), getOption(OPTIONS));
        } else if ("input4JDBC".equalsIgnoreCase(finalMethodName)) { // datasparksql_input4JDBC
            // The jdbcUrl option must hold at least three ★-separated segments, passed in order as
            // the three arguments. Fewer segments make the index lookup throw, and a missing
            // jdbcUrl makes the split throw NullPointerException.
            String[] seg = dealURL(getOption("jdbcUrl"));
            return sparkSQL.input4JDBC(sparkSession, RDDCache.getInstance(), params.get(STEP), seg[0], seg[1], seg[2],
                    getOption("tableName"));
        } else if ("input4Json".equalsIgnoreCase(finalMethodName)) { // datasparksql_input4Json
            return sparkSQL.input4Json(sparkSession, RDDCache.getInstance(), params.get(STEP), getOption("path"));
        } else if ("input4Jsonstr".equalsIgnoreCase(finalMethodName)) { // datasparksql_input4Jsonstr
            return sparkSQL.input4Jsonstr(sparkSession, RDDCache.getInstance(), params.get(STEP), getOption("json"));
        } else if ("input4Parquet".equalsIgnoreCase(finalMethodName)) { // datasparksql_input4Parquet
            return sparkSQL.input4Parquet(sparkSession, RDDCache.getInstance(), params.get(STEP), getOption("path"));
        } else if ("output".equalsIgnoreCase(finalMethodName)) { // datasparksql_output
            return sparkSQL.output(sparkSession, RDDCache.getInstance(), params.get(PSTEP), getOption(OPTIONS));
        } else if ("output2Json".equalsIgnoreCase(finalMethodName)) { // datasparksql_output2Json
            return sparkSQL.output2Json(sparkSession, RDDCache.getInstance(), params.get(PSTEP), getOption("path"));
        } else if ("output2Parquet".equalsIgnoreCase(finalMethodName)) { // datasparksql_output2Parquet
            return sparkSQL.output2Parquet(sparkSession, RDDCache.getInstance(), params.get(PSTEP), getOption("path"));
        } else if ("show".equalsIgnoreCase(finalMethodName)) { // datasparksql_show
            // rowNumbers defaults to "20". A non-numeric value makes Integer.valueOf throw
            // NumberFormatException.
            return sparkSQL.show(sparkSession, RDDCache.getInstance(), params.get(PSTEP),
                    Integer.valueOf(getOption("rowNumbers", "20")));
        } else if ("limit".equalsIgnoreCase(finalMethodName)) { // datasparksql_limit
            // "n" has no default, so a missing n reaches Integer.valueOf as null and throws
            // NumberFormatException.
            return sparkSQL.limit(sparkSession, RDDCache.getInstance(), params.get(STEP), params.get(PSTEP),
                    Integer.valueOf(getOption("n")));
        } else if ("schema".equalsIgnoreCase(finalMethodName)) { // datasparksql_schema
            return sparkSQL.schema(sparkSession, RDDCache.getInstance(), params.get(PSTEP));
        } else if ("count".equalsIgnoreCase(finalMethodName)) { // datasparksql_count
            return sparkSQL.count(sparkSession, RDDCache.getInstance(), params.get(PSTEP));
        } else if ("select".equalsIgnoreCase(finalMethodName)) { // datasparksql_select
            return sparkSQL.select(sparkSession, RDDCache.getInstance(), params.get(STEP), params.get(PSTEP),
                    getOption("fields"));
        } else if ("selectExpr".equalsIgnoreCase(finalMethodName)) { // datasparksql_selectExpr
            return sparkSQL.selectExpr(sparkSession, RDDCache.getInstance(), params.get(STEP), params.get(PSTEP),
                    getOption("expression"));
        } else if ("renamed".equalsIgnoreCase(finalMethodName)) { // datasparksql_renamed
            return sparkSQL.renamed(sparkSession, RDDCache.getInstance(), params.get(STEP), params.get(PSTEP),
                    getOption("renames"));
        } else if ("drop".equalsIgnoreCase(finalMethodName)) { // datasparksql_drop
            return sparkSQL.drop(sparkSession, RDDCache.getInstance(), params.get(STEP), params.get(PSTEP),
                    getOption("columns"));
        } else if ("persist".equalsIgnoreCase(finalMethodName)) { // datasparksql_persist
            return sparkSQL.persist(sparkSession, RDDCache.getInstance(), params.get(STEP), params.get(PSTEP),
                    getOption("storageLevel"));
        } else {
            // 不支持的算子
            return String.format("算子[%s]尚未实现~~", methodName);
        }
    }

    /**
     * split treats its argument as a regex, and ★ matches itself literally. Trailing empty
     * segments are dropped, so "a★b★" yields only two elements.
     */
    private String[] dealURL(String url) {
        return url.split("★");
    }

}
