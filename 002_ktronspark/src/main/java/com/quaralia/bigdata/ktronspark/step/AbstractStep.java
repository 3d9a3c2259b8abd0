/*
 * Base for steps that each run as Spark jobs submitted through a Livy client. execute first
 * resolves the parent dataset name from enabled incoming hops, unioning several inputs into one,
 * then optionally previews that input, and either records a skip or submits the operator named by
 * getEIAnalyseStep with parameters filled in by getParam. After the job, processResult and
 * callBack run and the step's own output may be previewed. Dataset names are built from step names
 * and the transformation guid, so transMeta, stepName and log must be set before execute;
 * transguid is set by execute itself.
 */
package com.quaralia.bigdata.ktronspark.step;

import com.alibaba.fastjson.JSON;
import com.quaralia.bigdata.LivySparkLab.MyJob;
import com.quaralia.bigdata.ktronspark.common.VariableHelper;
import com.quaralia.bigdata.ktronspark.meta.DatabaseMeta;
import com.quaralia.bigdata.ktronspark.meta.StepErrorHandlingMeta;
import com.quaralia.bigdata.ktronspark.meta.TransMeta;
import com.quaralia.bigdata.ktronspark.step.common.JsonParam;
import com.quaralia.bigdata.ktronspark.step.common.StepType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.livy.LivyClient;
import org.apache.log4j.Logger;

public abstract class AbstractStep implements IStep {
    /**
     * Dataset name of a step's output: step name, dash, transformation guid, e.g. Filter-T1 for
     * step Filter in transformation T1.
     */
    protected static final String GENERATE_STEPGUID = "%s-%s";
    /**
     * Name a target step reads on an error-handling route instead of the normal output, e.g.
     * Filter-T1-error.
     */
    protected static final String GENERATE_ERROR_STEPGUID="%s-%s-error";
    /**
     * Output name of a preview job: the previewed dataset name followed by -dataPreview.
     */
    private static final String GENERATE_PREVIEW_STEPGUID = "%s-dataPreview";

    /**
     * Has no default; execute and the preview helpers call it directly, so setLog must be called
     * first.
     */
    private Logger log = null;

    protected String stepName;

    protected TransMeta transMeta = null;

    protected String transguid;

    protected VariableHelper variableHelper = null;

    /**
     * Input dataset name; it stays null for a step with no enabled incoming hop, which turns off
     * the parent preview and sends a null input to the skip job.
     */
    protected String parentstepguid = null;

    private boolean isSkip = false;

    private boolean isOpenParentDataPreview = false;
    private boolean isOpenDataPreview = false;


    @Override
    public void execute(LivyClient client, String transguid) throws Exception {
        this.transguid = transguid;
        initParentstepguid(client);
        parentDataPreview(client);
        if (isSkip()) {
            doSkip(client);
            return;
        }
        Map<String, String> params = new HashMap<>();
        // The step writes under its own guid, which is the name downstream steps derive in
        // initParentstepguid.
        params.put("step", getStepguid());
        getParam(params);
        log.info("Spark算子：" + getEIAnalyseStep() + "；param：" + JSON.toJSONString(params));
        // get blocks until the Livy job finishes; a failed job surfaces as ExecutionException and
        // stops the step before processResult.
        Object result = client.submit(new MyJob(getEIAnalyseStep(), params)).get();
        log.info("步骤[" + params.get("step") + "]返回结果：" + result);
        processResult(result);
        callBack();
        dataPreview(client);
    }


    public abstract String callBack();

    public abstract String getEIAnalyseStep();

    public abstract void getParam(Map<String, String> params);


    /**
     * Looks the connection up by name; an unknown name returns null.
     */
    public DatabaseMeta getDatabaseMeta(String connection) {
        return transMeta.getDatabases().get(connection);
    }

    /***
     * 父节点数据预览
     * @param client
     * @throws ExecutionException
     * @throws InterruptedException
     */
    protected final void parentDataPreview(LivyClient client) throws ExecutionException, InterruptedException {
        if (null == getParentstepguid()) {
            return;
        }
        if (isOpenParentDataPreview()) {
            Map<String, String> params = new HashMap<>();
            params.put("step",String.format(GENERATE_PREVIEW_STEPGUID, getParentstepguid()));
            params.put("pstep",getParentstepguid());
            // The row count falls back to 100 when viewNumbers returns less than 1: 0 gives 100,
            // 20 gives 20.
            params.put("rowNumber", String.valueOf(viewNumbers()<1?100:viewNumbers()));
            log.info("预览上一步骤数据的参数：" + params);
            String ret = client.submit(new MyJob("dataPreview", params)).get();
            log.info("预览上一步骤数据的返回值：" + ret);
        }
    }

    /***
     *数据预览
     * @param client
     * @throws ExecutionException
     * @throws InterruptedException
     */
    protected final void dataPreview(LivyClient client) throws ExecutionException, InterruptedException {
        // The concrete class must carry a StepType annotation, since getAnnotation returns null
        // without one; steps annotated TableOutput, in any letter case, are never previewed.
        if(!"TableOutput".equalsIgnoreCase(this.getClass().getAnnotation(StepType.class).value())){
            if (isOpenDataPreview()) {
                Map<String, String> params = new HashMap<>();
                params.put("step",String.format(GENERATE_PREVIEW_STEPGUID, getStepguid()));
                params.put("pstep",getStepguid());
                params.put("rowNumber", String.valueOf(viewNumbers()<1?100:viewNumbers()));
                log.info("预览数据的参数：" + params);
                String ret = client.submit(new MyJob("dataPreview", params)).get();
                log.info("预览数据的返回值：" + ret);
            }
        }
    }

