/*
 * Runs one step as a chain of repeated Spark jobs, each reading the previous run's output.
 * repeatCount fixes the number of runs, and the current run number is kept in index so getParam
 * can vary the parameters per run.
 */
package com.quaralia.bigdata.ktronspark.step;

import com.alibaba.fastjson.JSON;
import com.quaralia.bigdata.LivySparkLab.MyJob;

import java.util.HashMap;
import java.util.Map;

import org.apache.livy.LivyClient;

public abstract class AbstractMultiStep extends AbstractStep {

    private int index = 0;

    @Override
    public void execute(LivyClient client, String transguid) throws Exception {
        this.transguid = transguid;
        String customStepguidTemplate = "%s-%d";
        // A count of zero or less submits nothing; a count of one makes a single run on the hop
        // inputs under the plain step guid.
        int count = repeatCount();

        for (int i = 0; i < count; i++) {
            index = i;
            Map<String, String> params = new HashMap<String, String>();
            // Intermediate runs write under the step guid plus the run number and the last run
            // under the plain step guid, so later steps find the final output; for count 3 and
            // step guid S-T the outputs are S-T-0, S-T-1, S-T.
            if (i != count - 1) {
                params.put("step", String.format(customStepguidTemplate, getStepguid(), i));
            } else {
                params.put("step", getStepguid());
            }
            //初始化父节点id号
            if (0 == i) {
                initParentstepguid(client);
            } else {
                // Run i reads run i-1's output, so with count 3 the inputs are the hop input,
                // S-T-0 and S-T-1.
                this.parentstepguid = String.format(customStepguidTemplate, getStepguid(), i - 1);
            }
            parentDataPreview(client);
            // The skip flag does not change between runs here, so a skipped step returns on its
            // first run, and doSkip writes under the plain step guid.
            if (isSkip()) {
                doSkip(client);
                return;
            }
            getParam(params);
            getLog().info("Spark算子：" + getEIAnalyseStep() + "；param：" + JSON.toJSONString(params));
            Object result = client.submit(new MyJob(getEIAnalyseStep(), params)).get();
            getLog().info("步骤[" + params.get("step") + "]返回结果：" + result);
            processResult(result);
            // Only the last run writes under the step guid, so only it is previewed.
            if (i == count - 1) {
                dataPreview(client);
            }


        }

    }

    public abstract int repeatCount();

    public int getIndex() {
        return index;
    }
}
