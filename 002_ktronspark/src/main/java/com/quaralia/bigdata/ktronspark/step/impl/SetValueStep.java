/*
 * Builds parameters for an "errorDataRepair" analysis step that sets listed fields to fixed
 * values. resolveXML turns each field under fields into a map of name and fixed value and appends
 * it to repairs. getParam then serialises the whole list together with the fixed-value repair
 * type, so resolveXML must run first.
 */
package com.quaralia.bigdata.ktronspark.step.impl;

import com.alibaba.fastjson.JSON;
import com.quaralia.bigdata.ktronspark.step.AbstractStep;
import com.quaralia.bigdata.ktronspark.step.common.JsonParam;
import com.quaralia.bigdata.ktronspark.step.common.StepType;
import com.quaralia.bigdata.ktronspark.util.ConversionType;
import com.quaralia.bigdata.ktronspark.util.XmlHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

@StepType("SetValue")
public class SetValueStep extends AbstractStep
{
    /**
     * One map per field element, with keys name and fixedvalue. The XML tag fixedValue is stored
     * under the lower-case key fixedvalue.
     */
    private List<Map<String, String>> repairs = new ArrayList<Map<String, String>>();

    @Override
    public String getEIAnalyseStep() {
        return "errorDataRepair";
    }

    @Override
    public void getParam(Map<String, String> params) {
        params.put("inputds", getParentstepguid());
        JsonParam jsonParam = new JsonParam();
        jsonParam.add("type", ConversionType.ErrorDataRepairType.fixedvalue.getValue());
        // The whole list goes in as a single JSON array string, so a step with no fields sends
        // "[]".
        jsonParam.add("repairs", JSON.toJSONString(repairs));
        params.put(jsonParam.getParamName(), jsonParam.getParamsString());
    }

    @Override
    public void resolveXML(Node node) {
        List<Node> fieldnodes = XmlHelper.getSubNodesByTagName(node, "fields", "field");
        for (Node fieldnode : fieldnodes) {
            Map<String, String> repair = new HashMap<>();
            repair.put("name", XmlHelper.getTagValue(fieldnode, "name"));
            repair.put("fixedvalue", XmlHelper.getTagValue(fieldnode, "fixedValue"));
            repairs.add(repair);
        }
    }

    @Override
    public String callBack() {
        // This step supplies no callback value.
        return null;
    }

}