    protected final void doSkip(LivyClient client) throws ExecutionException, InterruptedException {
        log.info(String.format("步骤[%s]设置了跳过", getStepName()));
        Map<String, String> skipParams = new HashMap<String, String>();
        skipParams.put("step", getStepguid());
        skipParams.put("inputds", getParentstepguid());
        JsonParam jsonParam = new JsonParam();

        // isError is set when this step is the source of any enabled error route, and stepName
        // must not be null here; the JsonParam pair is sent even when no flag was added.
        for(StepErrorHandlingMeta stepErrorHandlingMeta:getTransMeta().getStepErrorHandlingMetas()){
            if(stepName.equals(stepErrorHandlingMeta.getSourceStep())){
                jsonParam.add("isError","1");
                break;
            }
        }
        skipParams.put(jsonParam.getParamName(), jsonParam.getParamsString());
        client.submit(new MyJob("skipStep", skipParams)).get();
    }


    /**
     * Overrides returning less than 1 make the preview calls use 100 rows.
     */
    protected int viewNumbers() {
        /* 返回预览行数，返回值小于1，则使用默认的参数 */
        return 100;
    }

    /**
     * Hook that lets subclasses inspect the job result; by default the result is ignored.
     */
    protected void processResult(Object result) {

    }

    /**
     * Without a VariableHelper the input comes back unchanged; the array overload below behaves
     * the same way.
     */
    public String environmentSubstitute(String str) {
        if (null == variableHelper) {
            return str;
        }
        return variableHelper.environmentSubstitute(str);
    }

    public String[] environmentSubstitute(String[] ss) {
        if (null == variableHelper) {
            return ss;
        }
        return variableHelper.environmentSubstitute(ss);
    }


    /***
     * 初始化父节点信息
     * 有可能有多个父节点
     */
    protected final void initParentstepguid(LivyClient client) throws ExecutionException, InterruptedException {
        if(getTransMeta().getToHops().containsKey(stepName)){
            // Maps each enabled hop into this step to its source's dataset name, using the -error
            // name when an enabled error route has the same source and target.
            List<String> parentstepguids = getTransMeta().getToHops().get(stepName).stream().map(d -> {
                for(StepErrorHandlingMeta stepErrorHandlingMeta:getTransMeta().getStepErrorHandlingMetas()){
                    if(d.getFrom().equals(stepErrorHandlingMeta.getSourceStep()) && d.getTo().equals(stepErrorHandlingMeta.getTargetStep())){
                        return String.format(GENERATE_ERROR_STEPGUID, d.getFrom(), transguid);
                    }
                }
                return String.format(GENERATE_STEPGUID, d.getFrom(), transguid);
            }).collect(Collectors.toList());
            if (null != parentstepguids && parentstepguids.size() == 1) {
                this.parentstepguid = parentstepguids.get(0);
            } else if (null != parentstepguids && parentstepguids.size() > 1) {
                this.parentstepguid = parentstepguids.get(0);
                int len = parentstepguids.size();
                for (int i = 1; i < len; i++) {
                    this.parentstepguid = unionInput(client, this.parentstepguid, parentstepguids.get(i));
                }
            }

        }

    }


    /**
     * Submits a tableUnion job that keeps duplicates and all columns of both inputs, and returns
     * the name it wrote; the job result is only logged.
     */
    private String unionInput(LivyClient client, String table1, String table2) throws ExecutionException, InterruptedException {
        String stepguid = String.format("%s-union-%s", table1, table2);
        Map<String, String> params = new HashMap<String, String>();
        params.put("step", stepguid);
        params.put("table1", table1);
        params.put("table2", table2);
        params.put("distinct", "false");
        params.put("field1", "*");
        params.put("field2", "*");

        log.info(String.format("合并[%s]和[%s]的数据集的请求参数为：", table1, table2) + JSON.toJSONString(params));
        Object result = client.submit(new MyJob("tableUnion", params)).get();
        log.info(String.format("合并[%s]和[%s]的数据集的完成，返回结果：%s", table1, table2, result));
        return stepguid;
    }

    public String getStepName() {
        return stepName;
    }

    public void setStepName(String stepName) {
        this.stepName = stepName;
    }


    public String getParentstepguid() {
        return parentstepguid;
    }

    /**
     * transguid comes from execute, so a call made before it formats the guid with null.
     */
    public final String getStepguid() {
        return String.format(GENERATE_STEPGUID, stepName, transguid);
    }

    public TransMeta getTransMeta() {
        return transMeta;
    }

    public void setTransMeta(TransMeta transMeta) {
        this.transMeta = transMeta;
    }

    public VariableHelper getVariableHelper() {
        return variableHelper;
    }

    public void setVariableHelper(VariableHelper variableHelper) {
        this.variableHelper = variableHelper;
    }

    public Logger getLog() {
        return log;
    }

    public void setLog(Logger log) {
        this.log = log;
    }


    public boolean isSkip() {
        return isSkip;
    }

    public boolean isOpenParentDataPreview() {
        return isOpenParentDataPreview;
    }

    public boolean isOpenDataPreview() {
        return isOpenDataPreview;
    }

    public void setSkip(boolean skip) {
        isSkip = skip;
    }

    public void setOpenParentDataPreview(boolean openParentDataPreview) {
        isOpenParentDataPreview = openParentDataPreview;
    }

    public void setOpenDataPreview(boolean openDataPreview) {
        isOpenDataPreview = openDataPreview;
    }
}
